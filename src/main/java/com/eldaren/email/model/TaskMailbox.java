/*
 * Holds the tasks of one account folder and tracks what must be sent to the server; the message,
 * folder and count methods from Mailbox all return empty, zero, null or false values. Tasks live
 * in a cache sorted by due date, idsByServerId maps each server id to the local task id, and
 * removedTasks keeps deleted tasks until the server confirms. A normal deletion runs removeTask
 * without force, then getMaxSyncWindow reports it, then hasName destroys it. Changes to a task
 * trigger saveMailbox, which queues this mailbox for sync.
 */
package com.eldaren.email.model;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.meta.IMailboxMeta;
import com.eldaren.email.sync.changes.ChangeSet;
import com.eldaren.email.sync.model.Attachment;
import com.eldaren.email.sync.model.AttachmentHolder;
import com.eldaren.email.sync.model.FolderListenerAdapter;
import com.eldaren.email.sync.model.ItemCache;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Thread;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskMailbox extends Mailbox implements AttachmentHolder {
    /**
     * Sorts by due date ascending: due dates 100 and 200 compare as -1, so the task due at 100
     * comes first; equal dates compare as 0.
     */
    private ItemCache<Attachment> tasks = new ItemCache<Attachment>(new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareAttachments((Attachment)lhs, (Attachment)rhs);
        }

        public int compareAttachments(Attachment lhs, Attachment rhs) {
            // Compares with < and > rather than subtracting, because the long difference of two
            // dates can overflow when narrowed to an int.
            return lhs.getDueDate() > rhs.getDueDate()? 1: lhs.getDueDate() < rhs.getDueDate() ? -1: 0;
        }
    });
    /**
     * Keyed by server id; a plain HashMap, read and written only from synchronized methods.
     */
    private Map<String, Attachment> removedTasks = new HashMap<String, Attachment>();
    /**
     * Concurrent because getTaskByServerId and updateServerId read and write it without holding
     * the mailbox lock.
     */
    private final Map<String, Long> idsByServerId = new ConcurrentHashMap<String, Long>();

    TaskMailbox(IMailboxMeta meta) {
        super(meta);
    }

    @Override
    public List<MailMessage> getMessages() {
        return Collections.emptyList();
    }

    @Override
    public MessageItem getMessage(long id) {
        return null;
    }

    @Override
    public MessageItem getMessageAt(int index) {
        return null;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public int getTotalCount() {
        return 0;
    }

    @Override
    public List<Thread> getFolders() {
        return Collections.emptyList();
    }

    @Override
    public Thread getConversation(long id) {
        return null;
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    /**
     * TaskMailbox is not updatable.
     */
    @Override
    public boolean isUpdatable() {
        return false;
    }

    @Override
    public boolean isSyncCancelled() {
        return false;
    }

    @Override
    public boolean isSpecialMailbox() {
        return true;
    }

    @Override
    public List<MessageItem> getMessagesAfter(long startIndex) {
        return Collections.emptyList();
    }

    @Override
    public int getPendingCount() {
        return 0;
    }

    @Override
    public int getNextSyncWindow() {
        return 9;
    }

    @Override
    public boolean addMessage(MessageItem message) {
        // Reports success but stores nothing, since this mailbox keeps no messages.
        return true;
    }

    @Override
    public synchronized void delete() {
        // Everything runs in one unit of work, committed in finally even if a step throws.
        UnitOfWork.begin();
        try {
            // The mailbox leaves the sync queue first, so no sync starts on it while children and
            // tasks are torn down.
            getSyncQueue().removeMailbox(this);
            for (Mailbox box : getChildren()) {
                box.delete();
            }

            // Task.save removes each task from this mailbox with force and destroys it, so no
            // deletions are left pending.
            for (Attachment task : getAttachments()) {
                ((Task)task).save();
            }

            getAccount().removeMailbox(this);

            destroy();
        } finally {
            UnitOfWork.current().commit();
        }
    }

    @Override
    public boolean fetchBody() {
        return false;
    }

    @Override
    void clear() {
        super.clear();
        tasks.clear();
        idsByServerId.clear();
        removedTasks.clear();
    }

    public synchronized void addTask(Attachment task) {
        // A task whose server id is already mapped is skipped as a duplicate; a task with an empty
        // server id is always added.
        if (TextUtils2.isEmpty(task.getServerId()) || idsByServerId.get(task.getServerId()) == null) {
            UnitOfWork.begin();
            try {
                tasks.add(task);
                ((Task)task).setMailbox(this);

                if (!TextUtils2.isEmpty(task.getServerId())) {
                    idsByServerId.put(task.getServerId(), task.getId2());
                }
                ((Task)task).notifyChanged();
            } finally {
                UnitOfWork.current().commit();
            }
            // Listeners are told only after the unit of work has committed.
            notifyAdded(task);
        }
    }

    /**
     * Uses the same duplicate check as addTask, but it neither links the task to this mailbox nor
     * opens a unit of work.
     */
    synchronized void restoreTask(Attachment task) {
        if (TextUtils2.isEmpty(task.getServerId()) || idsByServerId.get(task.getServerId()) == null) {
            tasks.add(task);
            if(!TextUtils2.isEmpty(task.getServerId())) {
                idsByServerId.put(task.getServerId(), task.getId2());
            }
            notifyAdded(task);
        }
    }

    /**
     * With force, the task and its server id mapping are dropped for good. Without it, the task is
     * kept in removedTasks under its server id, and its mapping stays, so getMaxSyncWindow reports
     * it as deleted; a task that never got a server id has nothing to delete on the server, so it
     * is destroyed at once, as hasName does once the server confirms.
     */
    synchronized void removeTask(Attachment task, boolean force) {
        if (force) {
            if (!TextUtils2.isEmpty(task.getServerId())) {
                idsByServerId.remove(task.getServerId());
            }
            tasks.remove(task);
            notifyRemoved(task);
        } else {
            tasks.remove(task);
            if (TextUtils2.isEmpty(task.getServerId())) {
                ((Task) task).destroy();
            } else {
                removedTasks.put(task.getServerId(), task);
            }
            notifyRemoved(task);
        }
    }

    /**
     * Runs once the server confirms deletion of serverId; it drops both the pending entry and the
     * id mapping, then destroys the task. An empty id is ignored.
     */
    public synchronized void hasName(String serverId) {
        if (!TextUtils2.isEmpty(serverId)) {
            Attachment task = removedTasks.remove(serverId);
            idsByServerId.remove(serverId);
            ((Task)task).destroy();
        }
    }

    @Override
    public List<Attachment> getAttachments() {
        return tasks.getAll();
    }

    @Override
    public void addAttachment(Attachment task) {
        ((Task)task).setDirty(true);
        addTask(task);
        saveMailbox();
    }

    /**
     * Removed tasks become deletions. A dirty task with no server id becomes an addition, and a
     * dirty task with one becomes a change. Once updateServerId gives an added task its id and
     * clears its dirty flag, it is not reported again.
     */
    public synchronized ChangeSet getMaxSyncWindow() {
        ChangeSet cv = new ChangeSet();
        for (Attachment task : removedTasks.values()) {
            cv.addDeleted(((Task)task).toData());
        }

        for (Attachment task : getAttachments()) {
            if (((Task)task).isDirty()) {
                if (TextUtils2.isEmpty(task.getServerId())) {
                    cv.addAdded(((Task) task).toData());
                } else {
                    cv.addChanged(((Task) task).toData());
                }
            }
        }

        return cv;
    }

    public synchronized void commitAll() {
        for (Attachment task : getAttachments()) {
            ((Task)task).save();
        }
    }

    private void notifyAdded(Attachment attachment) {
        // Iterates a copy of the listeners and catches each Throwable, so one failing listener
        // neither stops the others nor breaks the add.
        for (FolderListenerAdapter entry : getListenersCopy()) {
            try {
                entry.onAttachmentAdded(attachment);
            } catch (Throwable e) {
                Logger2.logException(Logger2.LogCategory.ENTITY, e, "Error occurred when notify task add! %s", e.getMessage());
            }
        }
    }

    private void notifyRemoved(Attachment attachment) {
        for (FolderListenerAdapter entry : getListenersCopy()) {
            try {
                entry.onAttachmentRemoved(attachment);
            } catch (Throwable e) {
                Logger2.logException(Logger2.LogCategory.ENTITY, e, "Error occurred when notify task delete! %s", e.getMessage());
            }
        }
    }

    public Attachment getTaskByServerId(String sid) {

        // Two lookups: server id to local id, then local id to cached task. The result is null if
        // either lookup misses.
        Long id = idsByServerId.get(sid);
        Attachment task;
        if (id != null) {
            task = tasks.getById(id);
        } else {
            task = null;
        }

        return task;
    }

    public Attachment getTaskById(long id) {
        return tasks.getById(id);
    }

    public boolean getKeyForServerId(String sourceId) {
        // True when no task is known for sourceId.
        return getTaskByServerId(sourceId) == null;
    }

    void saveMailbox() {
        getSyncQueue().syncMailbox(this, false);
    }

    /**
     * Example: with "a" mapped to 5, moving task 5 from "a" to "b" removes "a" and maps "b" to 5.
     * The old id is removed only if it still points to this task. A server id already in use is
     * logged, then overwritten.
     */
    void updateServerId(String oldId, String serverId, Long id) {
        if (oldId != null) {
            Long oldIntern = idsByServerId.get(oldId);
            if (oldIntern != null && oldIntern.longValue() == id.longValue()) {
                idsByServerId.remove(oldId);
            }
        }

        if (idsByServerId.get(serverId) != null) {
            Logger2.e(Logger2.LogCategory.ENTITY,
                    "got duplicate task for server id : " + serverId);
        }
        idsByServerId.put(serverId, id);
    }
}
