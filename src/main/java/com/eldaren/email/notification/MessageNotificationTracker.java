/*
 * Keeps three independent sets of messages that feed notifications: tracked messages, recorded
 * positions and flag-tracked messages, each keyed by MessageItem and storing the owner returned by
 * getMailbox(). Each set attaches one listener to each owner and keeps it only while some
 * remaining entry still reports that owner; tracked messages also get the shared messageObserver.
 * Listener callbacks are posted to AppRuntime's handler, where the handle methods untrack entries
 * and ask NotificationCenter to refresh, throttle, cancel or report them. Entries should leave
 * through the untrack methods or clearFolder so each owner listener is detached once its last
 * message is gone.
 */
package com.eldaren.email.notification;

import android.util.Pair;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.FolderListenerAdapter;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.MessageListenerAdapter;
import com.eldaren.email.sync.model.Thread;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 追踪message的已读和删除状态，维护notification相关的message信息
 * <p/>
 * 被追踪的message会在本类中注册更新监听。message更新时会通知{@link
 * NotificationCenter}刷新notification<br/>
 */
class MessageNotificationTracker {
    /**
     * One listener instance is shared by all tracked messages; untrackMessage and untrackAll
     * detach it from each message again.
     */
    private MessageListenerAdapter messageObserver = new MessageObserver(null);
    // 只监听删除事件
    private final Map<Message2, DeleteObserver> deleteObservers =
            new ConcurrentHashMap<Message2, DeleteObserver>();
    /**
     * Holds one PositionObserver per owner, present while at least one entry in positions was
     * recorded for that owner.
     */
    private final Map<Message2, PositionObserver> positionObservers =
            new ConcurrentHashMap<Message2, PositionObserver>();
    /**
     * Holds one FlagObserver per owner, attached on the first trackFlag call for that owner and
     * detached by untrackFlag or untrackAllFlags.
     */
    private final Map<Message2, FlagObserver> flagObservers =
            new ConcurrentHashMap<Message2, FlagObserver>();
    /**
     * The value is the owner captured at tracking time. Untracking detaches from that owner even
     * if getMailbox() has changed since.
     */
    private final Map<MessageItem, Message2> trackedMessages =
            new ConcurrentHashMap<MessageItem, Message2>();
    /**
     * Maps each message to its recorded position and to the owner captured when trackPosition
     * first saw it.
     */
    private final Map<MessageItem, Pair<Integer, Message2>> positions =
            new ConcurrentHashMap<MessageItem, Pair<Integer, Message2>>();
    /**
     * Maps each flag-tracked message to the owner captured at tracking time.
     */
    private final Map<MessageItem, Message2> flagTracked =
            new ConcurrentHashMap<MessageItem, Message2>();

    /**
     * Null messages and messages without an owner are ignored. A message that is already tracked
     * is left as it is, so a second call adds no second listener, and the owner's DeleteObserver
     * is created only for the first message of that owner.
     */
    void trackMessage(MessageItem message) {
        if (message == null || message.getMailbox() == null) {
            return;
        }

        if (!trackedMessages.containsKey(message)) {
            if (!deleteObservers.containsKey(message.getMailbox())) {
                DeleteObserver deleteObserver = new DeleteObserver(null);
                // One DeleteObserver serves every tracked message of this owner; handleDeleted
                // ignores removals of messages that are not in trackedMessages.
                message.getMailbox().onAdded(deleteObserver);
                deleteObservers.put(message.getMailbox(), deleteObserver);
            }

            message.onAdded(messageObserver);
            trackedMessages.put(message, message.getMailbox());
        }
    }

    /**
     * Messages that are not tracked are ignored. After the entry is removed, the owner's
     * DeleteObserver is detached only when no remaining message reports that owner from
     * getMailbox(), compared by identity. For example, with A and B both in mailbox M, untracking
     * A keeps the observer because B still points at M; untracking B then empties the map and
     * detaches it.
     */
    void untrackMessage(MessageItem message) {
        if (trackedMessages.containsKey(message)) {
            message.onRemoved(messageObserver);

            Message2 owner = trackedMessages.get(message);
            trackedMessages.remove(message);

            // An empty map needs no scan, because the owner can have no other message left.
            if (trackedMessages.size() == 0 && owner != null) {
                owner.onRemoved(deleteObservers.remove(owner));
            } else if (owner != null) {
                boolean found = false;
                for (MessageItem t : trackedMessages.keySet()) {
                    if (t.getMailbox() == owner) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    owner.onRemoved(deleteObservers.remove(owner));
                }
            }
        }
    }

    /**
     * Detaches every listener this set added and empties the set; positions, flagTracked and their
     * observers are left untouched.
     */
    void untrackAll() {
        for (MessageItem message : trackedMessages.keySet()) {
            message.onRemoved(messageObserver);
        }
        trackedMessages.clear();

        for (Map.Entry<Message2, DeleteObserver> entry : deleteObservers.entrySet()) {
            entry.getKey().onRemoved(entry.getValue());
        }
        deleteObservers.clear();
    }

    /**
     * Follows the same pattern as trackMessage, but the first recorded position wins:
     * trackPosition(m, 3) followed by trackPosition(m, 5) leaves getPosition(m) at 3 until m is
     * untracked.
     */
    void trackPosition(MessageItem message, int position) {
        if (message == null || message.getMailbox() == null) {
            return;
        }

        if (!positions.containsKey(message)) {
            if (!positionObservers.containsKey(message.getMailbox())) {
                PositionObserver observer = new PositionObserver(null);
                message.getMailbox().onAdded(observer);
                positionObservers.put(message.getMailbox(), observer);
            }

            positions.put(message, new Pair<Integer, Message2>(position, message.getMailbox()));
        }
    }

    /**
     * Mirrors untrackMessage for positions: the owner is read from the stored pair, and its
     * PositionObserver is detached once no remaining position entry reports that owner.
     */
    void untrackPosition(MessageItem message) {
        if (positions.containsKey(message)) {
            Message2 owner = positions.get(message).second;
            positions.remove(message);
            if (positions.size() == 0 && owner != null) {
                owner.onRemoved(positionObservers.remove(owner));
            } else if (owner != null) {
                boolean found = false;
                for (MessageItem t : positions.keySet()) {
                    if (t.getMailbox() == owner) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    owner.onRemoved(positionObservers.remove(owner));
                }
            }
        }
    }

    /**
     * Follows the same pattern as trackMessage for flags, except that no per-message listener is
     * added, only the owner's FlagObserver.
     */
    void trackFlag(MessageItem message) {
        if (message == null || message.getMailbox() == null) {
            return;
        }

        if (!flagTracked.containsKey(message)) {
            if (!flagObservers.containsKey(message.getMailbox())) {
                FlagObserver observer = new FlagObserver(null);
                message.getMailbox().onAdded(observer);
                flagObservers.put(message.getMailbox(), observer);
            }

            flagTracked.put(message, message.getMailbox());
        }
    }

    /**
     * Clears all flag entries first, then detaches every FlagObserver from the owner it was
     * registered on.
     */
    void untrackAllFlags() {
        flagTracked.clear();
        for (Map.Entry<Message2, FlagObserver> entry : flagObservers.entrySet()) {
            entry.getKey().onRemoved(entry.getValue());
        }
        flagObservers.clear();
    }

    /**
     * Mirrors untrackPosition for flags: the owner's FlagObserver stays while another flag-tracked
     * message still reports that owner.
     */
    void untrackFlag(MessageItem message) {
        if (flagTracked.containsKey(message)) {
            Message2 owner = flagTracked.get(message);
            flagTracked.remove(message);
            if (flagTracked.size() == 0 && owner != null) {
                owner.onRemoved(flagObservers.remove(owner));
            } else if (owner != null) {
                boolean found = false;
                for (MessageItem t : flagTracked.keySet()) {
                    if (t.getMailbox() == owner) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    owner.onRemoved(flagObservers.remove(owner));
                }
            }
        }
    }

    /**
     * Returns the live key view of the ConcurrentHashMap, so later tracking changes show through
     * it, and iterating it while they happen does not throw.
     */
    Collection<MessageItem> getTrackedMessages() {
        return trackedMessages.keySet();
    }

    /**
     * Returns 0 for a message without a recorded position, which callers cannot tell apart from a
     * recorded position of 0.
     */
    int getPosition(MessageItem message) {
        Pair<Integer, Message2> pair = positions.get(message);
        if (pair == null) {
            return 0;
        }

        Integer position = pair.first;
        return position == null ? 0 : position;
    }

    int getTrackedCount() {
        return trackedMessages.size();
    }

    /**
     * ConcurrentHashMap keeps no insertion order, so "first" means whichever key the iteration
     * yields first, not the earliest tracked message.
     */
    MessageItem getFirstTrackedMessage() {
        if (trackedMessages.size() == 0) {
            return null;
        } else {
            return trackedMessages.keySet().iterator().next();
        }
    }

    /**
     * Drops every entry whose folder is the given one, compared by identity, in all three sets.
     * Removing entries while iterating the key views is allowed because ConcurrentHashMap
     * iterators are weakly consistent.
     */
    void clearFolder(final Folder folder) {
        for (MessageItem message : trackedMessages.keySet()) {
            if (message.getFolder() == folder) {
                untrackMessage(message);
            }
        }
        // Refreshes once after the tracked-message pass, even when no message matched.
        NotificationCenter.getInstance().refreshNotifications();

        // handlePositionRemoved also cancels each matching position's notification through
        // NotificationCenter.
        for (MessageItem message : positions.keySet()) {
            if (message.getFolder() == folder)
                handlePositionRemoved(message);
        }

        for (MessageItem message : flagTracked.keySet()) {
            if (message.getFolder() == folder) {
                untrackFlag(message);
                // Unlike FlagObserver, which reports every removed item, this pass reports only
                // the flag-tracked messages of the given folder.
                NotificationCenter.getInstance().onMessageRemovedFromSend(message);
            }
        }

    }

    /**
     * Runs on the handler thread for each item removal the DeleteObserver receives; only tracked
     * messages lead to untracking, a refresh and setUnread(1) on the message's folder when it has
     * one.
     */
    private void handleDeleted(MessageItem message) {
        if (trackedMessages.containsKey(message)) {
            untrackMessage(message);
            NotificationCenter.getInstance().refreshNotifications();

            if (message.getFolder() != null) {
                message.getFolder().setUnread(1);
            }
        }
    }

    /**
     * For a tracked message, once it is read it is untracked and notifications are refreshed;
     * otherwise NotificationCenter throttles an update for it. For an untracked message, only an
     * unread one is passed to updateOnNewMessage, and read ones are ignored.
     */
    private void handleMessageUpdate(MessageItem message) {
        if (trackedMessages.containsKey(message)) {
            if (message.isRead()) {
                untrackMessage(message);
                NotificationCenter.getInstance().refreshNotifications();

                if (message.getFolder() != null) {
                    message.getFolder().setUnread(1);
                }
            } else {
                NotificationCenter.getInstance().throttleUpdate(message);
            }
        } else {
            if (!message.isRead()) {
                NotificationCenter.getInstance().updateOnNewMessage(message);
            }
        }
    }

    /**
     * The position is read before untrackPosition removes the pair, because cancelAndForget needs
     * it afterwards. A message without a folder is still untracked, but no cancel is sent for it.
     */
    private void handlePositionRemoved(MessageItem message) {
        if (positions.containsKey(message)) {
            Integer position = positions.get(message).first;
            if (position != null) {
                untrackPosition(message);
                if (message.getFolder() != null) {
                    NotificationCenter.getInstance().cancelAndForget(position, message,
                            message.getFolder());
                }
            }
        }
    }

    /**
     * Listens on an owner only for removed message items; every other callback is empty.
     */
    private class PositionObserver extends FolderListenerAdapter {
        public PositionObserver(Account3 account) {
            super(account);
        }

        @Override
        public void onMessageItemRemoved(final MessageItem message) {
            // Posting defers handlePositionRemoved to the thread of AppRuntime's handler instead
            // of running it on the caller's thread.
            AppRuntime.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    handlePositionRemoved(message);
                }
            });
        }

        @Override
        public void onMessageAdded(Message2 folder) {
        }

        @Override
        public void onMessageRemoved(Message2 folder) {
        }

        @Override
        public void onMessageItemAdded(MessageItem message) {

        }

        @Override
        public void onMessageItemsRemoved(Collection<MessageItem> messages) {
            // Each message is posted separately, so a batch of n removals becomes n handler tasks.
            for (MessageItem message : messages) {
                onMessageItemRemoved(message);
            }
        }

        @Override
        public void onConversationAdded(Thread t) {
        }

        @Override
        public void onConversationRemoved(Thread t) {
        }

        @Override
        public void onConversationMoved(Thread t) {
        }

        @Override
        public void onConversationsRemoved(Collection<Thread> t) {
        }

        @Override
        public void onMessageItemsAdded(Collection<MessageItem> messages) {
        }

        @Override
        public void onConversationsAdded(Collection<Thread> t) {
        }

        @Override
        public void onAccountChanged(Account3 account) {
        }
    }

    /**
     * Registered on each tracked message; only onItemRemoved acts, and it routes to
     * handleMessageUpdate, which then checks the read state.
     */
    private class MessageObserver extends MessageListenerAdapter {
        public MessageObserver(MessageItem item) {
            super(item);
        }

        @Override
        public void onItemAdded(MessageItem item) {
        }

        @Override
        public void onItemRemoved(final MessageItem message) {
            AppRuntime.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    handleMessageUpdate(message);
                }
            });
        }

        @Override
        public void onSummaryAdded(EmailSummary summary) {
        }

        @Override
        public void onSummaryRemoved(EmailSummary summary) {
        }
    }

    /**
     * Only message-item removals act, each posted to handleDeleted; batches go through
     * onMessageItemRemoved one by one.
     */
    private class DeleteObserver extends FolderListenerAdapter {
        public DeleteObserver(Account3 account) {
            super(account);
        }

        @Override
        public void onMessageAdded(Message2 folder) {
        }

        @Override
        public void onMessageRemoved(Message2 folder) {
        }

        @Override
        public void onMessageItemAdded(MessageItem message) {
        }

        @Override
        public void onMessageItemsRemoved(Collection<MessageItem> messages) {
            for (MessageItem message : messages) {
                onMessageItemRemoved(message);
            }
        }

        @Override
        public void onConversationAdded(Thread t) {
        }

        @Override
        public void onConversationRemoved(Thread t) {
        }

        @Override
        public void onConversationMoved(Thread t) {
        }

        @Override
        public void onConversationsRemoved(Collection<Thread> t) {
        }

        @Override
        public void onMessageItemsAdded(Collection<MessageItem> messages) {
        }

        @Override
        public void onConversationsAdded(Collection<Thread> t) {
        }

        @Override
        public void onMessageItemRemoved(final MessageItem message) {
            AppRuntime.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    handleDeleted(message);
                }
            });
        }

        @Override
        public void onAccountChanged(Account3 account) {
        }
    }

    /**
     * Every removal of a message item from a watched owner is reported to NotificationCenter,
     * whether or not that message is flag-tracked.
     */
    private class FlagObserver extends FolderListenerAdapter {
        public FlagObserver(Account3 examples) {
            super(examples);
        }

        @Override
        public void onMessageAdded(Message2 folder) {
        }

        @Override
        public void onMessageRemoved(Message2 folder) {
        }

        @Override
        public void onMessageItemAdded(MessageItem message) {
        }

        @Override
        public void onMessageItemsRemoved(Collection<MessageItem> messages) {
            for (MessageItem message : messages) {
                onMessageItemRemoved(message);
            }
        }

        @Override
        public void onConversationAdded(Thread t) {
        }

        @Override
        public void onConversationRemoved(Thread t) {
        }

        @Override
        public void onConversationMoved(Thread t) {
        }

        @Override
        public void onConversationsRemoved(Collection<Thread> t) {
        }

        @Override
        public void onMessageItemsAdded(Collection<MessageItem> messages) {
        }

        @Override
        public void onConversationsAdded(Collection<Thread> t) {
        }

        @Override
        public void onMessageItemRemoved(final MessageItem message) {
            AppRuntime.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    NotificationCenter.getInstance().onMessageRemovedFromSend(message);
                    if (flagTracked.containsKey(message)) {
                        untrackFlag(message);
                    }
                }
            });
        }

        @Override
        public void onAccountChanged(Account3 account) {
        }
    }
}
