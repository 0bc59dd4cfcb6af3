/*
 * Gives a BaseJob a four-step callback API. executeWith runs onPreExecute on the caller's thread,
 * stores the params and submits this task to TaskExecutor. doWork then calls doInBackground and
 * keeps its return value in a field. A listener added in the constructor posts progress and finish
 * events to the UI thread, where deliverResult routes them to onPostExecute or finishCancelled.
 */
package com.eldaren.email.async;

import com.eldaren.email.sync.BaseJob;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.Task.TaskPriority;
import com.eldaren.email.task.Task.TaskResult;
import com.eldaren.email.task.Task.TaskState;
import com.eldaren.email.task.TaskListener;

public abstract class BackgroundTask<Params, Progress, Result> extends BaseJob {
  private Params[] params;
  private Result result;
  private Progress[] progressValues;

  public BackgroundTask() {
    this(TaskPriority.NORMAL);
  }

  public BackgroundTask(TaskPriority priority) {
    this.setPriority(priority);
    // The retry callback reruns onPreExecute on whichever thread reports the retry, because it is
    // not posted to the UI thread.
    addListener(new TaskListener.EmptyTaskListener() {
      @Override
      public void onRetryChanged(Task task, boolean pause) {
        BackgroundTask.this.onPreExecute();
      }

      @Override
      public void onProgress(Task task, long current, long total) {
        PlatformServices.getInstance().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The field is read when the post runs, so a later publishProgress that lands first
            // replaces the values shown.
            BackgroundTask.this.onProgressUpdate(progressValues);
          }
        });
      }

      @Override
      public void onFinished(Task task, final TaskResult result) {
        PlatformServices.getInstance().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            deliverResult(result);
          }
        });
      }
    });
  }

  private void deliverResult(TaskResult result) {
    switch (result.getType()) {
      case SUCCESS:
        onPostExecute(this.result);
        break;
      case CANCEL:
        finishCancelled(this.result);
        break;
      // Result types other than success and cancel deliver no callback at all.
      default:
        break;
    }
  }

  protected void onProgressUpdate(Progress... values) {

  }

  protected void onPreExecute() {

  }

  protected abstract Result doInBackground(Params... params);

  protected void onPostExecute(Result result) {

  }

  protected void onCancelled() {

  }

  protected void finishCancelled(Result result) {
    onCancelled();
  }

  public final void cancel(boolean mayInterruptIfRunning) {
    // The thread is interrupted only when asked and the task is RUNNING, with the inherited
    // runningThread read under stateLock. cancel() runs in every case.
    if (mayInterruptIfRunning && getState() == TaskState.RUNNING) {
      synchronized (stateLock) {
        if (runningThread != null) {
          runningThread.interrupt();
        }
      }
    }
    cancel();
  }

  @Override
  protected boolean doWork() {
    result = doInBackground(params);
    return true;
  }

  protected final void publishProgress(Progress... values) {
    progressValues = values;
    // The zero counts only trigger the listener's onProgress, while the actual values travel
    // through progressValues.
    updateProgress(0L, 0L);
  }

  public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
    return executeWith(false, params);
  }

  public final BackgroundTask<Params, Progress, Result> executeWith(boolean network, Params... params) {
    onPreExecute();
    this.params = params;
    TaskExecutor.executeTask(this, network);
    return this;
  }
}
