/*
 * Applies list actions to selected entries, where each entry is either a conversation (Thread) or
 * a single MessageItem: marking read, flagging, follow-up state, moving, restoring from trash,
 * queueing outbox mail and deleting. The move and delete methods first keep only entries of the
 * expected kind and log the rest. Batches of more than 100 then run through
 * ViewUtils.runWithProgress, with an AtomicInteger carrying the result count from the work
 * runnable to the finishing runnable. Smaller batches run inline. Every move or delete compares
 * the requested count with the count the mailbox reports, logs any mismatch, and may then show a
 * toast or run a callback.
 */
package com.eldaren.email.ui.list.info;

import android.text.TextUtils;

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Thread;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.MailboxUtils;
import com.eldaren.email.helper.ToastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class EmailItemHelper {
    /**
     * Flattens an entry into its messages: a Thread gives its own message list, a MessageItem a
     * one-element list, and any other type an empty list, so callers can loop without checking
     * types.
     */
    private static List<MessageItem> getMessagesOf(MessageDetails item) {
        return item instanceof Thread?((Thread)item).getMessages():(item instanceof MessageItem?Collections.singletonList((MessageItem)item):Collections.<MessageItem>emptyList());
    }

    /**
     * A SimpleException from the entry is logged at info level and swallowed, so the caller gets
     * no sign that the change failed.
     */
    public static void setRead(MessageDetails item, boolean read) {
        try {
            item.setRead(read);
        } catch (SimpleException e) {
            Logger2.info("EmailItemHelper", e.toString());
        }

    }

    /**
     * Each message of a thread is flagged on its own, through getMessagesOf. An entry that is
     * neither a thread nor a message is left unchanged.
     */
    public static void setFlagged(MessageDetails item, boolean flagged) {
        for (MessageItem message : getMessagesOf(item)) {
            message.setFlagged(flagged);
        }

    }

    /**
     * A rejected follow-up value is logged as a warning that includes the value, and the exception
     * does not reach the caller.
     */
    public static void setFlagValue(MessageDetails item, int value) {
        try {
            item.setFollowUpState(value);
        } catch (SimpleException e) {
            Logger2.warn(Logger2.LogCategory.ENTITY, e, "can not change follow up state to " + value);
        }
    }

    /**
     * A count mismatch is logged, but the toast still shows the actual count whenever one is
     * wanted and anything moved. For example, expected 5 and actual 3 logs an error and toasts 3,
     * while actual 0 logs and shows nothing.
     */
    private static void checkMoveResult(int expected, int actual, boolean isConversation, String targetName, boolean showToast) {
        if(actual != expected) {
            Logger2.error(Logger2.LogCategory.ENTITY, "move size, expected %s, actually: %s", new Object[]{Integer.valueOf(expected), Integer.valueOf(actual)});
        }

        if(showToast && actual > 0) {
            showMoveToast(isConversation, targetName, actual);
        }

    }

    /**
     * isConversation decides which kind of entry is accepted, and entries of the other kind are
     * logged and dropped. The expected count passed to checkMoveResult is therefore the accepted
     * count, not items.size(). On the thread path a null mailbox stops the call before anything
     * moves.
     */
    public static void moveItems(final Collection<MessageDetails> items, Account3 mailbox, final Message2 target, BaseActivity context, final boolean isConversation, final boolean showToast) {
        if(isConversation) {
            if(mailbox == null) {
                Logger2.warn(Logger2.LogCategory.ENTITY, "move conversations when mailbox == null.");
                return;
            }

            final ArrayList moved = new ArrayList();
            Iterator itemIterator = items.iterator();

            while(itemIterator.hasNext()) {
                MessageDetails item = (MessageDetails)itemIterator.next();
                if(item instanceof Thread) {
                    moved.add((Thread)item);
                } else {
                    Logger2.warn(Logger2.LogCategory.ENTITY, "type error, expected: IConversation, actually: " + item.getClass().getName());
                }
            }

            // Large batches run off the caller with a progress indicator
            if(moved.size() > 100) {
                // The work runnable stores the moved count here, and the completion runnable
                // passed as the last argument reads it to check the result and toast.
                final AtomicInteger movedCount = new AtomicInteger(0);
                ViewUtils.runWithProgress(context, new Runnable() {
                    public void run() {
                        movedCount.set(mailbox.moveThreads(moved, target));
                    }
                }, null, new Runnable() {
                    public void run() {
                        EmailItemHelper.checkMoveResult(moved.size(), movedCount.get(), true, target.getDisplayName(), showToast);
                    }
                });
            } else {
                int movedCount = mailbox.moveThreads(moved, target);
                checkMoveResult(moved.size(), movedCount, true, target.getDisplayName(), showToast);
            }
        } else {
            // On the message path the mailbox may be null, and the move then goes folder by folder
            // for each message.
            final Collection messages = new ArrayList();
            Iterator itemIterator = items.iterator();

            while(itemIterator.hasNext()) {
                MessageDetails e = (MessageDetails)itemIterator.next();
                if(e instanceof MessageItem) {
                    messages.add((MessageItem)e);
                } else {
                    Logger2.warn(Logger2.LogCategory.ENTITY, "type error, expected: IMessage, actually: " + e.getClass().getName());
                }
            }

            // The threshold is strict: 101 messages run under the progress indicator, while 100
            // move inline.
            if(messages.size() > 100) {
                final AtomicInteger movedCount = new AtomicInteger(0);
                ViewUtils.runWithProgress(context, new Runnable() {
                    public void run() {
                        // Without a mailbox, each message moves alone through its own folder. A
                        // message with no folder, or whose folder fails
                        // MailboxUtils.isSyncableFolder, adds 0 to the count and stays where it
                        // is.
                        if(mailbox == null) {
                            int count = 0;
                            MessageItem e;
                            // The sum is taken in the for-update clause, which runs after the body
                            // has assigned e, so each message is counted right after it is read.
                            for(Iterator iterator = messages.iterator(); iterator.hasNext(); count += e.getMailbox() == null?0:(MailboxUtils.isSyncableFolder(e.getMailbox())?e.getMailbox().moveMessages(Collections.singleton(e), target):0)) {
                                e = (MessageItem)iterator.next();
                            }

                            movedCount.set(count);
                        } else {
                            movedCount.set(mailbox.moveMessages(messages, target));
                        }

                    }
                }, null, new Runnable() {
                    public void run() {
                        EmailItemHelper.checkMoveResult(messages.size(), movedCount.get(), false, target.getDisplayName(), showToast);
                    }
                });
            } else {
                int movedCount = 0;
                // Same per-folder fallback as in the batched branch, run inline. The skipped
                // messages show up as a shortfall in checkMoveResult.
                if(mailbox == null) {
                    MessageItem e1;
                    for(Iterator iterator = messages.iterator(); iterator.hasNext(); movedCount += e1.getMailbox() == null?0:(MailboxUtils.isSyncableFolder(e1.getMailbox())?e1.getMailbox().moveMessages(Collections.singleton(e1), target):0)) {
                        e1 = (MessageItem)iterator.next();
                    }
                } else {
                    movedCount = mailbox.moveMessages(messages, target);
                }

                checkMoveResult(messages.size(), movedCount, false, target.getDisplayName(), showToast);
            }
        }

    }

    /**
     * Unlike moveItems, there is no type filtering and no expected-count check. Both branches call
     * mailbox directly, so mailbox must be non-null. A toast appears only when showToast is set
     * and at least one message moved.
     */
    public static void moveMessages(final Collection<MessageItem> messages, Account3 mailbox, final Message2 target, BaseActivity context, final boolean showToast) {
        if(messages.size() > 100) {
            final AtomicInteger movedCount = new AtomicInteger(0);
            ViewUtils.runWithProgress(context, new Runnable() {
                public void run() {
                    movedCount.set(mailbox.moveMessages(messages, target));
                }
            }, null, new Runnable() {
                public void run() {
                    if(showToast && movedCount.get() > 0) {
                        EmailItemHelper.showMoveToast(false, target.getDisplayName(), movedCount.get());
                    }

                }
            });
        } else {
            int movedCount = mailbox.moveMessages(messages, target);
            if(showToast && movedCount > 0) {
                showMoveToast(false, target.getDisplayName(), movedCount);
            }
        }

    }

    /**
     * Restores only when the mailbox is a trash mailbox. The normal target comes from
     * account.getState(), and the alternative from ((Folder) account).getMessageAt(5), so account
     * must be a Folder here. The result depends only on the mailbox, so any entry in trash counts
     * as restored.
     */
    private static boolean restoreItem(MessageDetails item, Container account, Account3 mailbox) {
        if(mailbox != null && mailbox.isTrash()) {
            Message2 folder = (Message2)account.getState();
            Message2 movedMessage = ((Folder)account).getMessageAt(5);
            if(item instanceof Thread) {
                Iterator iterator = getMessagesOf(item).iterator();

                while(iterator.hasNext()) {
                    MessageItem message = (MessageItem)iterator.next();
                    setMessageFolder(message, folder, movedMessage);
                }
            } else if(item instanceof MessageItem) {
                setMessageFolder((MessageItem)item, folder, movedMessage);
            }

            return true;
        } else {
            Logger2.warn(Logger2.LogCategory.APP, "why restore an emailItem from a non trash mailbox? mailbox is \'%s\'", new Object[]{mailbox == null?"null":mailbox.getName()});
            return false;
        }
    }

    /**
     * The toast uses the number actually restored and is skipped when nothing was restored.
     */
    public static Collection<MessageDetails> restoreItems(Collection<MessageDetails> items, Container account, Account3 mailbox) {
        // Keeps only the entries that restoreItem accepted. With a null or non-trash mailbox the
        // returned list is empty, and each entry logs a warning.
        ArrayList movedItems = new ArrayList();
        Iterator iterator = items.iterator();

        while(iterator.hasNext()) {
            MessageDetails item = (MessageDetails)iterator.next();
            if(restoreItem(item, account, mailbox)) {
                movedItems.add(item);
            }
        }

        if(!movedItems.isEmpty()) {
            showRestoreToast(movedItems.size());
        }
        return movedItems;
    }

    /**
     * Only single messages in the outbox are queued for sending again. Threads are skipped.
     */
    public static void markDirty(Collection<MessageDetails> items) {
        Iterator iterator = items.iterator();

        while(iterator.hasNext()) {
            MessageDetails item = (MessageDetails)iterator.next();
            if(item instanceof MessageItem) {
                MessageItem message = (MessageItem)item;
                // A message with no folder is never queued, since the outbox test needs a folder.
                Message2 messageState = message.getMailbox();
                if(messageState != null && messageState.isOutbox()) {
                    message.setQueued(true);
                }
            }
        }

    }

    /**
     * TextUtils.isEmpty is true for both null and "". A message whose subject is missing or empty
     * goes to emptyFolder, and any other message goes to folder.
     */
    private static void setMessageFolder(MessageItem message, Message2 folder, Message2 emptyFolder) {
        if(TextUtils.isEmpty(message.getSubject())) {
            message.setMessage(emptyFolder);
        } else {
            message.setMessage(folder);
        }

    }

    /**
     * The callback runs only on a mismatch, and it may be null. For example, expected 4 and
     * deleted 4 does nothing, while expected 4 and deleted 3 logs an error and runs the callback.
     */
    private static void checkDeleteResult(int expected, int actual, Runnable callback) {
        if(actual != expected) {
            Logger2.error(Logger2.LogCategory.ENTITY, "delete size, expected %s, actually: %s", new Object[]{Integer.valueOf(expected), Integer.valueOf(actual)});
            if(callback != null) {
                callback.run();
            }
        }

    }

    /**
     * Follows moveItems with the same type filtering, the same null-mailbox stop for threads and
     * the same threshold of 100. The progress runs are given a null context. There is no toast,
     * and callback is reached only through checkDeleteResult.
     */
    public static void deleteItems(Collection<MessageDetails> items, Account3 mailbox, boolean isConversation, final Runnable callback) {
        if(isConversation) {
            if(mailbox == null) {
                Logger2.warn(Logger2.LogCategory.ENTITY, "delete conversations when mailbox == null.");
                return;
            }

            final ArrayList deleted = new ArrayList();
            Iterator itemIterator = items.iterator();

            while(itemIterator.hasNext()) {
                MessageDetails item = (MessageDetails)itemIterator.next();
                if(item instanceof Thread) {
                    deleted.add((Thread)item);
                } else {
                    Logger2.warn(Logger2.LogCategory.ENTITY, "type error, expected: IConversation, actually: " + item.getClass().getName());
                }
            }

            if(deleted.size() > 100) {
                final AtomicInteger deletedCount = new AtomicInteger(0);
                ViewUtils.runWithProgress(null, new Runnable() {
                    public void run() {
                        deletedCount.set(mailbox.removeThreads(deleted));
                    }
                }, null, new Runnable() {
                    public void run() {
                        EmailItemHelper.checkDeleteResult(deleted.size(), deletedCount.get(), callback);
                    }
                });
            } else {
                int deletedCount = mailbox.removeThreads(deleted);
                checkDeleteResult(deleted.size(), deletedCount, callback);
            }
        } else {
            final Collection messages = new ArrayList();
            Iterator itemIterator = items.iterator();

            while(itemIterator.hasNext()) {
                MessageDetails item = (MessageDetails)itemIterator.next();
                if(item instanceof MessageItem) {
                    messages.add((MessageItem)item);
                } else {
                    Logger2.warn(Logger2.LogCategory.ENTITY, "type error, expected: IMessage, actually: " + item.getClass().getName());
                }
            }

            if(messages.size() > 100) {
                final AtomicInteger deletedCount = new AtomicInteger(0);
                ViewUtils.runWithProgress(null, new Runnable() {
                    public void run() {
                        // Without a mailbox, each message is removed through its own folder, but
                        // only when that folder passes MailboxUtils.isUserFolder. This is a
                        // different test from the one moving uses.
                        if(mailbox == null) {
                            int count = 0;
                            MessageItem e;
                            for(Iterator iterator = messages.iterator(); iterator.hasNext(); count += e.getMailbox() == null?0:(MailboxUtils.isUserFolder(e.getMailbox())?e.getMailbox().removeMessages(Collections.singleton(e)):0)) {
                                e = (MessageItem)iterator.next();
                            }

                            deletedCount.set(count);
                        } else {
                            deletedCount.set(mailbox.removeMessages(messages));
                        }

                    }
                }, null, new Runnable() {
                    public void run() {
                        EmailItemHelper.checkDeleteResult(messages.size(), deletedCount.get(), callback);
                    }
                });
            } else {
                int deletedCount = 0;
                if(mailbox == null) {
                    MessageItem removed;
                    // Inline form of the same per-folder removal. Messages that are skipped lower
                    // deletedCount, which triggers the callback.
                    for(Iterator iterator = messages.iterator(); iterator.hasNext(); deletedCount += removed.getMailbox() == null?0:(MailboxUtils.isUserFolder(removed.getMailbox())?removed.getMailbox().removeMessages(Collections.singleton(removed)):0)) {
                        removed = (MessageItem)iterator.next();
                    }
                } else {
                    deletedCount = mailbox.removeMessages(messages);
                }

                checkDeleteResult(messages.size(), deletedCount, callback);
            }
        }

    }

    /**
     * When isMainThread is true, the removal runs inline on the calling thread. Otherwise it runs
     * under runWithProgress with no completion runnable, so the caller gets no removal count.
     */
    public static void removeMessages(final Collection<? extends MessageItem> messages, final Account3 mailbox, boolean isMainThread) {
        final AtomicInteger total = new AtomicInteger(0);
        if(isMainThread) {
            mailbox.removeMessages(messages);
        } else {
            ViewUtils.runWithProgress(null, new Runnable() {
                public void run() {
                    total.set(mailbox.removeMessages(messages));
                }
            }, null, null);
        }

    }

    /**
     * The kind of entry picks the plural resource. count both selects the plural form and fills
     * the format with targetName. For example, 3 and "Archive" give the plural form for three,
     * naming that folder.
     */
    public static void showMoveToast(boolean isConversation, String targetName, int count) {
        ToastManager.showWithIcon(R.drawable.message_list_item_move, isConversation?AppRuntime.getResources().getQuantityString(R.plurals.conversation_moved_toast, count, new Object[]{Integer.valueOf(count), targetName}):AppRuntime.getResources().getQuantityString(R.plurals.message_moved_toast, count, new Object[]{Integer.valueOf(count), targetName}));
    }

    /**
     * Only the count is passed, and it selects the plural form; no format arguments are given.
     */
    private static void showRestoreToast(int count) {
        ToastManager.showWithIcon(R.drawable.ic_restore_light, AppRuntime.getResources().getQuantityString(R.plurals.message_restore_toast, count));
    }
}
