/*
 * Click handler that submits the help request directly when the trimmed question text is
 * non-empty, and otherwise asks for confirmation first.
 */
package com.eldaren.email.ui.help;

import android.text.TextUtils;
import android.view.View;

class UserHelpFragment$1 implements View.OnClickListener {
  final UserHelpFragment fragment;

  UserHelpFragment$1(UserHelpFragment userHelpFragment) {
    fragment = userHelpFragment;
  }

  @Override
  public void onClick(View view) {
    if (!TextUtils.isEmpty(fragment.questionEditText.getText().toString().trim())) {
      fragment.submitHelpRequest();
    } else {
      fragment.showConfirmDialog();
    }
  }
}
