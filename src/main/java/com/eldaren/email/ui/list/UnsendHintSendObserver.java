/*
 * Watches the send task and, on any terminal status, closes the prompt by posting the timer task
 * to the UI handler, then unregisters itself; other statuses and progress ranges are ignored.
 */
package com.eldaren.email.ui.list;

import com.eldaren.email.sync.model.Range;
import com.eldaren.email.sync.model.RangeSink;
import com.eldaren.email.sync.model.TaskState2;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

class UnsendHintSendObserver implements RangeSink {
  final UnsendHint hint;

  UnsendHintSendObserver(UnsendHint hint) {
    this.hint = hint;
  }

  @Override
  public void addTaskState(TaskState2 status) {
    switch (status) {
      case SUCCESS:
      case FAIL:
      case CANCEL:
      case FAIL_WAIT_RETRY:
        if (hint.isHintShowing()) {
          UIEnvironmentUtils.getHandler().post(hint.dismissTask);
        }
        hint.message.removeRangeSink(hint.observer);
        break;
    }
  }

  @Override
  public void addRange(Range progress) {
  }
}
