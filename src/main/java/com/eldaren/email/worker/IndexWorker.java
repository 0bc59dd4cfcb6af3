/*
 * Runs one low-priority background thread that applies message and folder index operations through
 * IndexProxy. The static add, update, delete and deleteFolder calls only queue work in a shared
 * IndexQueue. That queue keeps at most one queued task per message by pairing a FIFO list with a
 * map from message to task, both guarded by one lock. The thread blocks in take() and carries out
 * tasks in list order. A task that throws is logged and the loop moves on to the next one.
 */
package com.eldaren.email.worker;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.index.IndexProxy;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MessageItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IndexWorker extends Thread{
    private static IndexWorker instance = new IndexWorker();
    private static final IndexQueue queue = new IndexQueue();
    static{
        instance.start();
    }
    /**
     * Ignored if any task for this message is already queued, including a Delete.
     */
    public static void add(MessageItem msg){
        queue.addItem(msg);
    }

    /**
     * Ignored if any task for this message is already queued, so a queued Add is not replaced and
     * a queued Delete is kept.
     */
    public static void update(MessageItem msg){
        queue.updateItem(msg);
    }

    /**
     * If an Add or Update is still queued, that task is dropped and nothing is queued. A Delete is
     * queued only when nothing was queued, and a second delete is a no-op.
     */
    public static void delete(MessageItem msg){
        queue.removeItem(msg);
    }

    /**
     * Drops queued tasks for messages of this folder and puts the folder deletion at the head of
     * the queue.
     */
    public static void deleteFolder(Folder folder){
        queue.removeFolder(folder);
    }

    enum IndexOp{
        Add,
        Update,
        Delete
    };

    /**
     * Exactly one of item and folder is set, depending on the constructor used; run() checks item
     * first.
     */
    private static class IndexTask{
        MessageItem item;
        IndexOp op;
        Folder folder;
        IndexTask(MessageItem item, IndexOp op){
            this.item = item;
            this.op = op;
        }

        IndexTask(Folder folder, IndexOp op){
            this.folder = folder;
            this.op = op;
        }
    };

    private IndexWorker(){
        // Minimum priority so indexing yields CPU to other threads.
        setPriority(Thread.MIN_PRIORITY);
        setName("IndexThread");
    }

    @Override
    public  void run(){
        while(true){
            try {
                // Blocks until a task is queued; the map entry for its message is gone by the time
                // it returns.
                IndexTask task = queue.take();
                if(task.item != null) {
                    switch (task.op){
                        case Add:{
                            IndexProxy.getInstance().addMessage(task.item);
                            // The Integer.MIN_VALUE flag is set only after IndexProxy returns,
                            // since an exception jumps to the catch and skips it. Delete sets no
                            // flag.
                            task.item.addFlag(Integer.MIN_VALUE);
                            break;
                        }
                        case Update:{
                            IndexProxy.getInstance().updateMessage(task.item);
                            task.item.addFlag(Integer.MIN_VALUE);
                            break;
                        }
                        case Delete:{
                            IndexProxy.getInstance().deleteMessage(task.item);
                            break;
                        }
                    }
                }else if(task.folder != null){
                    // Folder tasks are only ever created with Delete, and other ops on a folder
                    // task would be ignored.
                    if(task.op == IndexOp.Delete){
                        IndexProxy.getInstance().deleteAccount(task.folder);
                    }
                }
            }catch (Throwable exception){
                Logger2.warn("IndexThread", "Index thread got exception : %s", exception.getMessage());
                //do nothing here, just continue executing next task;
            }
        }
    }

    private static class IndexQueue{

        /**
         * Holds exactly the message tasks that are in the list, so every add or remove must update
         * both while the lock is held.
         */
        private Map<MessageItem, IndexTask> itemTasks = new HashMap<MessageItem, IndexTask>();

        private LinkedList<IndexTask> tasks = new LinkedList<IndexTask>();

        private final Lock lock = new ReentrantLock();
        /**
         * Signalled whenever a task is added; take() waits on it while the list is empty.
         */
        private Condition notEmpty = lock.newCondition();

        IndexQueue(){
        }

        public void addItem(MessageItem item){
            lock.lock();
            try{
                IndexTask indexTask = itemTasks.get(item);
                if(indexTask == null){
                    IndexTask task = new IndexTask(item, IndexOp.Add);
                    itemTasks.put(item, task);
                    tasks.add(task);
                    notEmpty.signalAll();
                }
            }finally {
                lock.unlock();
            }
        }

        public void removeItem(MessageItem item){
            lock.lock();
            try{
                IndexTask task = itemTasks.get(item);
                if(task == null){
                    IndexTask taskToInsert = new IndexTask(item, IndexOp.Delete);
                    itemTasks.put(item, taskToInsert);
                    tasks.add(taskToInsert);
                    notEmpty.signalAll();
                }else if(task.op != IndexOp.Delete){
                    itemTasks.remove(item);
                    // IndexTask does not override equals, so this is a linear scan that removes
                    // this exact task object.
                    tasks.remove(task);
                }
            }finally {
                lock.unlock();
            }
        }

        public void updateItem(MessageItem item){
            lock.lock();
            try{
                IndexTask indexTask = itemTasks.get(item);
                if(indexTask == null){
                    IndexTask task = new IndexTask(item, IndexOp.Update);
                    itemTasks.put(item, task);
                    tasks.add(task);
                    notEmpty.signalAll();
                }
            }finally {
                lock.unlock();
            }
        }

        public void removeFolder(Folder folder){
            lock.lock();
            try{
                // Removing through the iterator lets entries be dropped mid-loop without a
                // ConcurrentModificationException.
                Iterator<MessageItem> iterator = itemTasks.keySet().iterator();
                while (iterator.hasNext()){
                    MessageItem item = iterator.next();
                    // Folders are compared by reference, so an equal but distinct Folder object
                    // does not match.
                    if(item.getFolder() == folder){
                        tasks.remove(itemTasks.get(item));
                        iterator.remove();
                    }
                }

                IndexTask task = new IndexTask(folder, IndexOp.Delete);
                // addFirst makes the folder deletion run before any remaining queued message task.
                tasks.addFirst(task);
                notEmpty.signalAll();
            }finally {
                lock.unlock();
            }
        }

        public IndexTask take() throws InterruptedException{
            lock.lock();
            try{
                // A loop rather than an if, so a spurious wakeup or a task taken by another caller
                // leads to waiting again.
                while (tasks.peek() == null) {
                    notEmpty.await();
                }
                IndexTask task = tasks.removeFirst();
                if(task != null){
                    // Clearing the map entry lets a later add, update or delete for the same
                    // message queue a fresh task.
                    itemTasks.remove(task.item);
                }
                return task;
            }finally {
                lock.unlock();
            }
        }
    }
}
