/*
 * Holds the tasks waiting for workers. enqueue files a task as ready or pending, and workers block
 * in take() for the highest-priority ready task. promoteReady and markReady move tasks between the
 * two collections after their priority or executability changes. clear and cancelAll cancel what
 * is held. The ready queue is a PriorityTaskQueue in DESCENT order, with an initial capacity of
 * 100.
 */
package com.eldaren.email.worker;

import com.eldaren.email.task.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Tasks whose canExecute() is true sit in readyTasks, sorted by PriorityTaskQueue. The rest wait
 * in pendingTasks, and each state is set to READY or PENDING to match.
 */
class TaskManager{
    private final Set<Task> pendingTasks = new HashSet<Task>();
    private final PriorityBlockingQueue<Task> readyTasks;
    /**
     * The write lock covers moves between the two collections, and the read lock covers snapshots,
     * peeks and counts. take() does not lock, relying on the queue's own locking, so a worker
     * blocked there does not stop enqueue from taking the write lock.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    public TaskManager(){
        readyTasks = new PriorityTaskQueue(PriorityTaskQueue.Order.DESCENT, 100);
    }

    public void enqueue(Task task) {
        try {
            lock.writeLock().lock();
            if(task.canExecute()) {
                // A task already in the ready queue is left as it is, with no state change and no
                // re-sort.
                if (!readyTasks.contains(task)) {
                    task.setState(Task.TaskState.READY);
                    readyTasks.add(task);
                    pendingTasks.remove(task);
                }
            }else{
                // A pending task already present keeps its PENDING state, and a task not yet
                // tracked is added.
                if(!pendingTasks.contains(task)){
                    task.setState(Task.TaskState.PENDING);
                    pendingTasks.add(task);
                }
            }
        }finally {
            lock.writeLock().unlock();
        }
    }

    public Task take() throws InterruptedException{
        // Once taken, a task is no longer tracked here, so remove() for it returns false.
        return readyTasks.take();
    }

    public boolean remove(Task task){
        try {
            lock.writeLock().lock();
            // Pending is only checked when the task was not in the ready queue.
            return readyTasks.remove(task) || pendingTasks.remove(task);
        }finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The heap does not reorder when a task's priority changes, so every ready task is drained and
     * re-added. Drained tasks no longer canExecute() go to pending, and pending ones now
     * canExecute() join ready.
     */
    public void promoteReady() {
        try {
            lock.writeLock().lock();
            List<Task> tempTasks = new ArrayList<Task>(readyTasks.size());
            while (true) {
                // poll drains the heap completely, so every ready task is re-inserted under the
                // current priorities.
                Task e = readyTasks.poll();
                if (e == null)
                    break;
                tempTasks.add(e);
            }

            for(Iterator<Task> iterator = tempTasks.iterator(); iterator.hasNext();) {
                Task t = iterator.next();
                if(t.canExecute()) {
                    iterator.remove();
                    t.setState(Task.TaskState.READY);
                    readyTasks.add(t);
                }
            }

            for(Iterator<Task> iterator = pendingTasks.iterator(); iterator.hasNext();) {
                Task t = iterator.next();
                if(t.canExecute()) {
                    iterator.remove();
                    t.setState(Task.TaskState.READY);
                    readyTasks.add(t);
                }
            }

            // Whatever remains in tempTasks failed canExecute() and becomes pending.
            pendingTasks.addAll(tempTasks);
            for(Task task : tempTasks){
                task.setState(Task.TaskState.PENDING);
            }
        }finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * A pending task moves to ready only if it can now execute. A ready task is removed and
     * re-added so the heap places it by its current priority. A task in neither collection, such
     * as one already taken, is ignored.
     */
    public void markReady(Task task){
        try {
            lock.writeLock().lock();
            if(pendingTasks.contains(task)){
                if(task.canExecute()) {
                    task.setState(Task.TaskState.READY);
                    readyTasks.add(task);
                    pendingTasks.remove(task);
                }
            }else if(readyTasks.contains(task)){
                task.setState(Task.TaskState.READY);
                readyTasks.remove(task);
                readyTasks.add(task);
            }
        }finally {
            lock.writeLock().unlock();
        }
    }

    public void clear(){
        // cancel() runs before the write lock is taken, and the collections are then emptied
        // whatever the cancelled tasks did.
        cancelAll();
        try {
            lock.writeLock().lock();
            pendingTasks.clear();
            readyTasks.clear();
        }finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Iterates copies taken under the read lock, so cancel() runs without the lock and changes to
     * the collections do not disturb the loop.
     */
    public void cancelAll(){
        for(Task task : snapshot(pendingTasks)){
            // Null entries in a snapshot are skipped.
            if(task != null){
                task.cancel();
            }
        }
        for(Task task : snapshot(readyTasks)){
            if(task != null){
                task.cancel();
            }
        }
    }

    private Task[] snapshot(Collection<Task> collection){
        try{
            lock.readLock().lock();
            // The copy is made under the read lock, so it cannot overlap a write-locked move
            // between collections.
            return collection.toArray(new Task[collection.size()]);
        }finally {
            lock.readLock().unlock();
        }
    }
    int readySize(){
        // No lock: PriorityBlockingQueue.size() is thread-safe by itself, though the value may be
        // stale.
        return readyTasks.size();
    }

    public boolean hasReady(){
        try{
            lock.readLock().lock();
            return !readyTasks.isEmpty();
        }finally {
            lock.readLock().unlock();
        }
    }

    public Task peekReady(){
        try{
            lock.readLock().lock();
            return readyTasks.peek();
        }finally {
            lock.readLock().unlock();
        }
    }

    int size(){
        int size = 0;
        try{
            lock.readLock().lock();
            // Both counts are read under one read lock, so a task being moved is not counted twice
            // or missed.
            size += readyTasks.size();
            size += pendingTasks.size();
            return size;
        }finally {
            lock.readLock().unlock();
        }
    }
}
