/*
 * Tracks attachment download jobs by their attachment from the time a job is ready until it is
 * removed, so callers can find the job for an attachment or cancel every job of a message. When a
 * job finishes, the tracker stops listening, arranges a delayed retry after a failure, and sets
 * the attachment's retry-pending flag from the result.
 */
package com.eldaren.email.worker;

import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.sync.AttachmentDownloadJob;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class TaskTracker implements TaskListener {
  /**
   * Holds one job per attachment; a later ready job for the same attachment replaces the earlier
   * one.
   */
  private final Map<Attachment,AttachmentDownloadJob> tasksByModel = new ConcurrentHashMap<Attachment,AttachmentDownloadJob>();

  public void clear() {
    tasksByModel.clear();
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
    if (t instanceof AttachmentDownloadJob) {
      AttachmentDownloadJob job = (AttachmentDownloadJob)t;
      synchronized (tasksByModel) {
        tasksByModel.put(job.getAttachment(), job);
      }
    }
  }

  @Override
  public void onRemoved(Task t) {
    if (t instanceof AttachmentDownloadJob) {
      AttachmentDownloadJob job = (AttachmentDownloadJob)t;
      synchronized (tasksByModel) {
        // Removes the entry only if this job is still the one stored for its attachment.
        if (tasksByModel.get(job.getAttachment()) == job) {
          tasksByModel.remove(job.getAttachment());
        }
      }
    }
  }

  /**
   * Retrieve a task for attachment download. Generally, there is only one task per Attachment
   * @param attachment Attachment
   * @return AttachmentDownloadJob
   */
  public AttachmentDownloadJob getTask(final Attachment attachment) {
    synchronized (tasksByModel) {
      return tasksByModel.get(attachment);
    }
  }

  @Override
  public void onFinished(final Task task, final Task.TaskResult result) {
    // The task is cast without a type check, so only attachment download jobs should carry this
    // listener.
    task.removeListener(this);
    final AttachmentDownloadJob job = (AttachmentDownloadJob)task;
    final Attachment attachment = job.getAttachment();
    // Only jobs with UI priority update the retry-pending flag on a result that is neither success
    // nor failure, and the retry keeps the same priority level.
    final boolean ui = job.getPriority() == Task.TaskPriority.UI;
    final boolean fail = Task.TaskResult.JobResultCode.FAIL == result.getType();
    if(fail){
      attachment.prepareRetry();
      // The retry is skipped when the attachment is already downloading by the time the delay
      // ends, so it does not start a second download.
      PlatformServices.getInstance().postDelayed(new Runnable() {
        @Override public void run() {
          if(!attachment.isDownloading()){
            attachment.retryDownload(ui);
          }
        }
      }, attachment.getRetryDelay());
    }
    // Success always clears the flag. Otherwise only UI jobs change it: a UI job that fails sets
    // it to true, and one that ends with any other result sets it to false.
    if(Task.TaskResult.JobResultCode.SUCCESS == result.getType()){
      attachment.setRetryPending(false);
    }else if (ui) {
      attachment.setRetryPending(fail);
    }
  }

  @Override
  public void onRetryChanged(Task taskChangedStatus, boolean retryOnly) {
  }

  /**
   * Cancel downloading task of message.
   * @param message message
   */
  public void cancelTasksFor(MailMessage message) {
    // Checks every tracked job against the message; the map's iteration tolerates concurrent
    // changes, so jobs added or removed during the loop may or may not be seen.
    for(AttachmentDownloadJob job : tasksByModel.values()) {
      if(job.getMessage().equals(message)) {
        job.cancel();
      }
    }
  }
}
