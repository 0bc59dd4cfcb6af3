package com.eldaren.email.ui.list;

import com.eldaren.email.api.model.HandlerStatus;
import com.eldaren.email.model.Progress;
import com.eldaren.email.model.SendObserver;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

class UnsendHintSendObserver implements SendObserver {
  final UnsendHint hint;

  UnsendHintSendObserver(UnsendHint hint) {
    this.hint = hint;
  }

  @Override
  public void onStatusChanged(HandlerStatus status) {
    // On any finished status, the dismissal is posted to the UI handler, and the observer
    // unregisters itself. Other statuses are ignored.
    switch (status) {
      case SUCCESS:
      case FAIL:
      case CANCEL:
      case FAIL_WAIT_RETRY:
        if (hint.isHintShowing()) {
          UIEnvironmentUtils.getHandler().post(hint.dismissTask);
        }
        hint.message.removeSendObserver(hint.observer);
        break;
    }
  }

  @Override
  public void onProgress(Progress progress) {
  }
}
