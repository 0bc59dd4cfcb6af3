package com.eldaren.email.worker;

import static org.junit.Assert.assertEquals;

import com.eldaren.email.sync.BaseJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A worker queue holds each task once: a pending task enqueued again once it can run moves to
 * the ready queue and is taken, so run, once.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
    @Test
    public void aPendingTaskEnqueuedOnceItCanRunIsTakenOnce() throws Exception {
        final boolean[] runnable = {false};
        BaseJob job = new BaseJob() {
            @Override
            protected boolean isRunnable() {
                return runnable[0];
            }

            @Override
            protected boolean doWork() {
                return true;
            }
        };
        TaskManager queue = new TaskManager();
        queue.enqueue(job);
        runnable[0] = true;
        queue.enqueue(job);
        queue.promoteReady();
        assertEquals(job, queue.take());
        assertEquals(0, queue.size());
    }
}
