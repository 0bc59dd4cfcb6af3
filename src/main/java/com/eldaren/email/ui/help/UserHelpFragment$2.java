/*
 * Background task that uploads the contact and question text through the fragment's host. On
 * completion it hides the loading view (8 is View.GONE) and shows a result toast. On success it
 * also closes the activity.
 */
package com.eldaren.email.ui.help;

import com.eldaren.email.R;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.utils.concurrent.JUIAsyncTask;

class UserHelpFragment$2 extends JUIAsyncTask<Void, Void, Boolean> {
  final UserHelpFragment fragment;

  UserHelpFragment$2(UserHelpFragment userHelpFragment) {
    fragment = userHelpFragment;
  }

  @Override
  protected Boolean doInBackground(Void... args) {
    return fragment.host.uploadUserInfo(fragment.contactEditText.getText().toString(),
        fragment.questionEditText.getText().toString());
  }

  @Override
  protected void onPostExecute(Boolean success) {
    // UI work is skipped when the activity is gone or finishing, because its views may no longer
    // be usable.
    if (fragment.activity == null || fragment.activity.isFinishing()) {
      // Oops, resources has been released
    } else {
      fragment.loadingView.setLoading(false);
      fragment.loadingView.setVisibility(8);
      if (success) {
        ToastManager.showToast(R.string.user_help_upload_success);
        fragment.activity.finish();
      } else {
        ToastManager.showToast(R.string.user_help_upload_failed);
      }
    }
  }
}
