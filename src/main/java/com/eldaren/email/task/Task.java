/*
 * Contract for a prioritized, cancellable unit of work with a lifecycle state, listeners and a
 * final TaskResult. TaskPriority gives fixed integer weights, from EMERGENCY at 100 down to LOW at
 * 10. TaskResult is SUCCESS, FAIL or CANCEL; the first and last are shared constants, while each
 * failure is a new object that may carry its own cause.
 */
package com.eldaren.email.task;

public interface Task extends PriorityRunnable {
    enum TaskPriority {
        EMERGENCY(100),
        UI(70),
        NORMAL(50),
        BACKGROUND(30),
        LOW(10);

        /**
         * Private to the enum; it refers to NORMAL, whose value is 50.
         */
        private static final TaskPriority DEFAULT_PRIORITY = NORMAL;
        private int value;

        private TaskPriority(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    enum TaskState {
        VIRGIN,
        PENDING,
        READY,
        RUNNING,
        FINISHED,
        CANCELLING
    }

    void setResult(TaskResult result);
    void setPriority(TaskPriority priority);

    void setState(TaskState state);

    void addListener(TaskListener listener);

    TaskPriority getPriority();

    void removeListener(TaskListener listener);

    void cancel();

    boolean isCancelled();

    boolean isFinished();

    TaskState getState();

    TaskResult getResult();

    boolean canExecute();

    /**
     * Redeclared from PriorityRunnable with the same signature, so one implementation satisfies
     * both interfaces.
     */
    @Override
    int getPriorityValue();
    class TaskResult {
        private final JobResultCode type;

        public enum JobResultCode {
            SUCCESS,
            FAIL,
            CANCEL
        }

        /**
         * Shared instances; setError throws on them, so no error can be attached to a result that
         * many tasks reuse.
         */
        public static final TaskResult SUCCESS = new TaskResult(JobResultCode.SUCCESS);
        public static final TaskResult CANCEL = new TaskResult(JobResultCode.CANCEL);

        /**
         * A new instance per call, because each failure may take its own error through setError.
         */
        public static TaskResult failure() {
            return new TaskResult(JobResultCode.FAIL);
        }

        private Throwable error;

        private TaskResult(JobResultCode type) {
            this.type = type;
        }

        /**
         * Rejects SUCCESS and CANCEL results with IllegalStateException; on a failure, a second
         * call replaces the earlier error.
         */
        public void setError(Throwable error) {
            if (type != JobResultCode.FAIL) {
                throw new IllegalStateException("Exception appears only when result is failure");
            }
            this.error = error;
        }

        public Throwable getError() {
            return error;
        }

        public JobResultCode getType() {
            return type;
        }

        public boolean isSuccess() {
            return JobResultCode.SUCCESS == type;
        }

        /**
         * Example: a failure holding an IOException with message "timeout" prints "TaskResult
         * [FAIL] >>> [IOException] timeout"; with no error the text ends after ">>> ".
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(getClass().getSimpleName());
            sb.append(" [").append(type).append("] >>> ");
            if (error != null) {
                sb.append("[").append(error.getClass().getSimpleName()).append("] ")
                        .append(error.getMessage());
            }
            return sb.toString();
        }
    }
}
