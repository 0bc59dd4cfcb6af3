/*
 * Handles the restore click: the callback runs first, and the flag is set before dismiss so the
 * dismiss listener reports a user dismissal.
 */
package com.eldaren.email.ui.list;

import android.view.View;

class DeleteRestoreHintClickListener implements View.OnClickListener {
  final DeleteRestoreHint hint;

  DeleteRestoreHintClickListener(DeleteRestoreHint hint) {
    this.hint = hint;
  }

  @Override
  public void onClick(View v) {
    hint.callback.onRestoreClicked();
    hint.dismissedByUser = true;
    hint.dismiss();
  }
}
