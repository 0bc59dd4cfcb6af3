/*
 * Callback for the DeleteRestoreHint shown by EmailActivity.deleteItems. Both dismiss paths clear
 * the activity's hint reference and log a statistics event. A user dismissal re-prepares data and
 * calls removeSelected on the adapter. An automatic dismissal calls deleteSelected instead.
 */
package com.eldaren.email.ui.context;

import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.list.DeleteRestoreHint$DeleteRestoreCallback;

class EmailActivity$5 implements DeleteRestoreHint$DeleteRestoreCallback {
    final EmailActivity activity;
    final boolean restoreAfter;
    final long conversationId;
    EmailActivity$5(EmailActivity activity, boolean restoreAfter, long conversationId) {
        this.activity = activity;
        this.restoreAfter = restoreAfter;
        this.conversationId = conversationId;
    }

    @Override
    public void onRestoreClicked() {

    }

    @Override
    public void onDismissedByUser() {
        activity.deleteRestoreHint = null;
        activity.prepareData();
        activity.getAdapter().removeSelected();
        // Posts a reader reopen only when restoreAfter was requested, the reader is active and a
        // real conversation id was given; -1 means none.
        if(restoreAfter && activity.isReaderActive() && conversationId != -1) {
            activity.handler.post(new EmailActivity$5$1(this));
        }
        UmengStatistics.trackEvent(
                activity,
                "delete_restore_toast",
                "restore");
    }

    @Override
    public void onDismissedAuto() {
        activity.deleteRestoreHint = null;
        activity.getAdapter().deleteSelected();
        UmengStatistics.trackEvent(
                activity,
                "delete_restore_toast",
                "dismiss");
    }
}
