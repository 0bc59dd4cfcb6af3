/*
 * Reuses the toast's close button as a restore button and replaces both listeners, so the callback
 * learns of the click and whether dismissal followed it or the timer.
 */
package com.eldaren.email.ui.list;

import android.annotation.SuppressLint;
import android.content.Context;

public class DeleteRestoreHint extends FakeToast {
  DeleteRestoreCallback callback;

  @SuppressLint("InflateParams")
  public DeleteRestoreHint(Context context, DeleteRestoreCallback callback) {
    super(context, 2131296831);
    this.callback = callback;
    closeButton.setOnClickListener(new DeleteRestoreHintClickListener(this));
    setOnDismissListener(new DeleteRestoreHintDismissListener(this));
  }
}
