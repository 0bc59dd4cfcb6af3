/*
 * Runnable that lets the request run through the serial executor at normal priority instead of
 * inside the dialog click handler.
 */
package com.eldaren.email.ui.context;

import com.eldaren.email.cloud.JadeCloudHttpRequest;

class EmailActivity$3$1 implements Runnable {
    final EmailActivity$3 parent;
    final JadeCloudHttpRequest request;
    EmailActivity$3$1(EmailActivity$3 parent, JadeCloudHttpRequest request) {
        this.parent = parent;
        this.request = request;
    }

    @Override
    public void run() {
        request.execute();
    }
}
