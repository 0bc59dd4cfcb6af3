/*
 * Hosts the task list screen. It inflates a GestureLinearView inside a pull-to-refresh container
 * and builds a TaskListAdapter when the presenter delivers items. Row taps, swipes, the
 * create-task menu item and pull-to-refresh go to the presenter or the Host, each logged as an
 * analytics event. The presenter comes from setPresenter or, on restore, from the Host;
 * onActivityCreated starts it with onConfirm and onStop calls onCancel. showItems must run before
 * appendItems, updateItems, removeItems or isPullEnabled, since they all use the adapter.
 */
package com.eldaren.email.ui.task.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import cn.eldaren.himail.R;

import com.google.common.base.Preconditions;
import com.eldaren.email.sync.model.Attachment;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.gesture.GestureLinearView;
import com.eldaren.email.ui.message.ContextLookup;
import com.eldaren.email.ui.message.ListenerFragment;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.attachment.ViewUtils;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;

public class TaskListFragment extends ListenerFragment<TaskListFragment.Host> implements
    GestureLinearView.PullStartChecker,
    GestureLinearView.SwipeStateChecker,
    TaskItemView.Listener,
    TaskListContract.TaskListView,
    uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {

  private TaskListAdapter adapter;
  private GestureLinearView itemList;
  private TaskListContract.Presenter presenter;
  private PullToRefreshLayout refreshLayout;
  /**
   * Start of the current manual refresh; 0 before any pull, and Long.MAX_VALUE once a result has
   * been shown.
   */
  private long refreshStart;

  public static TaskListFragment newInstance() {
    return new TaskListFragment();
  }

  public TaskListFragment() {
    super();
    className = "TLF";
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.task_list_fragment, container, false);
    itemList = (GestureLinearView) ViewUtils.findChildView(v, R.id.task_list);
    itemList.removeTouchDecoration();
    itemList.setPullStartChecker(this);
    itemList.setSwipeStateChecker(this);

    refreshLayout = (PullToRefreshLayout) ViewUtils.findChildView(v, R.id.pull_to_refresh_container);
    // Both the list and the empty view accept the pull gesture, so a refresh can start when there
    // are no tasks.
    ActionBarPullToRefresh.from(activity)
            .theseChildrenArePullable(new int[]{R.id.task_list, R.id.pull_to_refresh_empty_view})
            .options(new Options.Builder().scrollDistance(0.2f).build())
            .listener(this)
            .setup(refreshLayout);

    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedState) {
    super.onActivityCreated(savedState);
    // Only on restore does the host build a presenter. Otherwise setPresenter must have run before
    // this point, or onConfirm throws NullPointerException.
    if (savedState != null) {
      presenter = host.createPresenter(this);
    }

    presenter.onConfirm();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    // Without an action bar no menu is inflated, so the create-task item is absent.
    android.support.v7.app.ActionBar ab = activity.getSupportActionBar();
    if (ab != null) {
      inflater.inflate(R.menu.menu_task_list, menu);

      Spinner mailboxSpinner = ContextLookup.findSpinner(activity);
      if (mailboxSpinner != null) {
        mailboxSpinner.setVisibility(View.GONE);
      }

      ab.setDisplayHomeAsUpEnabled(true);
      ab.setTitle(presenter.getTitle());
      ab.setSubtitle(presenter.getSubtitle());
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true for every item, consuming it even when it is not task_new.
    super.onOptionsItemSelected(item);

    switch (item.getItemId()) {
      case R.id.task_new:
        onSubmit("create_task");
        host.createTask();
        break;
    }

    return true;
  }

  @Override protected void initViews(View v) {
    // Registers the list only if onCreateView has already created it.
    if (itemList != null) {
      setListener(itemList);
    }
  }

  @Override public void onStop() {
    super.onStop();
    presenter.onCancel();
  }

  @Override
  public void setPresenter(TaskListContract.Presenter listener) {
    presenter = Preconditions.checkNotNull(listener);
  }

  @Override
  public void showItems(List<TaskItem> items) {
    // A fresh adapter replaces any previous one, resetting its sorted lists and its now timestamp.
    adapter = new TaskListAdapter(getContext(), items);
    adapter.setListener(this);
    itemList.setAdapter(adapter);
  }

  @Override public void appendItems(List<TaskItem> items) {
    // Routes to the adapter's change handling, which moves or replaces existing entries and
    // ignores tasks not already listed.
    adapter.onItemsChanged(items);
  }

  @Override public void updateItems(List<TaskItem> items) {
    // Inserts tasks at their sorted position, skipping any that are already present.
    adapter.onItemsAdded(items);
  }

  @Override public void removeItems(List<TaskItem> items) {
    adapter.onItemsRemoved(items);
  }

  @Override public void openItem(TaskItem item) {
    host.openTask(item.getTask());
  }

  @Override public void showRefreshResult(boolean result, TaskListContract.ErrorType error) {
    if (error != null) {
      showError(error);
    }

    // Keep the refresh indicator visible for at least two seconds after a manual refresh.
    long remaining = 2000L - (System.currentTimeMillis() - refreshStart);
    // Reset so that a later result with no new pull completes immediately.
    refreshStart = Long.MAX_VALUE;
    // With no pull pending, refreshStart of 0 gives a large negative value and Long.MAX_VALUE
    // gives one of at least 2000, so both complete at once.
    if (remaining > 0 && remaining < 2000L) {
      refreshLayout.postDelayed(new Runnable() {
        @Override public void run() {
          refreshLayout.setRefreshComplete();
        }
      }, remaining);
    } else {
      refreshLayout.setRefreshComplete();
    }
  }

  private void showError(TaskListContract.ErrorType error) {
    // UNKNOWN_ERROR falls through without a message.
    switch (error) {
      case NO_INTERNET:
        ToastManager.show(R.string.available_network_not_found_message);
        break;
      case NETWORK_ERROR:
        ToastManager.show(R.string.refresh_failure_network);
        break;
      case FAIL_TO_FRESH:
        ToastManager.show(R.string.refresh_failure_other);
        break;
    }
  }

  /**
   * Fired by a tap on a row's content; it logs the open and asks the presenter to handle it.
   */
  @Override public void showError(TaskItem item) {
    onSubmit("open_task");
    presenter.onItemClick(item);
  }

  @Override public void onTaskDelete(TaskItem item) {
    onSubmit("delete_task");
    presenter.onItemDelete(item);
  }

  @Override public void onTaskDone(TaskItem item) {
    onSubmit("mark_done");
    // Always passes true; no path here marks a task incomplete.
    presenter.onItemComplete(item, true);
  }

  public void onFragmentShow() {

  }

  public void onFragmentHide() {

  }

  @Override public void onRefreshStarted(View view) {
    // The presenter is told first, and the timestamp is taken last so the two-second minimum
    // counts from the visible start.
    presenter.onRefresh();
    refreshLayout.setRefreshing(true);
    refreshStart = System.currentTimeMillis();
  }

  public void onSubmit(String event) {
    AnalyticsTracker.trackEvent(getContext(), "task_list_op", event);
  }

  @Override public boolean isItemSwiping() {
    return true;
  }

  @Override public boolean isItemOpen() {
    return false;
  }

  // Pulling is only allowed when the list is empty or scrolled to the very top.
  @Override public boolean isPullEnabled() {
    if (adapter.getItemCount() == 0) {
      return true;
    }

    int first = itemList.getFirstVisiblePosition();

    if (first != 0) {
      return false;
    }

    // The first visible position is 0 here, so this is the first attached child; a negative top
    // means it is partly scrolled off, and the pull is refused.
    View firstView = itemList.getChildAt(first);

    return firstView != null && firstView.getTop() >= 0;
  }

  /**
   * Supplies what the fragment cannot do itself: building a presenter on restore, starting task
   * creation and opening a task's attachment.
   */
  public interface Host {
    TaskListContract.Presenter createPresenter(TaskListContract.TaskListView view);
    void createTask();
    void openTask(Attachment task);
  }
}
