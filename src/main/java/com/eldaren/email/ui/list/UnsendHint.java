/*
 * Shows the unsend prompt only while the message's send task is unfinished, and registers an
 * observer that closes the prompt when the task ends. A close-button click marks the dismissal as
 * the user's, which the dismiss listener treats as cancelling the send.
 */
package com.eldaren.email.ui.list;

import android.content.Context;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.RangeSink;
import com.eldaren.email.sync.model.TaskState2;

/**
 * Offers to cancel a message being sent. Closing it with the button cancels the send.
 */
public class UnsendHint extends FakeToast {
  private static final String TAG = UnsendHint.class.getSimpleName();
  MessageItem message;
  RangeSink observer = new UnsendHintSendObserver(this);

  public UnsendHint(Context context) {
    super(context, 2131296822);
    setOnDismissListener(new UnsendHintDismissListener(this));
  }

  public void showForMessage(MessageItem message) {
    // No message, no task or a finished status leaves nothing to cancel, so the method only logs.
    if (message != null && null != message.getTask()) {
      TaskState2 status = message.getTask().getStatus();
      switch (status) {
        case SUCCESS:
        case FAIL:
        case CANCEL:
        case FAIL_WAIT_RETRY:
          LogUtils.f(TAG, "the job is already finished when show cancelSend hint");
          return;
        default:
          this.message = message;
          message.setRangeSink(observer);
          super.show();
      }
    } else {
      LogUtils.f(TAG, "the job is already finished when show cancelSend hint");
    }
  }
}
