/*
 * Deletes image attachments from messages older than a chosen cutoff, off the UI thread, then
 * rescans. onPreExecute locks the seek bar and button and shows the spinner, doInBackground walks
 * every message of the shared UnitedAccount, and onPostExecute starts a new scan.
 */
package com.eldaren.email.ui.setting;

import android.view.View;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.utils.concurrent.JUIAsyncTask;

class ClearAttachmentFragment$ClearAttachmentTask extends JUIAsyncTask<Void, Integer, Boolean> {
    final ClearAttachmentFragment fragment;

    ClearAttachmentFragment$ClearAttachmentTask(ClearAttachmentFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        fragment.seekBar.setEnabled(false);
        fragment.clearButton.setEnabled(false);
        fragment.clearButton.setText(null);
        fragment.clearLoadingView.setLoading(true);
        fragment.clearLoadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The seek bar's selectedIndex picks the cutoff, and only messages with a timestamp
        // strictly below it qualify.
        long threshold = fragment.timeThresholds[fragment.selectedIndex];
        for (IMessage message : UnitedAccount.getInstance().getMessages()) {
            if (message.getTimestamp() < threshold) {
                for (IAttachment attachment : message.getAttachments()) {
                    if (attachment.isImage()) {
                        attachment.delete();
                        attachment.clearLocalCache();
                    }
                }
            }
        }

        return !this.isCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Skips the rescan if cancelled or if the fragment is no longer attached to its activity.
        if (!this.isCancelled() && fragment.isAdded()) {
            fragment.startScan(false);
        }
    }

}
