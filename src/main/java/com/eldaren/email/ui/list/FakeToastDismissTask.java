/*
 * Timer body that dismisses the toast, skipping dismissal when its context is an Activity that is
 * already finishing.
 */
package com.eldaren.email.ui.list;

import android.app.Activity;

class FakeToastDismissTask implements Runnable {
  final FakeToast toast;

  FakeToastDismissTask(FakeToast toast) {
    this.toast = toast;
  }

  @Override
  public void run() {
    if (toast.context instanceof Activity) {
      if (((Activity) toast.context).isFinishing()) {
        return;
      }
    }
    toast.dismiss();
  }
}
