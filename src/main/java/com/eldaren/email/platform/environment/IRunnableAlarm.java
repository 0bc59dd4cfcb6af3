package com.eldaren.email.platform.environment;

/**
 * The task scheduler on platform.
 */
public interface IRunnableAlarm {
	/**
	 * Returns a handle whose cancel() stops the task. Configurations passes its delay in as
	 * responseTime.
	 */
	IScheduledRunnable schedule(Runnable runnable, long responseTime);

	IScheduledRunnable scheduleRepeating(Runnable runnable, long initialDelay, long period);

	/**
	 * Scheduled task.
	 */
	interface IScheduledRunnable {
		/**
		 * Cancel the task.
		 */
		void cancel();
	}
}
