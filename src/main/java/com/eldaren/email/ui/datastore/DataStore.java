/*
 * Base class for the message lists that screens bind to on the UI thread. It holds a sorted
 * EntityCollection of items, a filter, and weakly referenced observers that are told about each
 * insertion, removal or move. Subclasses fill the collection through initItems() from their
 * load(). Other threads may push changes through addItem(s) and deleteItem(s), which run the
 * change on the UI thread and block until it is done; batches above MAX_BATCH_COUNT are applied in
 * bulk and reported as one global change. When the last observer unbinds, a delayed task calls
 * onRelease() and then clears the items and filter, unless an observer has bound again or
 * initItems() has run in the meantime.
 */
package com.eldaren.email.ui.datastore;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.ui.list.info.SortType;
import com.eldaren.email.ui.textbinding.EntityUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class DataStore{
   /**
    * Every callback arrives on the UI thread, since each notify method checks for it.
    */
   public interface DataObserver{
      void onItemMoved(int itemPosition, int nextPosition);

      void onItemAdded(int position);

      void onItemDeleted(int position);

      void onBound();

      void onGlobalChanged();
   }

   public interface Callback{
      void onSuccess();

      void onFailure();
   }

   /**
    * Weak references let a screen that is never unbound still be collected; cleared entries are
    * skipped when notifying and pruned in unbind().
    */
   List<WeakReference<DataObserver>> observers = new ArrayList<>();
   /**
    * Package-visible so subclasses can set it before loading; when it is null, addItem() accepts
    * every item, and releaseTask resets it to null.
    */
   ItemFilter filter;

   /**
    * Set by initItems() and cleared by clearItems(). Item accessors throw while it is false.
    */
   private boolean initialized = false;
   /**
    * Null until the first initItems(); clearItems() empties it but keeps the instance.
    */
   private EntityCollection<MessageDetails> items;

   public boolean isInitialized() {
      checkUiThread();
      return initialized;
   }

   public void bind(DataObserver observer){
      checkUiThread();

      // Compares live referents with equals(), so binding the same observer twice adds one entry,
      // yet onBound() still fires on each call.
      boolean contains = false;
      for(WeakReference<DataObserver> reference : observers){
         if(reference.get() != null && reference.get().equals(observer)){
            contains = true;
            break;
         }
      }
      if(!contains){
         observers.add(new WeakReference<>(observer));
      }

      if(Logger2.L){
         Logger2.debug(TAG, "bind() %d >>> %s", observers.size(), observer);
      }

      observer.onBound();
   }

   public void unbind(DataObserver observer){
      checkUiThread();
      Iterator<WeakReference<DataObserver>> itr = observers.iterator();
      while(itr.hasNext()){
         WeakReference<DataObserver> r = itr.next();
         // Also prunes references whose observers were already collected.
         if(r.get() == null || r.get().equals(observer)){
            itr.remove();
         }
      }

      if(Logger2.L){
         Logger2.debug(TAG, "unBind() %d >>> %s", observers.size(), observer);
      }

      if(observers.isEmpty()){
         /**
          * just release later in {@link DataStore#RELEASE_RUNNABLE_DELAY}
          * if no more binder
          */
         AndroidPlatform.getInstance().removeCallbacks(releaseTask);
         // Cancelling before posting restarts the 5000 ms delay, so only one release is pending,
         // timed from the latest unbind.
         AndroidPlatform.getInstance().postDelayed(releaseTask, RELEASE_RUNNABLE_DELAY);
      }
   }

   private static final long RELEASE_RUNNABLE_DELAY = 5000;
   private Runnable releaseTask = new Runnable(){
      @Override
      public void run(){
         if(Logger2.L){
            Logger2.debug(TAG, "release after unBind() delay >>> %d.", observers.size());
         }
         // Rechecked when the task runs, so an observer that bound during the delay keeps the
         // store alive.
         if(observers.isEmpty()){
            // onRelease() runs before clearItems() so subclasses can still read the items it is
            // about to clear.
            onRelease();
            clearItems();
            releaseFilter();
         }
      }
   };

   protected abstract void onRelease();

   public EntityCollection<MessageDetails> getItems(){
      checkUiThread();
      checkInitialized();
      return items;
   }

   public MessageDetails getItemAt(int position){
      checkUiThread();
      checkInitialized();
      return items.getItem(position);
   }

   public int getPositionById(Long id){
      checkUiThread();
      checkInitialized();
      // An unknown id gives a null item, which getPosition() maps to -1.
      return getPosition(items.getItemById(id));
   }

   public int getPosition(MessageDetails item){
      checkUiThread();
      checkInitialized();
      return (item == null) ? -1 : items.indexOf(item);
   }

   public MessageDetails getPreviousItem(int position){
      checkUiThread();
      checkInitialized();
      return items.getItem(position - 1);
   }

   public MessageDetails getNextItem(int position){
      checkUiThread();
      checkInitialized();
      return items.getItem(position + 1);
   }

   Collection<MessageDetails> getAllItems(){
      checkUiThread();
      checkInitialized();
      return items.getItems();
   }

   public abstract DataStoreSnapshot createFactory();

   public abstract void load(Callback callback);

   /**
    * addLater chooses between creating an empty collection and then adding every item, or handing
    * the items to the constructor; a null sortType falls back to date order.
    */
   protected void initItems(Collection<MessageDetails> added, SortType sortType, boolean addLater) {
      if(addLater) {
         items = new EntityCollection<>(sortType == null ? SortType.DATE : sortType);
         items.addAll(added);
      } else {
         items = new EntityCollection<> (added, sortType == null ? SortType.DATE : sortType);
      }

      if(Logger2.L){
         Logger2.debug(TAG, "initItems() >>> %d", items.size());
      }

      // Cancelling releaseTask here stops a release scheduled by an earlier unbind from clearing
      // freshly loaded items.
      initialized = true;
      AndroidPlatform.getInstance().removeCallbacks(releaseTask);
   }

   void clearItems(){
      checkUiThread();
      if(items != null){
         if(Logger2.L){
            Logger2.debug(TAG, "clearItems() >>> %d", items.size());
         }
         items.clear();
      }
      // items stays non-null but empty, so checkInitialized() relies on this flag to keep
      // throwing.
      initialized = false;
   }

   void releaseFilter(){
      checkUiThread();
      filter = null;
   }

   public void addItems(final Collection<? extends MessageDetails>collection){
      // A null or empty input returns before the initialization check, so it never throws.
      if(collection == null || collection.size() == 0){
         return;
      }

      // Checked on the calling thread so that any caller fails fast; the runnable checks again
      // because the store may have been released before it runs.
      checkInitialized();
      awaitRunOnUIThread(new Runnable(){
         public void run(){
            if(isInitialized()){
               // Above MAX_BATCH_COUNT, the filter and the conversation check run here, and
               // rejected items are removed from the caller's own collection. For example, 15
               // items with 3 rejected leave 12, which are added in bulk; 12 items with 4 rejected
               // leave 8, which are added one at a time but without per-item notices. Either way,
               // observers get one global change.
               if(collection.size() > MAX_BATCH_COUNT){
                  for(Iterator<? extends MessageDetails> itr = collection.iterator(); itr.hasNext(); ){
                     final MessageDetails item = itr.next();
                     if(filter != null && !filter.accept(item)){
                        itr.remove();
                     }else if(EntityUtils.getConversation(item) == null){
                        itr.remove();
                     }
                  }
                  if(collection.size() == 0){
                     return;
                  }

                  if(collection.size() > MAX_BATCH_COUNT){
                     items.addAll(collection);
                     if(Logger2.L){
                        Logger2.debug(TAG, "addItems >>> %d",
                           collection.size());
                     }
                  }else{
                     for(final MessageDetails item : collection){
                        final int pos = items.addItem(item);
                        if(pos >= 0){
                           if(Logger2.L){
                              Logger2.debug(TAG, "item added >>> pos: %d>>> %s",
                                 pos, item);
                           }
                        }
                     }
                  }
                  notifyGlobalChanged();
               }else{
                  // Ten or fewer items go through addItem(), which runs inline because this code
                  // is already on the UI thread; it filters each item and sends one onItemAdded
                  // per accepted item.
                  for(final MessageDetails item : collection){
                     addItem(item);
                  }
               }
            }
         }
      });
   }

   public void addItem(final MessageDetails item){
      checkInitialized();
      awaitRunOnUIThread(new Runnable(){
         public void run(){
            // A null filter accepts every item.
            if(isInitialized() && (filter == null || filter.accept(item))){
               if(EntityUtils.getConversation(item) == null){
                  return;
               }

               // A negative position means the collection did not insert the item, so observers
               // are not told.
               int pos = items.addItem(item);
               if(pos >= 0){
                  if(Logger2.L){
                     Logger2.debug(TAG, "item added >>> pos: %d >>> %s", pos,
                        item.getSubject2());
                  }
                  notifyItemAdded(pos);
               }
            }
         }
      });
   }

   public void deleteItems(final Collection<? extends MessageDetails> collection){
      if(collection == null || collection.size() == 0){
         return;
      }

      checkInitialized();
      awaitRunOnUIThread(new Runnable(){
         public void run(){
            if(isInitialized()){
               // More than ten items are removed in bulk with one global change; otherwise each
               // one goes through deleteItem() and gets its own position notice.
               if(collection.size() > MAX_BATCH_COUNT){
                  items.removeAll(collection);
                  if(Logger2.L){
                     Logger2.debug(TAG, "deleteItems >>> %d", collection.size());
                  }
                  notifyGlobalChanged();
               }else{
                  for(final MessageDetails item : collection){
                     deleteItem(item);
                  }
               }
            }
         }
      });
   }

   public void deleteItem(final MessageDetails item){
      checkInitialized();
      awaitRunOnUIThread(new Runnable(){
         public void run(){
            if(isInitialized()){
               // A negative result means the item was not in the list, so nothing is notified.
               int pos = items.removeItem(item);
               if(pos >= 0){
                  if(Logger2.L){
                     Logger2.debug(TAG, "item deleted >>> pos: %d >>> %s", pos,
                        item.getSubject2());
                  }
                  notifyItemDeleted(pos);
               }
            }
         }
      });
   }

   void moveItems(final Collection<? extends MessageDetails> collection){
      if(collection == null || collection.size() == 0){
         return;
      }

      checkInitialized();
      // Posts and returns at once, without waiting as the add and delete paths do.
      AndroidPlatform.getInstance().post(new Runnable(){
         @Override
         public void run(){
            if(collection.size() > MAX_BATCH_COUNT){
               // More than ten moved items are reordered in bulk and reported as one global
               // change.
               items.sort(collection);
               if(Logger2.L){
                  Logger2.debug(TAG, "moveItems >>> %d", collection.size());
               }
               notifyGlobalChanged();
            }else{
               for(final MessageDetails item : collection){
                  moveItem(item);
               }
            }
         }
      });
   }

   void moveItem(final MessageDetails item){
      checkInitialized();
      AndroidPlatform.getInstance().post(new Runnable(){
         @Override
         public void run(){
            // Removing and re-adding lets the sorted collection find the item's new place. For
            // example, an item removed from position 2 and re-added at 0 gives onItemMoved(2, 0).
            // If the item was absent, only onItemAdded fires; if it is not re-added, only
            // onItemDeleted fires.
            int fromPos = items.removeItem(item);
            int toPos = items.addItem(item);
            if(fromPos >= 0 && toPos >= 0){
               if(Logger2.L){
                  Logger2.debug(TAG, "item moved >>> from: %d, to: %d >>> %s",
                     fromPos, toPos, item);
               }
               notifyItemMoved(fromPos, toPos);
            }else if(fromPos >= 0){
               if(Logger2.L){
                  Logger2.debug(TAG, "item deleted >>> pos: %d >>> %s", fromPos, item);
               }
               notifyItemDeleted(fromPos);
            }else if(toPos >= 0){
               if(Logger2.L){
                  Logger2.debug(TAG, "item added >>> pos: %d >>> %s", toPos, item);
               }
               notifyItemAdded(toPos);
            }
         }
      });
   }

   void notifyGlobalChanged(){
      checkUiThread();
      if(Logger2.L){
         Logger2.debug(TAG, "notifyGlobalChanged() >>> %d", observers.size());
      }
      for(WeakReference<DataObserver> reference : observers){
         if(reference.get() != null){
            reference.get().onGlobalChanged();
         }
      }
   }

   private void notifyItemAdded(int position){
      checkUiThread();
      if(Logger2.L){
         Logger2.debug(TAG, "notifyItemAdded() >>> %d", observers.size());
      }
      for(WeakReference<DataObserver> reference : observers){
         if(reference.get() != null){
            reference.get().onItemAdded(position);
         }
      }
   }

   private void notifyItemDeleted(int position){
      checkUiThread();
      if(Logger2.L){
         Logger2.debug(TAG, "notifyItemDeleted() >>> %d", observers.size());
      }
      for(WeakReference<DataObserver> reference : observers){
         if(reference.get() != null){
            reference.get().onItemDeleted(position);
         }
      }
   }

   private void notifyItemMoved(int previousPosition, int nextPosition){
      checkUiThread();
      if(Logger2.L){
         Logger2.debug(TAG, "notifyItemMoved() >>> %d", observers.size());
      }
      for(WeakReference<DataObserver> reference : observers){
         if(reference.get() != null){
            reference.get().onItemMoved(previousPosition, nextPosition);
         }
      }
   }

   /**
    * Runs the task inline on the UI thread; from any other thread it posts the task and blocks
    * until the task has run.
    */
   private void awaitRunOnUIThread(final Runnable runnable){
      try{
         if(AndroidPlatform.getInstance().isUiThread()){
            runnable.run();
         }else{
            final ReentrantLock lock = new ReentrantLock();
            final Condition condition = lock.newCondition();
            // The done flag, checked under the lock, covers a task that finishes before this
            // thread starts waiting, and the loop absorbs spurious wakeups.
            final AtomicBoolean done = new AtomicBoolean(false);
            AndroidPlatform.getInstance().runOnUiThread(new ExecutableTask(){
               @Override
               protected void execute(){
                  runnable.run();

                  lock.lock();
                  try{
                     done.set(true);
                     // Signals under the same lock the waiter holds, so the wakeup cannot slip in
                     // between its flag check and await().
                     condition.signalAll();
                  }finally{
                     lock.unlock();
                  }
               }
            });
            lock.lock();
            try{
               while(!done.get()){
                  condition.await();
               }
            }finally{
               lock.unlock();
            }
         }
      }catch(InterruptedException e){
         Logger2.logException(Logger2.LogCategory.ENTITY, e, "awaitRunOnUIThread await exception.");
         // Restores the interrupt status; the caller returns without waiting, so the posted task
         // may still run afterwards.
         Thread.currentThread().interrupt();
      }
   }

   void checkUiThread(){
      // Called at the start of accessors, notify methods and release steps so that they fail fast
      // when used off the UI thread.
      if(!AndroidPlatform.getInstance().isUiThread()){
         throw new IllegalStateException("Data store operations should be in UI thread");
      }
   }

   private void checkInitialized(){
      // Both conditions are needed: items is null before the first initItems(), and after
      // clearItems() it stays non-null while initialized is false.
      if(items == null || !initialized){
         String tag = getClass().getSimpleName();
         throw new IllegalStateException(tag + ": Data store operations should be after initialized");
      }
   }

   /**
    * Wrapper that awaitRunOnUIThread() posts to run the task body and then signal the waiting
    * thread.
    */
   private abstract class ExecutableTask implements Runnable{
      public void run(){
         execute();
      }

      protected abstract void execute();
   }

   static final String TAG = "DataStore";
   /**
    * Batches larger than this are applied in bulk with one onGlobalChanged() instead of
    * per-position notifications.
    */
   private static final int MAX_BATCH_COUNT = 10;
}
