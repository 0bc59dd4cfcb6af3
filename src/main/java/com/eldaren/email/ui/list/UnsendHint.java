package com.eldaren.email.ui.list;

import android.content.Context;

import com.eldaren.email.api.model.HandlerStatus;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.model.SendObserver;
import com.eldaren.email.log.LogUtils;

/**
 * Offers to cancel a message being sent. Closing it with the button deletes the message.
 */
public class UnsendHint extends FakeToast {
  private static final String TAG = UnsendHint.class.getSimpleName();
  IMessage message;
  SendObserver observer = new UnsendHintSendObserver(this);

  public UnsendHint(Context context) {
    super(context, 2131296822);
    // Replaces FakeToast's dismiss listener.
    setOnDismissListener(new UnsendHintDismissListener(this));
  }

  public void showForMessage(IMessage message) {
    // Shown only while the message's job is still running. With no message, no handler, or a
    // finished status, it only logs and stays hidden.
    if (message != null && null != message.getSendJob()) {
      HandlerStatus status = message.getSendJob().getStatus();
      switch (status) {
        case SUCCESS:
        case FAIL:
        case CANCEL:
        case FAIL_WAIT_RETRY:
          LogUtils.f(TAG, "the job is already finished when show cancelSend hint");
          return;
        default:
          this.message = message;
          // The observer closes the hint early once the send finishes.
          message.addSendObserver(observer);
          super.show();
      }
    } else {
      LogUtils.f(TAG, "the job is already finished when show cancelSend hint");
    }
  }
}
