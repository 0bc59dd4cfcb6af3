/*
 * Run when location permission is granted: it records the grant as an analytics event, then asks
 * the fragment to request the location.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.ui.UmengStatistics;

class MessageComposeFragment$30 implements Runnable {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$30(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        UmengStatistics.trackEvent(this.fragment.activity, "system_permission_request", "location_response_granted");
        this.fragment.requestLocation();
    }
}
