package com.eldaren.email.ui.list.view;

import com.eldaren.email.sync.model.TaskState2;
import com.eldaren.email.ui.list.info.EmailListItem;

/**
 * Decides which outbox swipe actions a row offers from the state of its send task, and formats
 * the scheduled send time shown in the row.
 */
class ChooserCache {

    static String formatScheduled(long time) {
        return ListItemHelper.formatMessageTime(time);
    }

    /**
     * A failed send, final or waiting for its retry, can be sent again.
     */
    static boolean canResend(EmailListItem item) {
        TaskState2 state = item.getSender();
        return state == TaskState2.FAIL || state == TaskState2.FAIL_WAIT_RETRY;
    }

    /**
     * Only a send that waits for its scheduled time can get a new time.
     */
    static boolean canReschedule(EmailListItem item) {
        return item.getSender() == TaskState2.SCHEDULED;
    }

    /**
     * A send can be cancelled until it ends or is already being cancelled. These are the states
     * that CancelSendHintPopup treats as finished, plus CANCELLING.
     */
    static boolean canUnsend(EmailListItem item) {
        TaskState2 state = item.getSender();
        if (state == null) {
            return false;
        }
        switch (state) {
            case SUCCESS:
            case FAIL:
            case CANCEL:
            case CANCELLING:
            case FAIL_WAIT_RETRY:
                return false;
            default:
                return true;
        }
    }
}
