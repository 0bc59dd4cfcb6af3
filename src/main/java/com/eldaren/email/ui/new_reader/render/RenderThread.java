/*
 * Runs MessageRenderer2 jobs one at a time on a single background thread, shared by all callers
 * through INSTANCE. Callers acquire before enqueueing and release when done. The thread exists
 * while at least one acquire is unreleased, and enqueue refuses work while it does not.
 */
package com.eldaren.email.ui.new_reader.render;

import com.google.common.base.Preconditions;
import com.eldaren.email.log.Logger2;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

public class RenderThread {

    public static RenderThread INSTANCE = new RenderThread();

    private Thread thread;
    /**
     * A deque lets urgent renderers jump ahead. take blocks the worker while the queue is empty.
     */
    private BlockingDeque<MessageRenderer2> queue;
    /**
     * Counts acquire calls not yet released. Every change to it happens inside a synchronized
     * method.
     */
    private AtomicInteger refCount = new AtomicInteger(0);

    private RenderThread() {
        this.queue = new LinkedBlockingDeque<MessageRenderer2>();
    }

    public synchronized void enqueue(MessageRenderer2 renderer, boolean first) {
        Preconditions.checkNotNull(renderer);
        Preconditions.checkState(this.thread != null, "render thread is not running");

        // With first set, the renderer goes to the head and runs right after the one in progress.
        // Otherwise it waits behind all queued work.
        if (first) {
            queue.addFirst(renderer);
        } else {
            queue.add(renderer);
        }
    }

    // Reference counted: the worker thread starts with the first holder and stops when the last one releases it.
    public synchronized void acquire() {
        refCount.incrementAndGet();

        if (thread == null) {
            this.thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    do {
                        try {
                            MessageRenderer2 renderer = queue.take();
                            // A renderer that throws is logged below and the loop moves on to the
                            // next one. Only an interrupt ends the thread.
                            renderer.render();
                        } catch (InterruptedException e) {
                            synchronized (RenderThread.this) {
                                // The queue is cleared only if no new worker was started after
                                // release. If acquire has already started another thread, the
                                // queued work is left for it.
                                if (thread == null) {
                                    queue.clear();
                                }
                            }
                            return;
                        } catch (Exception e) {
                            Logger2.logTagException("RTM", e, "Render Exception");
                        }
                    } while (true);

                }
            });
            thread.start();
        }
    }

    public synchronized void release() {
        int ref = refCount.decrementAndGet();
        if (ref <= 0) {
            // Extra release calls push the count below zero. It is reset to 0 so a later acquire
            // counts from one again.
            if (ref < 0) {
                refCount.set(0);
                Logger2.logWarn("RTM", "some error happened or call too much end");
            }

            if (thread != null) {
                // Interrupting wakes the worker if it is blocked in take. Clearing the field lets
                // the next acquire start a fresh thread.
                thread.interrupt();
                thread = null;
            }
        }
    }
}
