/*
 * Click handler that records a statistics event and then opens the contact picker, with the
 * compose fragment receiving the picked contacts.
 */
package com.eldaren.email.ui.writer;

import android.view.View;

import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.select.ContactActivity;

class MessageComposeFragment$8 implements View.OnClickListener {
    final MessageComposeFragment fragment;

    MessageComposeFragment$8(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        UmengStatistics.trackEvent(this.fragment.activity, "writer_choose_contact", "choose_to_contact");
        // The boolean argument is true only when a message exists and carries the tested flag bit;
        // with no message it is false.
        ContactActivity.startContactPicker(this.fragment.activity, this.fragment, this.fragment.message != null && this.fragment.message.hasFlag(16777216), 6);
    }
}
