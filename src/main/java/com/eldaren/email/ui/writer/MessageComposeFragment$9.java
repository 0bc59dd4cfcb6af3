/*
 * Drag listener that expands the Cc and Bcc fields as soon as a drag enters the view, and records
 * a statistics event when it does.
 */
package com.eldaren.email.ui.writer;

import android.view.DragEvent;
import android.view.View;

import com.eldaren.email.ui.UmengStatistics;

class MessageComposeFragment$9 implements View.OnDragListener {
    final MessageComposeFragment fragment;

    MessageComposeFragment$9(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        // Only the drag-entered action does anything; every other drag action falls through to the
        // default branch untouched.
        switch(event.getAction()) {
            // DragEvent.ACTION_DRAG_ENTERED
            case 5:
                UmengStatistics.trackEvent(this.fragment.activity, "writer_drag_contact", "enter_to_expand_cc_bcc");
                this.fragment.expandCcBcc();
                break;
            default:
                break;
        }
        // Returning true for every action, including drag-started, keeps this view receiving the
        // rest of the drag's events, so the entered event can still arrive.
        return true;
    }
}
