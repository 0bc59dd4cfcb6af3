/*
 * Default dismiss handling: clears showing and cancels any pending timer so it cannot close a
 * later showing early.
 */
package com.eldaren.email.ui.list;

import android.widget.PopupWindow;

class FakeToastDismissListener implements PopupWindow.OnDismissListener {
  final FakeToast toast;

  FakeToastDismissListener(FakeToast toast) {
    this.toast = toast;
  }

  @Override
  public void onDismiss() {
    toast.showing = false;
    toast.handler.removeCallbacks(toast.dismissTask);
  }
}
