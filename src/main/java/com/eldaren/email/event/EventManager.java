/*
 * Process-wide event bus. postEvent queues events, and one background thread, started together
 * with the lazily made singleton, takes them in order and hands each to the listeners registered
 * for its type. listenersByType is read and changed only under listenerLock, so add and remove
 * calls wait while a delivery is running. An event whose type has no listeners is taken and
 * dropped.
 */
package com.eldaren.email.event;

import com.eldaren.email.event.Event.EventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class EventManager{
   private static EventManager instance;
   private static final String TAG = EventManager.class.getSimpleName();

   private Thread thread;
   private BlockingDeque<Event> eventQueue = new LinkedBlockingDeque<Event>();
   /**
    * Maps each type to its listeners in registration order; a listener appears once for each type
    * it filters on.
    */
   private Map<EventType, List<EventListener>> listenersByType = new HashMap<EventType, List<EventListener>>();

   private final Object listenerLock = new Object();

   /**
    * Synchronized so that only one instance and one dispatch thread are ever created.
    */
   public static synchronized EventManager getInstance(){
      if(instance == null){
         instance = new EventManager();
         instance.startDispatchThread();
      }
      return instance;
   }

   public void addListener(final EventListener l) {
      if(l == null){
         return;
      }
      synchronized (listenerLock) {
         // Registers under the types the filter lists at this moment; types added to the filter
         // later are not picked up.
         for (EventType type : l.getFilter().getTypes()) {
            List<EventListener> listeners = listenersByType.get(type);
            if (listeners == null) {
               listeners = new ArrayList<EventListener>();
               listenersByType.put(type, listeners);
               listeners.add(l);
            } else {
               if (!listeners.contains(l)) {
                  listeners.add(l);
               }
            }
         }
      }
   }
   
   public void removeListener(final EventListener l) {
      if(l == null){
         return;
      }
      synchronized (listenerLock) {
         // Removal reaches only the lists for the types the filter reports now.
         for (EventType type : l.getFilter().getTypes()) {
            List<EventListener> listeners = listenersByType.get(type);
            if (listeners != null) {
               listeners.remove(l);
            }
         }
      }
   }
   
   /**
    * The deque is unbounded, so put does not wait for space; if the call is interrupted, every
    * pending event is discarded.
    */
   public void postEvent(Event event){
      if(event == null){
         return;
      }
      try {
         eventQueue.put(event);
      } catch (InterruptedException e) {
         eventQueue.clear();
      }
   }

   private void startDispatchThread() {
      thread = new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               while (!thread.isInterrupted()) {
                  Event e = eventQueue.take();
                  synchronized (listenerLock) {
                     List<EventListener> listeners =
                           listenersByType.get(e.getType());
                     if (listeners == null)
                        continue;
                     for (EventListener listener : listeners) {
                        try {
                           listener.onEvent(e);
                        } catch (RuntimeException ex) {
                           // A failing listener must not stop delivery to the others.
                           ex.printStackTrace();
                        }
                     }
                  }
               }
            } catch (InterruptedException e) {
                  // Interruption ends the loop and drops the events still queued.
                  eventQueue.clear();
            }
         }
      }, "eldaren-EventManager-thread");
      thread.start();
   }
}
