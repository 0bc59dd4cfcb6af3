package com.eldaren.email.ui.list;

import android.widget.PopupWindow;

class UnsendHintDismissListener implements PopupWindow.OnDismissListener {
  final UnsendHint hint;
  UnsendHintDismissListener(UnsendHint unsendHint) {
    this.hint = unsendHint;
  }

  @Override
  public void onDismiss() {
    hint.showing = false;
    // Only a user close cancels the send (dequeues the message). Timed or send-finished
    // dismissals leave it queued.
    if (hint.dismissedByUser && null != hint.message) {
      hint.message.setQueued(false);
    }
    hint.handler.removeCallbacks(hint.dismissTask);
  }
}
