/*
 * Feeds a sectioned RecyclerView with two sorted lists: incomplete tasks ordered by due time and
 * completed tasks ordered by completion time. The constructor splits and sorts the input once.
 * onItemsAdded, onItemsRemoved and onItemsChanged then locate entries by binary search and send
 * the matching section notifications, so both lists must stay in comparator order for those
 * lookups to work. Binding fills an incomplete item's due text against a single now captured at
 * construction and stamps that now as the item's reminder time, which isOverdue compares against.
 */
package com.eldaren.email.ui.task.list;

import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.google.common.base.Preconditions;
import com.eldaren.email.ui.task.SectionAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

// Section 0 holds the incomplete tasks, section 1 the completed ones.
class TaskListAdapter extends SectionAdapter {
  private TaskItemView.Listener listener;
  private List<TaskItem> completedItems;
  private List<TaskItem> incompleteItems;
  private Context context;
  /**
   * Assigned only in the constructor, so every due label and overdue check uses the time the
   * adapter was built.
   */
  private long now;
  private Calendar todayStart;
  private Calendar todayCalendar;
  /**
   * The bounds of the current local day as [start, end), both -1 until updateToday first runs.
   */
  private long todayRangeStart = -1;
  private long todayRangeEnd = -1;

  // Tasks without a sort time go last; otherwise newest first.
  private Comparator<TaskItem> subjectComparator = new Comparator<TaskItem>() {

    @Override public int compare(TaskItem lhs, TaskItem rhs) {
      return compareTasks(lhs, rhs);
    }

    public int compareTasks(TaskItem lhs, TaskItem rhs) {
      // A missing time (-1) becomes Long.MIN_VALUE, which puts it at the end of the descending
      // order.
      final long sortTimeLhs = lhs.getSortTime() == -1? Long.MIN_VALUE : lhs.getSortTime();
      final long sortTimeRhs = rhs.getSortTime() == -1? Long.MIN_VALUE : rhs.getSortTime();
      // A three-way comparison rather than a subtraction, because subtracting with Long.MIN_VALUE
      // would overflow.
      long result = sortTimeLhs < sortTimeRhs ? -1 : (sortTimeLhs == sortTimeRhs ? 0 : 1);

      if (result == 0) {
        // Ties fall back to the id, so only the same task compares equal; locateTask's binary
        // search depends on this to land on the exact entry.
        return (int) (lhs.getId() - rhs.getId());
      }

      // Descending: sort times 200 and 100 give result > 0, so 200 comes first.
      return result > 0 ? -1 : 1;
    }
  };

  // Tasks without a due time go last; otherwise earliest due first.
  private Comparator<TaskItem> timeComparator = new Comparator<TaskItem>() {

    @Override public int compare(TaskItem lhs, TaskItem rhs) {
      return compareTasks(lhs, rhs);
    }

    public int compareTasks(TaskItem lhs, TaskItem rhs) {
      // A missing due date becomes Long.MAX_VALUE, so it sorts after every dated task in the
      // ascending order.
      final long dueLhs = lhs.getDueTime() == -1? Long.MAX_VALUE : lhs.getDueTime();
      final long dueRhs = rhs.getDueTime() == -1? Long.MAX_VALUE : rhs.getDueTime();
      // Dues 100 and 300 give -200, so the task due at 100 comes first.
      long result = dueLhs - dueRhs;

      if (result == 0) {
        return (int) (lhs.getId() - rhs.getId());
      }

      return result > 0 ? 1 : -1;
    }
  };

  TaskListAdapter(Context context, List<TaskItem> items) {
    super();

    this.context = Preconditions.checkNotNull(context);

    completedItems = new ArrayList<>();
    incompleteItems = new ArrayList<>();

    // Partitions by the completion flag; the input list itself is not changed.
    for (TaskItem item : items) {
      if (item.isCompleted()) {
        completedItems.add(item);
      } else {
        incompleteItems.add(item);
      }
    }

    sortIncomplete(incompleteItems);
    sortCompleted(completedItems);

    now = System.currentTimeMillis();
    todayStart = Calendar.getInstance();
    // Starting at the epoch means System.currentTimeMillis() exceeds it on the first updateToday
    // call, so today's range is computed at once.
    todayStart.setTimeInMillis(0);
    todayCalendar = Calendar.getInstance();
    todayCalendar.setTimeInMillis(0);
    updateToday(now);
  }

  private void updateToday(long time) {
    // Recomputes only when time lies outside the cached day and the clock has passed the cached
    // day's end.
    if (!(todayRangeStart <= time && time < todayRangeEnd) && System.currentTimeMillis() > todayCalendar.getTimeInMillis()) {
      final Calendar cal = Calendar.getInstance();
      // Truncates the current instant to local midnight.
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);

      todayStart = cal;
      todayRangeStart = todayStart.getTimeInMillis();
      // The day's end is the start plus 86,400,000 ms.
      todayRangeEnd = todayRangeStart + 3600 * 24 * 1000;
      todayCalendar = Calendar.getInstance();
      todayCalendar.setTimeInMillis(todayRangeEnd);
    }
  }

  private void sortCompleted(List<TaskItem> list) {
    Collections.sort(list, subjectComparator);
  }

  private void sortIncomplete(List<TaskItem> list) {
    Collections.sort(list, timeComparator);
  }

  @Override public int getSectionCount() {
    return 2;
  }

  @Override public int getItemCountInSection(int section) {
    // Any section other than 0 is treated as the completed section.
    return section == 0? incompleteItems.size() : completedItems.size();
  }

  @Override public void bindItemView(RecyclerView.ViewHolder holder, int section, int itemPosition) {
    bindItem((ViewHolder) holder, section, itemPosition);
  }

  public ViewHolder createItemViewHolder(ViewGroup viewGroup, int itemType) {
    // The layout's root must be a TaskItemView, because ViewHolder casts to it.
    final View taskItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.task_list_item, viewGroup, false);
    return new ViewHolder(taskItem);
  }

  @Override public RecyclerView.ViewHolder createItemView(ViewGroup viewGroup, int itemType) {
    return createItemViewHolder(viewGroup, itemType);
  }

  public void bindItem(ViewHolder taskHolder, int section, int itemPosition) {
    TaskItem item;
    if (section == 0) {
      item = incompleteItems.get(itemPosition);
    } else {
      item = completedItems.get(itemPosition);
    }

    // Completed items keep their existing due text. Items already stamped with this now are
    // skipped, but undated items are never stamped, so they are reformatted on every bind.
    if (item.getReminderTime() != now && !item.isCompleted()) {
      updateDueDisplay(item);
    }

    // Binding the item after its text is set lets setItem render the final label at once.
    taskHolder.itemView.setItem(item);
    taskHolder.itemView.setClickListener(listener);
  }

  @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
    super.onViewRecycled(holder);
    if (holder instanceof ViewHolder) {
      ((ViewHolder) holder).itemView.close();
    }
  }

  private void updateDueDisplay(TaskItem item) {
    long due = item.getDueTime();

    if (due == -1) {
      item.setDisplayDue(context.getString(R.string.task_list_no_date));
    } else {
      String dueFormat = formatDate(due);

      // A due time strictly after now shows the plain date; a due time equal to now or earlier
      // gets the expired suffix.
      if (due > now) {
        item.setDisplayDue(dueFormat);
      } else {
        item.setDisplayDue(dueFormat + " 已过期");
      }

      // Only dated tasks are stamped, so only they can later count as overdue.
      item.setReminderTime(now);
    }
  }

  private String formatDate(long date) {
    final Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(date);
    // Formats the year, the month and the day without zero padding, separated by slashes, in the
    // default locale.
    return new SimpleDateFormat("yyyy/M/d", Locale.getDefault()).format(cal.getTime());
  }

  @Override public boolean hasHeader(int section) {
    return true;
  }

  @Override public View createHeaderView(ViewGroup parent, int section) {
    // Section 0 gets the regular header layout; any other section gets the completed header.
    return LayoutInflater.from(parent.getContext()).inflate(section == 0? R.layout.task_list_header : R.layout.task_list_completed_header, parent, false);
  }

  @Override public void bindHeaderView(View headerView, int section) {

  }

  /**
   * findPosition returns null when an entry comparing equal is already present, and that task is
   * skipped without a notification.
   */
  public void onItemsAdded(List<TaskItem> added) {
    for (TaskItem task : added) {
      Pair<Integer, Integer> position = findPosition(task);
      if (position != null) {
        insertTaskAt(position, task);
        // Each list is changed before its notification, so the RecyclerView sees counts that
        // already match.
        notifySectionItemInserted(position.first, position.second);
      }
    }
  }

  public void onItemsRemoved(List<TaskItem> removed) {
    for (TaskItem task : removed) {
      // Tasks not found in either section are ignored.
      Pair<Integer,Integer> current = locateTask(task);
      if (current != null) {
        removeTaskAt(current);
        notifySectionItemRemoved(current.first, current.second);
      }
    }
  }

  public void onItemsChanged(List<TaskItem> changes) {
    for (TaskItem task : changes) {
      Pair<Integer,Integer> current = locateTask(task);
      // current is where the equal item sits now; target is the insertion point for the incoming
      // values, computed while the old entry is still in the list.
      Pair<Integer,Integer> target = findPosition(task);

      if (current != null) {
        // A null target means an entry with the same sort key and id was found, so the sort
        // position is unchanged and the incoming instance replaces the old one in place.
        if (target == null || target.equals(current)) {
          setTaskAt(current, task);
          notifySectionItemChanged(current.first, current.second);
        } else {
          // The old instance is the one moved and then updated, so the row already listening to it
          // repaints.
          TaskItem old = getTaskAt(current);
          // Inserting further down the same section must happen before the removal shifts indices.
          if ((target.first.equals(current.first) && target.second > current.second)) {
            insertTaskAt(target, old);
            removeTaskAt(current);
          } else {
            removeTaskAt(current);
            insertTaskAt(target, old);
          }
          notifySectionItemMoved(current.first, current.second, target.first, target.second);
          // The new snapshot gets its due text and reminder stamp first; old.update then copies
          // both across and notifies the bound view.
          updateDueDisplay(task);
          old.update(task);
        }
      }
    }
  }

  private TaskItem getTaskAt(Pair<Integer,Integer> position) {
    // Any section other than 0 reads from the completed list.
    return position.first == 0? incompleteItems.get(position.second) : completedItems.get(position.second);
  }

  private void setTaskAt(Pair<Integer,Integer> position, TaskItem task) {
    if (position.first == 0) {
      incompleteItems.set(position.second, task);
    } else if (position.first == 1) {
      completedItems.set(position.second, task);
    }
  }

  /**
   * A section other than 0 or 1 returns null and leaves both lists unchanged.
   */
  private TaskItem removeTaskAt(Pair<Integer,Integer> position) {
    return position.first == 0? incompleteItems.remove((int)position.second) :
      position.first == 1? completedItems.remove((int) position.second) : null;
  }

  private void insertTaskAt(Pair<Integer,Integer> position, TaskItem task) {
    if (position.first == 0) {
      incompleteItems.add(position.second, task);
    } else if (position.first == 1) {
      completedItems.add(position.second, task);
    }
  }

  // Insertion point of the task in its section, or null if an equal entry is already there.
  private Pair<Integer, Integer> findPosition(TaskItem task) {
    if (!task.isCompleted()) {
      // binarySearch returns -(insertion point) - 1 when the task is absent, so -3 becomes index
      // 2. A found entry gives a negative result, which means null.
      int result = -1 - Collections.binarySearch(incompleteItems, task, timeComparator);
      if (result >= 0) {
        return Pair.create(0, result);
      }
    } else {
      int result = -1 - Collections.binarySearch(completedItems, task, subjectComparator);
      if (result >= 0) {
        return Pair.create(1, result);
      }
    }

    return null;
  }

  // Current position of the task; falls back to a linear search when its sort keys have changed.
  private Pair<Integer, Integer> locateTask(TaskItem task) {
    int section = 0;
    // The binary search succeeds only while the task's sort key still matches the stored entry's.
    // After a due or completion change it misses, and the id-based indexOf below is used instead.
    int result = Collections.binarySearch(incompleteItems, task, timeComparator);
    if (result >= 0) {
      return Pair.create(section, result);
    }

    section = 1;
    result = Collections.binarySearch(completedItems, task, subjectComparator);
    if (result >= 0) {
      return Pair.create(section, result);
    }

    // indexOf uses TaskItem.equals, which compares only ids.
    result = incompleteItems.indexOf(task);
    if (result == -1) {
      section = 1;
      result = completedItems.indexOf(task);
    } else {
      section = 0;
    }

    if (result == -1) {
      return null;
    }

    return Pair.create(section, result);
  }

  public void setListener(TaskItemView.Listener listener) {
    this.listener = listener;
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    /**
     * Hides the superclass itemView field with the same view, typed as TaskItemView.
     */
    final TaskItemView itemView;
    public ViewHolder(View itemView) {
      super(itemView);
      this.itemView = (TaskItemView)itemView;
    }
  }
}
