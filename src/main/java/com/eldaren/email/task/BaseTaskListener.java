/*
 * Adapts the task-aware TaskListener callbacks to simpler abstract hooks without the task
 * argument, sending each through dispatch. dispatch runs the Runnable at once on the calling
 * thread, so a subclass can override it to move the hooks onto another thread or queue. onReady
 * and onRemoved are dropped and reach no hook.
 */
package com.eldaren.email.task;

public abstract class BaseTaskListener implements TaskListener {
    @Override
    public void onRetryChanged(Task task, final boolean pending) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                BaseTaskListener.this.onRetryChanged(pending);
            }
        });
    }

    @Override
    public void onAdded(Task task) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                BaseTaskListener.this.onAdded();
            }
        });
    }

    @Override
    public void onProgress(Task task, final long total, final long progress) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                BaseTaskListener.this.onProgress(total, progress);
            }
        });
    }

    @Override
    public void onStarted(Task task) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                BaseTaskListener.this.onStarted();
            }
        });
    }

    @Override
    public void onFinished(Task task, final Task.TaskResult result) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                BaseTaskListener.this.onFinished(result);
            }
        });
    }

    @Override
    public void onReady(Task task) {

    }

    @Override
    public void onRemoved(Task task) {

    }

    public abstract void onRetryChanged(boolean pending);

    public abstract void onAdded();

    public abstract void onProgress(long total, long progress);

    public abstract void onStarted();

    public abstract void onFinished(Task.TaskResult result);

    /**
     * Called once per forwarded event; an override must eventually run the Runnable, or the
     * matching hook never fires.
     */
    protected void dispatch(Runnable runnable) {
        runnable.run();
    }
}
