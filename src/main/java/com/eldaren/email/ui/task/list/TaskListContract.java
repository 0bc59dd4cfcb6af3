/*
 * Declares the contract between the task list screen and its presenter. The view forwards taps,
 * swipes and refresh requests to the Presenter, and the presenter sends item lists, refresh
 * outcomes and navigation back through TaskListView.
 */
package com.eldaren.email.ui.task.list;

import com.eldaren.email.ui.base.Binder2;
import com.eldaren.email.ui.base.Callback;

import java.util.List;

public interface TaskListContract {

  /**
   * Refresh failure kinds; the fragment shows a toast for the first three and nothing for
   * UNKNOWN_ERROR.
   */
  enum ErrorType {
    NO_INTERNET,
    NETWORK_ERROR,
    FAIL_TO_FRESH,
    UNKNOWN_ERROR,
  }

  interface Presenter extends Callback {
    void onItemClick(TaskItem item);
    void onItemComplete(TaskItem item, boolean complete);
    void onItemDelete(TaskItem item);
    String getTitle();
    String getSubtitle();
    void onRefresh();
  }

  interface TaskListView extends Binder2<Presenter> {
    void showItems(List<TaskItem> items);
    void showRefreshResult(boolean result, ErrorType error);
    void appendItems(List<TaskItem> items);
    void updateItems(List<TaskItem> items);
    void removeItems(List<TaskItem> items);
    void openItem(TaskItem item);
  }
}
