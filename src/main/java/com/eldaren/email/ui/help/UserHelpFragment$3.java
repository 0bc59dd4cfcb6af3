/*
 * Dialog callbacks: confirming submits the help request anyway, while cancel and neutral both
 * return focus to the question field.
 */
package com.eldaren.email.ui.help;

import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.ui.dialog.DialogBase.DialogCallback;

class UserHelpFragment$3 extends DialogBase.DialogCallback {
  final UserHelpFragment fragment;

  UserHelpFragment$3(UserHelpFragment userHelpFragment) {
    fragment = userHelpFragment;
  }

  @Override
  public void onCancel() {
    fragment.questionEditText.requestFocus();
  }

  @Override
  public void onConfirm() {
    fragment.submitHelpRequest();
  }

  @Override
  public void onNeutral() {
    onCancel();
  }
}
