/*
 * Keeps the latest mailbox job for each mailbox, stored when the job reports ready and dropped
 * when it is removed, so getItem can find the job for a mailbox. Other kinds of task are ignored,
 * and when any task finishes the observer stops listening to it.
 */
package com.eldaren.email.worker;

import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.sync.MailboxJob2;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the mailbox job per mailbox between onReady and onRemoved. Its Observer side does
 * nothing.
 */
class StateObserver extends Observable implements TaskListener, Observer {
  /**
   * Keyed by mailbox; a later ready job for the same mailbox replaces the earlier one.
   */
  private Map<Mailbox,MailboxJob2> itemsByKey = new ConcurrentHashMap<Mailbox,MailboxJob2>();

  public void clear() {
    itemsByKey.clear();
    // Also drops every Observer registered on this Observable.
    deleteObservers();
  }

  @Override
  public void onAdded(Task t) {
  }

  @Override
  public void onProgress(Task t, long progress, long maxProgress) {
  }

  @Override
  public void onStarted(Task t) {
  }

  @Override
  public void onReady(Task t) {
    if (t instanceof MailboxJob2) {
      MailboxJob2 job = (MailboxJob2)t;
      itemsByKey.put(job.getMailbox(), job);
    }
  }

  @Override
  public void onRemoved(Task t) {
    if (t instanceof MailboxJob2) {
      Mailbox mailbox = ((MailboxJob2)t).getMailbox();
      // Removes the mailbox entry only while it still holds this job.
      itemsByKey.remove(mailbox, t);
    }
  }

  @Override
  public void onFinished(Task job, Task.TaskResult result) {
    // Stops listening once a task finishes, whatever its result.
    job.removeListener(this);
  }

  @Override
  public void onRetryChanged(Task taskChangedStatus, boolean retryOnly) {
  }

  /**
   * Returns null when no job is stored for the mailbox.
   */
  public MailboxJob2 getItem(Mailbox mailbox) {
    return itemsByKey.get(mailbox);
  }

  @Override
  public void update(Observable observable, Object object) {
   // Ignore
  }
}
