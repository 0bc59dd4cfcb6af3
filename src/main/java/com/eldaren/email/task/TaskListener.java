/*
 * Lifecycle callbacks for a task, each given the task concerned. EmptyTaskListener implements
 * every one as a no-op so a subclass, such as FolderTaskListener, overrides only the events it
 * needs.
 */
package com.eldaren.email.task;

public interface TaskListener {
    class EmptyTaskListener implements TaskListener {

        @Override
        public void onRetryChanged(Task task, boolean pending) {
        }

        @Override
        public void onAdded(Task task) {
        }

        @Override
        public void onProgress(Task task, long total, long progress) {
        }

        @Override
        public void onStarted(Task task) {
        }

        @Override
        public void onFinished(Task task, Task.TaskResult result) {
        }

        @Override
        public void onReady(Task task) {
        }

        @Override
        public void onRemoved(Task task) {
        }
    }

    void onAdded(Task task);

    void onProgress(Task task, long total, long progress);

    void onFinished(Task task, Task.TaskResult result);

    void onRetryChanged(Task task, boolean pending);

    void onStarted(Task task);

    void onReady(Task task);

    void onRemoved(Task task);
}
