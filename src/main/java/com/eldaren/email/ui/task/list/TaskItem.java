/*
 * Wraps an Attachment as a mutable row model for the task list. The constructor copies the
 * subject, the trimmed description, the completion flag, the due date and the completion date into
 * fields, replacing null text with empty strings. Identity is the attachment's getId2 value, used
 * by equals and hashCode, so two items for the same task compare equal even when their fields
 * differ. update relies on that to copy a fresh snapshot into an existing instance. setDisplayDue
 * and update then call every registered listener in registration order; setReminderTime calls
 * none.
 */
package com.eldaren.email.ui.task.list;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.eldaren.email.sync.model.Attachment;

import java.util.ArrayList;
import java.util.List;

class TaskItem {
  private Attachment task;
  private String displayDue;
  private String subject;
  private String snippet;
  private boolean completed;
  private long dueTime;
  private long sortTime;
  /**
   * Stays -1 until the adapter stamps the time it formatted the due text against; isOverdue
   * compares the due time with this value.
   */
  private long reminderTime = -1;
  private List<Listener> listeners;

  TaskItem(Attachment task) {
    listeners = new ArrayList<>();
    this.task = Preconditions.checkNotNull(task);
    displayDue = "";
    subject = task.getSubject() == null? "" : task.getSubject();
    snippet = task.getDescription() == null? "" : task.getDescription().trim();
    completed = task.isComplete();
    dueTime = task.getDueDate();
    // The completion date becomes the sort key; the adapter orders the completed section by it.
    sortTime = task.getDateCompleted();
  }

  long getId() {
    return task.getId2();
  }

  Attachment getTask() {
    return task;
  }

  long getDueTime() {
    return dueTime;
  }

  void setDisplayDue(String displayDue) {
    this.displayDue = displayDue;
    notifyListeners();
  }

  String getDisplayDue() {
    return displayDue;
  }

  String getSubject() {
    return subject;
  }

  String getSnippet() {
    return snippet;
  }

  long getReminderTime() {
    return reminderTime;
  }

  void setReminderTime(long time) {
    reminderTime = time;
  }

  /**
   * A due time of -1 means no due date and is never overdue. Due 100 with reminder time 150 is
   * overdue; due 200 is not.
   */
  boolean isOverdue() {
    return dueTime != -1 && dueTime < reminderTime;
  }

  boolean isCompleted() {
    return completed;
  }

  long getSortTime() {
    return sortTime;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    TaskItem item = (TaskItem) o;

    return Objects.equal(task.getId2(), item.task.getId2());
  }

  @Override public int hashCode() {
    return Objects.hashCode(task.getId2());
  }

  void addListener(Listener listener) {
    if (listener != null) {
      listeners.add(listener);
    }
  }

  void removeListener(Listener listener) {
    if (listener != null) {
      listeners.remove(listener);
    }
  }

  /**
   * next must carry the same id, or checkArgument throws IllegalArgumentException. The wrapped
   * attachment is kept, and every other field, including reminderTime, is taken from next.
   */
  void update(TaskItem next) {
    Preconditions.checkArgument(next.equals(this));

    completed = next.isCompleted();
    subject = next.getSubject();
    snippet = next.getSnippet();
    displayDue = next.getDisplayDue();
    dueTime = next.getDueTime();
    sortTime = next.getSortTime();
    reminderTime = next.getReminderTime();

    notifyListeners();
  }

  private void notifyListeners() {
    for (Listener l : listeners) {
      l.onItemChanged(this);
    }
  }

  interface Listener {
    void onItemChanged(TaskItem item);
  }
}
