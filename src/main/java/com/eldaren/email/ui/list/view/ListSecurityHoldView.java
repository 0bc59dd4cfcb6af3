/*
 * Frame layout that inflates the security-hold layout into itself and sends taps on its update
 * control to a SecurityHoldListener. The click listener is attached once in the constructor and
 * reads the delegate when the tap happens. setDelegate can therefore be called, or called again,
 * at any later time; taps made before a delegate is set are ignored.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import cn.eldaren.himail.R;

public class ListSecurityHoldView extends FrameLayout {
    private SecurityHoldListener delegate;

    public ListSecurityHoldView(Context context) {
        this(context, null);
    }

    public ListSecurityHoldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.message_list_security_hold_view,
                this,
                true);
        findViewById(R.id.security_hold_update).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onSecurityHoldUpdate();
                }
            }
        });
    }

    public void setDelegate(SecurityHoldListener delegate) {
        this.delegate = delegate;
    }

    public interface SecurityHoldListener {
        public void onSecurityHoldUpdate();
    }
}
