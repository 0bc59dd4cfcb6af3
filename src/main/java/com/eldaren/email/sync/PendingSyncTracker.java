/*
 * Holds off a message's sync until its attachments are downloaded. syncAllMailboxes marks each
 * undownloaded attachment pending and hooks a finish listener into it. A successful finish unhooks
 * that attachment, and when none remain the message's syncer is asked to sync. Any other result
 * unhooks all remaining attachments instead.
 */
package com.eldaren.email.sync;

import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.worker.AccountWorker;

import java.util.HashMap;
import java.util.Map;

public class PendingSyncTracker {
    /**
     * One listener per attachment, guarded by this tracker's lock, which both syncAllMailboxes and
     * the listeners take.
     */
    private final Map<Attachment, TaskListener.EmptyTaskListener> callbacks = new HashMap<Attachment, TaskListener.EmptyTaskListener>();
    private final MailMessage account;
    
    public PendingSyncTracker(MailMessage aAccount) {
        this.account = aAccount;
    }

    public boolean isAllSynced() {
        // An empty attachment list counts as all synced.
        for (Attachment attachment : account.getAttachmentList()) {
            if (!attachment.isDownloaded()) {
                return false;
            }
        }
        return true;
    }
    
    public synchronized void syncAllMailboxes() {
        for (final Attachment attachment : account.getAttachmentList()) {
            if (!attachment.isDownloaded()) {
                TaskListener.EmptyTaskListener aCallback = new TaskListener.EmptyTaskListener() {
                    @Override
                    public void onFinished(Task task, Task.TaskResult result) {
                        synchronized (PendingSyncTracker.this) {
                            switch (result.getType()) {
                                case SUCCESS:
                                    callbacks.remove(attachment);
                                    attachment.removeListener(this);
                                    // Only the success that empties the map requests the sync; a
                                    // message with no syncer gets none.
                                    if (callbacks.isEmpty()) {
                                        AccountWorker worker = account.getSyncer();
                                        if (worker != null) {
                                            worker.requestSync();
                                        }
                                    }
                                    break;
                                default:
                                    // Failure or any other result abandons the whole group without
                                    // requesting a sync.
                                    cancelPending();
                            }
                        }
                    }
                };
                // Calling again replaces an attachment's earlier listener, so it is not notified
                // twice.
                TaskListener.EmptyTaskListener previous = callbacks.put(attachment, aCallback);
                if (previous != null) {
                    attachment.removeListener(previous);
                }
                attachment.addListener(aCallback);
                attachment.setPending(true);
            }
        }
    }
    
    private void cancelPending() {
        for (Map.Entry<Attachment, TaskListener.EmptyTaskListener> callback : callbacks.entrySet()) {
            callback.getKey().removeListener(callback.getValue());
        }
        callbacks.clear();
    }
}
