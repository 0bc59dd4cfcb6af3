/*
 * Clears showing, reports a user or automatic dismissal, resets the user flag so a later timed
 * close counts as automatic, and cancels the pending timer.
 */
package com.eldaren.email.ui.list;

import android.widget.PopupWindow;

class DeleteRestoreHintDismissListener implements PopupWindow.OnDismissListener {
  final DeleteRestoreHint hint;

  DeleteRestoreHintDismissListener(DeleteRestoreHint hint) {
    this.hint = hint;
  }

  @Override
  public void onDismiss() {
    hint.showing = false;
    if (hint.dismissedByUser) {
      hint.dismissedByUser = false;
      hint.callback.onDismissedByUser();
    } else {
      hint.callback.onDismissedAuto();
    }
    hint.handler.removeCallbacks(hint.dismissTask);
  }
}
