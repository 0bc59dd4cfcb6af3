/*
 * Merges a batch of entities into list items through the buffer's delegate and adds them to the
 * buffer's shared collection. Each task takes a fresh id from the buffer's counter, and the buffer
 * records the task started last as active. Progress steps schedule throttled redraws. Completion
 * requests a final redraw, reports the finish and clears the buffer's task references.
 */
package com.eldaren.email.ui.list.adapter;

import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.model.EntityBase;
import com.eldaren.email.ui.list.item.EmailItem;
import com.eldaren.email.utils.concurrent.JAsyncTask;

import java.util.Collection;
import java.util.Iterator;

class EmailUpdateBuffer$LoadTask extends JAsyncTask<Collection, Void, Void> {
    final EmailUpdateBuffer buffer;
    final int taskId;

    public int getTaskId() {
        return this.taskId;
    }

    public EmailUpdateBuffer$LoadTask(EmailUpdateBuffer buffer) {
        super(Priority.UI);

        this.buffer = buffer;
        // The shared counter starts at 1, so no task id equals the buffer's initial active id of
        // -1.
        this.taskId = buffer.taskCounter.getAndIncrement();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.buffer.updateHandler.cancelPending();
        this.buffer.delegate.onLoadStarted();
    }

    @Override
    protected void onCancelled() {
        // Only the task started last reports its cancellation, so cancelling a replaced task does
        // not signal the delegate or clear references now held by its successor.
        if(this.buffer.activeTaskId == this.taskId) {
            this.buffer.delegate.onLoadCancelled();
            this.buffer.primaryLoadTask = null;
            this.buffer.secondaryLoadTask = null;
        }

    }

    @Override
    protected Void doInBackground(Collection... entitiesList) {
        Collection entities = entitiesList[0];
        // Progress is published after 10, 100 and 1000 loaded items.
        int threshold = 10;
        int index = 0;
        Iterator iterator = entities.iterator();

        while(iterator.hasNext()) {
            EntityBase entity = (EntityBase)iterator.next();
            EmailItem item = this.buffer.delegate.mergeItem((EmailItem)null, entity);
            // Cancellation is checked after the merge, so an item merged while the task is being
            // cancelled is dropped instead of added.
            if(this.isCancelled()) {
                break;
            }

            if(item != null) {
                this.buffer.entities.add(item);
                // i is the count before this item, so progress fires on the 11th, 101st and 1001st
                // added item. After that the threshold stays at 1000 and i has passed it, so
                // progress is published at most three times.
                int i = index++;
                if(i == threshold) {
                    this.publishProgress(new Void[0]);
                    if(threshold < 500) {
                        threshold *= 10;
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Void... progress) {
        super.onProgressUpdate(progress);
        if(!this.isCancelled()) {
            this.buffer.updateHandler.scheduleDelayed(200L);
        }

    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if(!this.isCancelled()) {
            this.buffer.updateHandler.requestUpdate();
            this.buffer.delegate.onLoadFinished();
            this.buffer.primaryLoadTask = null;
            this.buffer.secondaryLoadTask = null;
        }

    }
}
