/*
 * Keeps the email items for a list, sorted newest first, and feeds them to the delegate for
 * display. Bulk loads run in two phases. First takeItems merges the first 20 entities, or all of
 * them, at once and shows them. Then a LoadTask merges the rest: replaceItems uses the primary
 * task and appendItems the secondary one. activeTaskId records the task started last, the only one
 * whose cancellation is reported. Single entities go through applyEntity. Item changes request
 * redraws through the UpdateHandler.
 */
package com.eldaren.email.ui.list.adapter;

import com.eldaren.email.model.EntityBase;
import com.eldaren.email.model.EntityCollection;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.ui.list.item.EmailItem;
import com.eldaren.email.ui.list.item.EmailItem$SendStatus;
import com.eldaren.email.ui.list.item.EmailItemHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class EmailUpdateBuffer {

    final EntityCollection entities;
    EmailUpdateBuffer$BufferDelegate delegate;
    EmailUpdateBuffer$LoadTask primaryLoadTask;
    EmailUpdateBuffer$LoadTask secondaryLoadTask;
    EmailUpdateBuffer$UpdateHandler updateHandler;
    final AtomicInteger taskCounter;
    /**
     * Holds -1 until the first task starts; each task compares its own id with it before reporting
     * a cancellation.
     */
    volatile int activeTaskId;

    public EmailUpdateBuffer(EmailUpdateBuffer$BufferDelegate delegate) {
        this.entities = new EntityCollection(new EmailUpdateBuffer$MailComparator(this));
        this.updateHandler = new EmailUpdateBuffer$UpdateHandler(this);
        this.taskCounter = new AtomicInteger(1);
        this.activeTaskId = -1;
        this.delegate = delegate;
    }

    public synchronized void deselectAll() {
        Iterator iterator = this.entities.getItems().iterator();

        while(iterator.hasNext()) {
            EmailItem item = (EmailItem)iterator.next();
            item.setSelected(false);
        }

        this.notifyUpdate();
    }

    public void replaceItems(Collection items, boolean all) {
        // Tasks are cancelled before the clear, so a running task breaks out at its next
        // cancellation check instead of filling the emptied collection.
        this.cancelLoadTasks();
        this.entities.clear();
        // Example: with 50 entities and all false, the first 20 that merge are added and shown now
        // and the other 30 go to the task. With all true, only entities whose merge returned null
        // are left for the task.
        items = this.takeItems(items, all?items.size():20);
        if(items.size() > 0) {
            this.primaryLoadTask = new EmailUpdateBuffer$LoadTask(this);
            this.activeTaskId = this.primaryLoadTask.getTaskId();
            this.primaryLoadTask.execute(new Collection[]{items});
        }

    }

    public void appendItems(Collection entities, boolean all) {
        // Only the secondary task is replaced; a primary load that is still running keeps adding
        // to the same collection.
        if(this.secondaryLoadTask != null) {
            this.secondaryLoadTask.cancel(true);
            this.secondaryLoadTask = null;
        }
        Collection left = this.takeItems(entities, all?entities.size():20);
        if(left.size() > 0) {
            this.secondaryLoadTask = new EmailUpdateBuffer$LoadTask(this);
            this.activeTaskId = this.secondaryLoadTask.getTaskId();
            this.secondaryLoadTask.execute(new Collection[]{left});
        }

    }

    private void cancelLoadTasks() {
        if(this.primaryLoadTask != null) {
            this.primaryLoadTask.cancel(true);
            this.primaryLoadTask = null;
        }

        if(this.secondaryLoadTask != null) {
            this.secondaryLoadTask.cancel(true);
            this.secondaryLoadTask = null;
        }

    }

    // Moves the first items synchronously into the buffer and returns the entities still to be loaded.
    private Collection takeItems(Collection entities, int count) {
        // Taken entities are removed from the caller's collection through its iterator, so that
        // collection must support removal. Entities whose merge returns null stay in it and do not
        // count toward count.
        if(entities.size() > 0 && count > 0) {
            Iterator iterator = entities.iterator();
            int taken = 0;

            while(iterator.hasNext()) {
                EntityBase entity = (EntityBase)iterator.next();
                EmailItem item = this.delegate.mergeItem((EmailItem)null, entity);
                if(item != null) {
                    this.entities.add(item);
                    iterator.remove();
                    if(++taken == count) {
                        break;
                    }
                }
            }
        }

        // This runs even when nothing was taken, so replacing the items with an empty collection
        // still shows the now empty list.
        this.delegate.displayItems(this.delegate.prepareItems(this.entities.getItems()));
        return entities;
    }

    public void upsertItem(EntityBase entity) {
        this.applyEntity(entity, false);
    }

    public void updateExistingItem(EntityBase entity) {
        this.applyEntity(entity, true);
    }

    public void removeItem(EntityBase entity) {
        this.entities.removeById(entity.getId());
        this.notifyUpdate();
    }

    private void applyEntity(EntityBase entity, boolean updateExisting) {
        EmailItem oldItem = (EmailItem)this.entities.findById(entity.getId().longValue());
        // With updateExisting true, an unknown id is ignored; with false, it is inserted.
        if(!updateExisting || oldItem != null) {
            EmailItem newItem = this.delegate.mergeItem(oldItem, entity);
            if(newItem != null) {
                // The same instance means mergeItem changed the item in place, so it is only
                // updated. A new instance replaces the old one by a remove followed by an add.
                if(oldItem == newItem) {
                    this.entities.update(newItem);
                } else {
                    if(oldItem != null) {
                        this.entities.remove(oldItem);
                    }

                    this.entities.add(newItem);
                }

                // Entity changes use the 200 ms delayed path, so a burst of changes produces one
                // redraw.
                this.updateHandler.scheduleDelayed(200L);
            }
        }
    }

    public void selectItems(Collection items) {
        Iterator iterator = items.iterator();

        while(iterator.hasNext()) {
            EmailItem item = (EmailItem)iterator.next();
            // Sets the marked flag, not the selected flag that deselectAll, selectByIds and
            // deleteSelected use.
            item.setMarked(true);
        }

        this.notifyUpdate();
    }

    public void unselectAll() {
        Iterator iterator = this.entities.getItems().iterator();

        while(iterator.hasNext()) {
            EmailItem item = (EmailItem)iterator.next();
            item.setMarked(false);
        }

        this.notifyUpdate();
    }

    public void deleteSelected() {
        ArrayList selected = new ArrayList();
        Iterator iterator = this.entities.getItems().iterator();

        while(iterator.hasNext()) {
            EmailItem e = (EmailItem)iterator.next();
            if(e.isSelected()) {
                selected.add(e);
            }
        }

        try {
            // EntityNotFoundException is swallowed, and no redraw is requested here.
            EmailItemHelper.deleteItems(selected);
        } catch (EntityNotFoundException ignored) {
        }
    }

    public void selectByIds(long[] ids) {
        Iterator iterator = this.entities.getItems().iterator();

        while(iterator.hasNext()) {
            EmailItem item = (EmailItem)iterator.next();
            // Every item is checked against every id, so the cost is items times ids; duplicate
            // ids change nothing.
            for(long id : ids) {
                if(id == item.getId().longValue()) {
                    item.setSelected(true);
                }
            }
        }

        this.notifyUpdate();
    }

    public void setSendStatus(long id, EmailItem$SendStatus status) {
        EmailItem item = (EmailItem)this.entities.findById(id);
        // An unknown id is ignored and no redraw is requested.
        if(item != null) {
            item.setSendStatus(status);
            this.notifyUpdate();
        }

    }

    public void notifyUpdate() {
        // Posts at once when the handler is ready, otherwise after 500 ms.
        this.updateHandler.requestUpdate();
    }
}
