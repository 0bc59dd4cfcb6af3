/*
 * Process-wide event bus. postEvent queues events on a deque, and one background thread, started
 * when the singleton is first created, takes them in FIFO order. Each event goes to every
 * registered receiver whose filter matches. Receivers run on that thread, in registration order,
 * while the receiver lock is held.
 */
package com.eldaren.email.model.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class EventManager {
    private static EventManager instance;
    private static final String TAG = EventManager.class.getSimpleName();

    /**
     * Synchronized, so concurrent first calls create one instance and start one thread.
     */
    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
            instance.startThread();
        }
        return instance;
    }

    BlockingDeque<Event> eventQueue = new LinkedBlockingDeque<Event>();
    List<EventReceiver> receivers = new ArrayList<EventReceiver>();
    Thread thread;
    final Object lock = new Object();

    public void registerReceiver(EventReceiver receiver) {
        if (receiver == null) {
            return;
        }
        synchronized (lock) {
            // Duplicates by equals are ignored, so a receiver registered twice still gets each
            // event once.
            if (!receivers.contains(receiver)) {
                receivers.add(receiver);
            }
        }
    }

    public void postEvent(Event event) {
        if (event == null) {
            return;
        }
        try {
            // The deque is created without a capacity limit, so put does not normally wait. If the
            // posting thread is interrupted, every queued event is discarded, not just this one.
            eventQueue.put(event);
        } catch (InterruptedException e) {
            eventQueue.clear();
        }
    }

    private void startThread() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!thread.isInterrupted()) {
                        Event event = eventQueue.take();
                        // Holding the lock during delivery makes registerReceiver calls from other
                        // threads wait until the current event has reached every receiver.
                        synchronized (lock) {
                            for (EventReceiver receiver : receivers) {
                                try {
                                    if (receiver.getFilter().matches(event)) {
                                        receiver.onEvent(event);
                                    }
                                } catch (RuntimeException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    eventQueue.clear();
                }
            }
        }, "mailapp-EventManager-thread");
        thread.start();
    }
}
