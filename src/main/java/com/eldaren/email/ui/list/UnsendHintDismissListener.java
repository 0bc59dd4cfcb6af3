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
    // Only a user close deletes the message. Timed or send-finished dismissals leave it in place.
    if (hint.dismissedByUser && null != hint.message) {
      hint.message.delete();
    }
    hint.handler.removeCallbacks(hint.dismissTask);
  }
}
