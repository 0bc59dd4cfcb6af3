/*
 * Callback for the quit dialog shown when leaving the composer. On positive it reads the chosen
 * value from ActionListDialog: save draft commits the message and hands it to the host, discard
 * removes the message and resets the host, and a null or other value only closes the dialog.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.dialog.ActionListDialog;
import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.ui.list.item.EmailItemHelper;

class MessageComposeFragment$26 extends DialogBase.DialogCallback {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$26(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onPositive() {
        Integer selected = ActionListDialog.getSelectedValue();
        if(selected != null) {
            if(MessageComposeFragment.ACTION_SAVE_DRAFT.equals(selected)) {
                UmengStatistics.trackEvent(this.fragment.activity, "writer_quit", "save_draft");
                // Order matters: saveDraft fills the message before commit persists it, and
                // exiting is set before the host callback so it is already true when the host
                // reacts.
                this.fragment.saveDraft();
                this.fragment.message.commit();
                this.fragment.exiting = true;
                ((MessageComposeFragment.ComposeDelegate)this.fragment.host).onMessageLoaded(this.fragment.message);
            } else if(MessageComposeFragment.ACTION_DISCARD_DRAFT.equals(selected)) {
                UmengStatistics.trackEvent(this.fragment.activity, "writer_quit", "discard_draft");
                // With no message there is nothing to discard, but exiting is still set and the
                // host is still reset.
                if(this.fragment.message != null) {
                    EmailItemHelper.discardItem(this.fragment.message);
                }
                
                this.fragment.exiting = true;
                ((MessageComposeFragment.ComposeDelegate)this.fragment.host).onComposeReset();
            }
        }
        
        // Every outcome, including negative and cancel, clears quitDialog.
        this.fragment.quitDialog = null;
    }
    
    @Override
    public void onNegative() {
        this.fragment.quitDialog = null;
    }
    
    @Override
    public void onCancel() {
        this.onNegative();
    }
}
