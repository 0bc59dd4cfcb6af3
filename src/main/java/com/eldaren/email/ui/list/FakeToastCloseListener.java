/*
 * Marks the dismissal as the user's before closing, so subclass dismiss listeners can tell it from
 * a timed close.
 */
package com.eldaren.email.ui.list;

import android.view.View;

class FakeToastCloseListener implements View.OnClickListener {
  final FakeToast toast;

  FakeToastCloseListener(FakeToast toast) {
    this.toast = toast;
  }
  @Override
  public void onClick(View v) {
    toast.dismissedByUser = true;
    toast.dismiss();
  }
}
