/*
 * Shows an encryption notice in the reader with a button for installing a certificate. A click on
 * that button is logged as an analytics event and then handed to the delegate, if one has been
 * set.
 */
package com.eldaren.email.ui.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.AnalyticsTracker;

public class MessageEncryptionView extends LinearLayout implements View.OnClickListener {

    MessageEncryptionDelegate delegate;

    public MessageEncryptionView(Context context) {
        this(context, null);
    }

    public MessageEncryptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageEncryptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain this button id, as the lookup result is used without a
        // null check.
        findViewById(R.id.message_encryption_install_certificate).setOnClickListener(this);
    }

    public void setDelegate(MessageEncryptionDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.message_encryption_install_certificate) {
            AnalyticsTracker.trackEvent(v.getContext(), "certificate_details",
                    "reader_certificate_install");
            // Clicks before setDelegate is called are still tracked but otherwise ignored.
            if (null != delegate) {
                this.delegate.onInstallCertificate();
            }
        }
    }

    interface MessageEncryptionDelegate {
        void onInstallCertificate();
    }
}
