/*
 * Renders one TaskItem as a swipeable row and turns taps and swipe actions into Listener
 * callbacks. onFinishInflate looks up the child views, so setItem and onItemChanged work only
 * after inflation. setItem registers the row as the item's listener, so later changes to the item
 * repaint it. Left swipes offer delete, and right swipes offer complete only for an incomplete
 * item.
 */
package com.eldaren.email.ui.task.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.gesture.swipe.SwipeActionView;
import com.eldaren.email.ui.gesture.swipe.SwipeLayout;
import com.eldaren.email.ui.list.ListAction;
import com.eldaren.email.attachment.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class TaskItemView extends SwipeLayout implements TaskItem.Listener, View.OnClickListener {

  protected SwipeActionView actionView;
  private ViewGroup contentView;
  private TextView subjectView;
  private TextView descriptionView;
  private TextView timeView;
  private ImageView completedIcon;
  /**
   * The currently bound item; this view is registered as its listener until another item is bound.
   */
  private TaskItem item;
  private Listener listener;

  /**
   * showError is fired when the content area is tapped; the other two are fired by swipe actions.
   */
  public interface Listener {
    void showError(TaskItem item);
    void onTaskDelete(TaskItem item);
    void onTaskDone(TaskItem taskTag);
  }

  public TaskItemView(Context context) {
    this(context, null);
  }

  public TaskItemView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TaskItemView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    contentView = (ViewGroup) findViewById(R.id.task_content);
    contentView.setOnClickListener(this);
    subjectView = (TextView) findViewById(R.id.task_subject);
    descriptionView = (TextView) findViewById(R.id.task_description);
    timeView = (TextView) findViewById(R.id.task_time);
    completedIcon = (ImageView) findViewById(R.id.completed_icon);
    actionView = (SwipeActionView) findViewById(R.id.item_action_buttons);
  }

  /**
   * Unregistering from the previous item first stops that item from repainting this row after the
   * row is reused. item must not be null, because addListener is called on it before it is drawn.
   */
  public void setItem(TaskItem item) {
    if (this.item != null) {
      this.item.removeListener(this);
    }

    this.item = item;
    this.item.addListener(this);

    cancelAnimations();

    onItemChanged(item);
  }

  @Override
  public void onItemChanged(TaskItem items) {
    // TaskItem never holds a null subject or snippet, so only emptiness needs checking, and an
    // empty value shows a placeholder string.
    if (items.getSubject().isEmpty()) {
      subjectView.setText(R.string.mainlist_empty_subject);
    } else {
      subjectView.setText(items.getSubject());
    }

    if (items.getSnippet().isEmpty()) {
      descriptionView.setText(R.string.mainlist_empty_snippet);
    } else {
      descriptionView.setText(items.getSnippet());
    }

    // Overdue items use the hint color for their due text; all other items use the tertiary color.
    if (items.isOverdue()) {
      timeView.setTextColor(ThemeColors.getHintTextColor());
    } else {
      timeView.setTextColor(ThemeColors.getTertiaryTextColor());
    }

    // Exactly one of the due text and the completed icon is visible: completed items show the
    // icon, and all others show the date.
    timeView.setVisibility(items.isCompleted() ? View.GONE : View.VISIBLE);
    completedIcon.setVisibility(items.isCompleted() ? View.VISIBLE : View.GONE);

    timeView.setText(items.getDisplayDue());
  }

  public void setClickListener(Listener clickListener) {
    this.listener = clickListener;
  }

  @Override
  public void onClick(View v) {
    // Taps are dropped until setClickListener supplies a listener. Only the content area registers
    // this click handler.
    if (null != listener) {
      switch (v.getId()) {
        case R.id.task_content:
          listener.showError(item);
          break;
      }
    }
  }

  @Override
  public View getSwipeView() {
    return contentView;
  }

  @Override
  public SwipeActionView getActionView() {
    return actionView;
  }

  @Override
  public void performAction(ListAction action) {
    // Without a listener or an action, the swipe does nothing.
    if (null == listener || null == action) {
      return;
    }

    // Actions are matched by id, not by identity.
    if (action.getId() == ListAction.delete.getId()) {
      listener.onTaskDelete(item);
    } else if (action.getId() == ListAction.complete.getId()) {
      listener.onTaskDone(item);
    }
  }

  @Override
  public List<ListAction> getLeftSwipeActions() {
    final ArrayList<ListAction> ret = new ArrayList<>();
    ret.add(ListAction.delete);

    return ret;
  }

  @Override
  public List<ListAction> getRightSwipeActions() {
    // With no item bound yet, the right swipe has no actions.
    final ArrayList<ListAction> ret = new ArrayList<>();

    // Completed tasks cannot be marked done again.
    if (null != item && !item.isCompleted()) {
      ret.add(ListAction.complete);
    }

    return ret;
  }

  @Override
  public boolean isActionEnabled(ListAction action) {
    if (null == action) {
      return false;
    }

    // Only delete reports enabled; every other action, including complete, returns false.
    if (action.getId() == ListAction.delete.getId()) {
      return true;
    } else {
      return false;
    }
  }
}
