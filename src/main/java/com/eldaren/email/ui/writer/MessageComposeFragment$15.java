/*
 * Click handler for the bcc contact button: it records an analytics event and opens the contact
 * picker with request code 8.
 */
package com.eldaren.email.ui.writer;

import android.app.Activity;
import android.view.View;

import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.select.ContactActivity;

class MessageComposeFragment$15 implements View.OnClickListener {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$15(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(View view) {
        UmengStatistics.trackEvent(this.fragment.activity, "writer_choose_contact", "choose_bcc_contact");
        boolean flagSet = this.fragment.message != null && this.fragment.message.hasFlag(16777216);
        Activity activity = this.fragment.activity;
        MessageComposeFragment target = this.fragment;
        // Code 8 tells this result apart from the cc picker's code 7 when the fragment receives
        // it.
        ContactActivity.startForResult(activity, target, flagSet, 8);
    }
}
