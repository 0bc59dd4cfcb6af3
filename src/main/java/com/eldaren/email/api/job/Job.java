package com.eldaren.email.api.job;

/**
 * Unit of work that a worker queue runs: it has a priority, a status, observers, and once it has
 * finished a FinishResult.
 */
public interface Job extends Runnable {
    /**
     * The fixed values run from 100 for EMERGENCY down to 10 for LOW; queues compare getValue().
     */
    enum Priority {
        EMERGENCY(100),
        UI(70),
        NORMAL(50),
        BACKGROUND(30),
        LOW(10);

        private final int value;

        Priority(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * A job starts VIRGIN, waits PENDING or READY in a queue, runs, and ends FINISHED; CANCELLING
     * is the state between a cancel request and the end of a running job.
     */
    enum Status {
        VIRGIN,
        PENDING,
        READY,
        RUNNING,
        CANCELLING,
        FINISHED
    }

    /**
     * Outcome of a job: SUCCESS, CANCEL or FAIL, and for FAIL an optional error.
     */
    class FinishResult {
        public enum Result {
            SUCCESS,
            CANCEL,
            FAIL
        }

        /**
         * Shared instances; setError rejects them, so they never carry an error.
         */
        public static final FinishResult SUCCESS = new FinishResult(Result.SUCCESS);
        public static final FinishResult CANCELED = new FinishResult(Result.CANCEL);

        private final Result result;
        private Throwable error;

        private FinishResult(Result result) {
            this.result = result;
        }

        /**
         * Each failure is a new instance, so an error set on one job never shows on another.
         */
        public static FinishResult failure() {
            return new FinishResult(Result.FAIL);
        }

        /**
         * A new failure result, to which the caller then gives its error.
         */
        public static FinishResult create() {
            return failure();
        }

        public Result getResult() {
            return result;
        }

        /**
         * Throws IllegalStateException unless this result is a FAIL.
         */
        public void setError(Throwable error) {
            if (result != Result.FAIL) {
                throw new IllegalStateException("Exception appears only when result is failure");
            }
            this.error = error;
        }

        public Throwable getError() {
            return error;
        }

        public Throwable getException() {
            return error;
        }

        public Throwable getThrowable() {
            return error;
        }

        public boolean isSuccess() {
            return Result.SUCCESS == result;
        }

        public boolean isSuccessful() {
            return isSuccess();
        }

        /**
         * For example "FAIL >>> [IOException] timeout"; without an error it is just the result.
         */
        public String getDescription() {
            final StringBuilder sb = new StringBuilder(String.valueOf(result));
            if (error != null) {
                sb.append(" >>> [").append(error.getClass().getSimpleName()).append("] ")
                        .append(error.getMessage());
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " [" + getDescription() + "]";
        }
    }

    void addObserver(JobObserver observer);

    void removeObserver(JobObserver observer);

    void setPriority(Priority priority);

    Priority getPriority();

    Status getStatus();

    void setStatus(Status status);

    /**
     * Whether the job may run now; a queue leaves a job that cannot run waiting.
     */
    boolean canRun();

    void cancel();

    /**
     * Stops the job on the user's request, as cancel does.
     */
    void stop();

    /**
     * Ends the job with the given result and tells the observers, unless it has finished already.
     */
    void finish(FinishResult result);

    /**
     * Null until the job has finished.
     */
    FinishResult getFinishResult();
}
