/*
 * Shows the sending hint while an outgoing message's send task runs, and turns its restore button
 * into a cancel-send control. showForJob refuses jobs with no send task or whose task has already
 * ended, stores the job and registers jobListener. When the task reaches an end state, the
 * listener posts the shared dismiss task and unregisters itself. On dismiss, the send is cancelled
 * only if the restore button was pressed.
 */
package com.eldaren.email.ui.list;

import android.content.Context;
import android.widget.PopupWindow;

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Range;
import com.eldaren.email.sync.model.RangeSink;
import com.eldaren.email.sync.model.TaskState2;
import com.eldaren.email.accountsetup.AppRuntime;

public class CancelSendHintPopup extends RestoreHintPopup {
    private MessageItem sendJob;
    /**
     * Reacts only to the four end states; any other state, and every progress update, is ignored.
     */
    private RangeSink jobListener = new RangeSink() {
        @Override
        public void onStateChanged(TaskState2 state) {
            switch (state) {
                case CANCEL:
                case FAIL:
                case SUCCESS:
                case FAIL_WAIT_RETRY:
                    if (isHintShowing()) {
                        // Posts the dismiss through the app-wide handler instead of dismissing
                        // inside the callback, so the popup is closed on that handler's thread.
                        AppRuntime.getHandler().post(dismissRunnable);
                    }
                    // Unregisters itself so that later state changes of the same job no longer
                    // reach this popup.
                    sendJob.removeListener(jobListener);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onProgress(Range range) {
        }
    };

    public CancelSendHintPopup(Context context) {
        super(context, R.string.message_compose_sending);
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showing = false;
                if (restoreClicked && null != sendJob) {
                    sendJob.cancelSend();
                }
                handler.removeCallbacks(dismissRunnable);
            }
        });
    }

    public void showForJob(MessageItem job) {
        if (job == null || null == job.getSendTask()) {
            Logger2.e("UnsendHint",
                    "the job is already finished when show cancelSend hint");
            return;
        }

        final TaskState2 state = job.getSendTask().getState();
        switch (state) {
            case CANCEL:
            case FAIL:
            case SUCCESS:
            case FAIL_WAIT_RETRY:
                Logger2.e("UnsendHint",
                        "the job is already finished when show cancelSend hint");
                return;
            default:
                break;
        }
        // Stored before the listener is added, because the listener reads sendJob to unregister
        // itself.
        this.sendJob = job;

        job.addListener(jobListener);
        super.showHint();
    }
}
