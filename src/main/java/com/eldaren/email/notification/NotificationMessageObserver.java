package com.eldaren.email.notification;

import android.util.Pair;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IConversation;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.model.MailboxObserver;
import com.eldaren.email.model.MessageObserver;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks messages that have inbox, send-failed or sending notifications. Each mailbox gets one
 * observer of each kind, and that observer updates or dismisses the notifications. The maps are
 * concurrent, so entries can be removed while iterating without a ConcurrentModificationException.
 */
class NotificationMessageObserver {
    /**
     * One observer instance, built with no message, is added to every tracked inbox message.
     */
    private MessageObserver newMessageObserver = new NewMessageObserver(null);
    private final Map<IMailbox, InboxObserver> inboxObservers = new ConcurrentHashMap<>();
    private final Map<IMailbox, OutboxSendFailedObserver> outboxSendFailedObservers = new ConcurrentHashMap<>();
    private final Map<IMailbox, OutboxSendingObserver> outboxSendingObservers = new ConcurrentHashMap<>();
    private final Map<IMessage, IMailbox> inboxMessages = new ConcurrentHashMap<>();
    private final Map<IMessage, Pair<Integer, IMailbox>> failedMessages = new ConcurrentHashMap<>();
    final Map<IMessage, IMailbox> sendingMessages = new ConcurrentHashMap<>();

    /**
     * Ignores null messages, messages without a mailbox and messages already tracked, so each
     * message is observed only once. A mailbox observer is created only for the first tracked
     * message of that mailbox.
     */
    void trackInboxMessage(IMessage message) {
        if ((null == message) || (null == message.getMailbox()) || inboxMessages.containsKey(message)) {
            return;
        }

        if (!inboxObservers.containsKey(message.getMailbox())) {
            InboxObserver inboxObserver = new InboxObserver(null);
            message.getMailbox().addObserver(inboxObserver);
            inboxObservers.put(message.getMailbox(), inboxObserver);
        }
        message.addObserver(newMessageObserver);
        inboxMessages.put(message, message.getMailbox());
    }

    /**
     * The mailbox observer is detached only when no remaining tracked message belongs to the same
     * mailbox. Mailboxes are compared by identity, not equals.
     */
    void untrackInboxMessage(IMessage message) {
        if (inboxMessages.containsKey(message)) {
            message.removeObserver(newMessageObserver);
            IMailbox inbox = inboxMessages.get(message);
            inboxMessages.remove(message);
            // With nothing left tracked, the scan over remaining messages can be skipped.
            if (inboxMessages.size() == 0 && inbox != null) {
                inbox.removeObserver(inboxObservers.remove(inbox));
            } else if (inbox != null) {
                boolean needRemove = true;
                for (IMessage inboxMessage : inboxMessages.keySet()) {
                    if (inboxMessage.getMailbox() == inbox) {
                        needRemove = false;
                        break;
                    }
                }
                if (needRemove) {
                    inbox.removeObserver(inboxObservers.remove(inbox));
                }
            }
        }
    }

    /**
     * Per-message observers are removed before the map is cleared, because afterwards the messages
     * can no longer be reached.
     */
    void clearInboxMessages() {
        for (IMessage message : inboxMessages.keySet()) {
            message.removeObserver(newMessageObserver);
        }
        inboxMessages.clear();
        for (Entry<IMailbox, InboxObserver> mailboxObserver : inboxObservers.entrySet()) {
            mailboxObserver.getKey().removeObserver(mailboxObserver.getValue());
        }
        inboxObservers.clear();
    }

    /**
     * A message already tracked keeps its first failure code, and later calls with a different
     * code are ignored.
     */
    void trackFailedMessage(IMessage message, int failureCode) {
        if ((null == message) || (null == message.getMailbox()) || failedMessages.containsKey(message)) {
            return;
        }
        if (!outboxSendFailedObservers.containsKey(message.getMailbox())) {
            OutboxSendFailedObserver outboxSendFailedObserver = new OutboxSendFailedObserver(null);
            message.getMailbox().addObserver(outboxSendFailedObserver);
            outboxSendFailedObservers.put(message.getMailbox(), outboxSendFailedObserver);
        }
        failedMessages.put(message, new Pair<>(failureCode, message.getMailbox()));
    }

    /**
     * This follows the same rule as untrackInboxMessage: the outbox observer is detached only when
     * no other failed message shares that mailbox.
     */
    void untrackFailedMessage(IMessage message) {
        if (failedMessages.containsKey(message)) {
            IMailbox mailbox = failedMessages.get(message).second;
            failedMessages.remove(message);
            if (failedMessages.size() == 0 && mailbox != null) {
                mailbox.removeObserver(outboxSendFailedObservers.remove(mailbox));
            } else if (mailbox != null) {
                boolean needRemove = true;
                for (IMessage failedMessage : failedMessages.keySet()) {
                    if (failedMessage.getMailbox() == mailbox) {
                        needRemove = false;
                        break;
                    }
                }
                if (needRemove) {
                    mailbox.removeObserver(outboxSendFailedObservers.remove(mailbox));
                }
            }
        }

    }

    /**
     * Sending messages get no per-message observer; only their outbox is observed.
     */
    void trackSendingMessage(IMessage message) {
        if ((null == message) || (null == message.getMailbox()) || sendingMessages.containsKey(message)) {
            return;
        }
        if (!outboxSendingObservers.containsKey(message.getMailbox())) {
            OutboxSendingObserver outboxSendingObserver = new OutboxSendingObserver(null);
            message.getMailbox().addObserver(outboxSendingObserver);
            outboxSendingObservers.put(message.getMailbox(), outboxSendingObserver);
        }
        sendingMessages.put(message, message.getMailbox());
    }

    /**
     * There is no per-message observer to detach, so the map is cleared directly.
     */
    void clearSendingMessages() {
        sendingMessages.clear();
        for (Entry<IMailbox, OutboxSendingObserver> mailboxObserver : outboxSendingObservers.entrySet()) {
            mailboxObserver.getKey().removeObserver(mailboxObserver.getValue());
        }
        outboxSendingObservers.clear();
    }

    void untrackSendingMessage(IMessage message) {
        if (sendingMessages.containsKey(message)) {
            IMailbox outbox = sendingMessages.get(message);
            sendingMessages.remove(message);
            if (sendingMessages.size() == 0 && outbox != null) {
                outbox.removeObserver(outboxSendingObservers.remove(outbox));
            } else if (outbox != null) {
                boolean needRemove = true;
                for (IMessage sendingMessage : sendingMessages.keySet()) {
                    if (sendingMessage.getMailbox() == outbox) {
                        needRemove = false;
                        break;
                    }
                }
                if (needRemove) {
                    outbox.removeObserver(outboxSendingObservers.remove(outbox));
                }
            }
        }
    }

    /**
     * Returns the live key view, so later track and untrack calls show through it.
     */
    Collection<IMessage> getInboxMessages() {
        return inboxMessages.keySet();
    }

    /**
     * Returns 0 for a message not tracked as failed.
     */
    int getFailureCode(IMessage message) {
        Pair<Integer, IMailbox> pair = failedMessages.get(message);
        if (pair != null) {
            Integer code = pair.first;
            if (code != null) {
                return code;
            }
        }
        return 0;
    }

    int getInboxMessageCount() {
        return inboxMessages.size();
    }

    /**
     * The map keeps no insertion order, so "first" is whichever key iteration yields first.
     */
    IMessage getFirstInboxMessage() {
        if (0 == inboxMessages.size()) {
            return null;
        }
        return inboxMessages.keySet().iterator().next();
    }

    /**
     * Removing entries during these loops is allowed because the iterators are weakly consistent.
     * The account's failed messages go through showFailedMessageNotification, which untracks them
     * and cancels their send notification.
     */
    void removeAccountMessages(IAccount account) {

        for (IMessage message : inboxMessages.keySet()) {
            if (message.getAccount() == account) {
                untrackInboxMessage(message);
            }
        }
        // This dismisses all notifications, not only those of this account.
        NotificationManager.getInstance().dismissAll();

        for (IMessage message : failedMessages.keySet()) {
            if (message.getAccount() == account) {
                showFailedMessageNotification(message);
            }
        }

        for (IMessage message : sendingMessages.keySet()) {
            if (message.getAccount() == account) {
                untrackSendingMessage(message);
                NotificationManager.getInstance().onSendingMessageRemoved(message);
            }
        }
    }

    /**
     * Only tracked messages are acted on; for others this call changes nothing.
     */
    final void removeInboxNotification(IMessage message) {
        if (inboxMessages.containsKey(message)) {
            untrackInboxMessage(message);
            NotificationManager.getInstance().dismissAll();
            if (message.getAccount() != null) {
                message.getAccount().setOutgoingPort(1);
            }
        }

    }

    /**
     * There are three cases. A tracked message that is now read is untracked and notifications are
     * dismissed. A tracked unread message schedules a refresh. An untracked unread message is
     * treated as new.
     */
    final void onInboxMessageChanged(IMessage message) {
        if (inboxMessages.containsKey(message)) {
            if (message.isRead()) {
                untrackInboxMessage(message);
                NotificationManager.getInstance().dismissAll();
                if (message.getAccount() != null) {
                    message.getAccount().setOutgoingPort(1);
                }
            } else {
                NotificationManager.getInstance().scheduleRefresh(message);
            }
        } else if (!message.isRead()) {
            NotificationManager.getInstance().updateForNewMessage(message);
        }
    }

    /**
     * Acts only when the message is tracked with a failure code: it stops tracking the message,
     * then cancels its send notification. Without an account, only the untracking happens.
     */
    final void showFailedMessageNotification(IMessage message) {
        Integer code = null;
        if (failedMessages.containsKey(message)) {
            Pair<Integer, IMailbox> pair = failedMessages.get(message);
            code = pair.first;
        }
        if (code != null) {
            untrackFailedMessage(message);
            if (message.getAccount() != null) {
                NotificationManager.getInstance().cancelSendNotification(code, message, message.getAccount());
            }
        }
    }

    /**
     * Only message updates and removals in an observed inbox trigger any work.
     */
    private class InboxObserver extends MailboxObserver {

        public InboxObserver(IBaseMailbox mailbox) {
            super(mailbox);
        }

        @Override
        public void onMailboxUpdated(IMailbox mailbox) {
        }

        @Override
        public void onMailboxAdded(IMailbox mailbox) {
        }

        @Override
        public void onMessageAdded(IMessage message) {
        }

        @Override
        public void onMessagesAdded(Collection<IMessage> messages) {
        }

        @Override
        public void onConversationAdded(IConversation conversation) {
        }

        @Override
        public void onConversationsUpdated(Collection<IConversation> conversations) {
        }

        @Override
        public void onMessageUpdated(final IMessage message) {
            // The work is posted to the UI handler, so map changes and notification calls run on
            // that handler's thread.
            UIEnvironmentUtils.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    removeInboxNotification(message);
                }
            });
        }

        @Override
        public void onMessagesRemoved(Collection<IMessage> messages) {
            // A removed message is handled like an updated one: if it is tracked, its notification
            // is dismissed.
            for (IMessage message : messages) {
                onMessageUpdated(message);
            }
        }

        @Override
        public void onConversationUpdated(IConversation conversation) {
        }

        @Override
        public void onConversationsRemoved(Collection<IConversation> conversations) {
        }

        @Override
        public void onConversationRemoved(IConversation conversation) {
        }

        @Override
        public void onBaseMailboxChanged(IBaseMailbox mailbox) {
        }
    }

    /**
     * Only removal of the message triggers any work.
     */
    private class NewMessageObserver extends MessageObserver {

        public NewMessageObserver(IMessage message) {
            super(message);
        }

        @Override
        public void onMessageUpdated(IMessage message) {
        }

        @Override
        public void onMessageRemoved(final IMessage message) {
            // This runs on the UI handler's thread, like the mailbox observers.
            UIEnvironmentUtils.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onInboxMessageChanged(message);
                }
            });
        }

        @Override
        public void onAttachmentAdded(IAttachment attachment) {
        }

        @Override
        public void onAttachmentRemoved(IAttachment attachment) {
        }
    }

    /**
     * Any update or removal of a tracked failed message in the outbox untracks it and cancels its
     * send notification.
     */
    private class OutboxSendFailedObserver extends MailboxObserver {

        public OutboxSendFailedObserver(IBaseMailbox mailbox) {
            super(mailbox);
        }

        @Override
        public void onMailboxUpdated(IMailbox mailbox) {
        }

        @Override
        public void onMailboxAdded(IMailbox mailbox) {
        }

        @Override
        public void onMessageAdded(IMessage message) {
        }

        @Override
        public void onMessagesAdded(Collection<IMessage> messages) {
        }

        @Override
        public void onConversationAdded(IConversation conversation) {
        }

        @Override
        public void onConversationsUpdated(Collection<IConversation> conversations) {
        }

        @Override
        public void onMessageUpdated(final IMessage message) {
            UIEnvironmentUtils.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showFailedMessageNotification(message);
                }
            });
        }

        @Override
        public void onMessagesRemoved(Collection<IMessage> messages) {
            for (IMessage message : messages) {
                onMessageUpdated(message);
            }
        }

        @Override
        public void onConversationUpdated(IConversation conversation) {
        }

        @Override
        public void onConversationsRemoved(Collection<IConversation> conversations) {
        }

        @Override
        public void onConversationRemoved(IConversation conversation) {
        }

        @Override
        public void onBaseMailboxChanged(IBaseMailbox mailbox) {
        }
    }

    private class OutboxSendingObserver extends MailboxObserver {

        public OutboxSendingObserver(IBaseMailbox mailbox) {
            super(mailbox);
        }

        @Override
        public void onMailboxUpdated(IMailbox mailbox) {
        }

        @Override
        public void onMailboxAdded(IMailbox mailbox) {
        }

        @Override
        public void onMessageAdded(IMessage message) {
        }

        @Override
        public void onMessagesAdded(Collection<IMessage> messages) {
        }

        @Override
        public void onConversationAdded(IConversation conversation) {
        }

        @Override
        public void onConversationsUpdated(Collection<IConversation> conversations) {
        }

        @Override
        public void onMessageUpdated(final IMessage message) {
            // The sending notification is cleared for every updated message, tracked or not.
            // Untracking follows only for tracked ones.
            UIEnvironmentUtils.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    NotificationManager.getInstance().onSendingMessageRemoved(message);
                    if (sendingMessages.containsKey(message)) {
                        untrackSendingMessage(message);
                    }
                }
            });
        }

        @Override
        public void onMessagesRemoved(Collection<IMessage> messages) {
            for (IMessage message : messages) {
                onMessageUpdated(message);
            }
        }

        @Override
        public void onConversationUpdated(IConversation conversation) {
        }

        @Override
        public void onConversationsRemoved(Collection<IConversation> conversations) {
        }

        @Override
        public void onConversationRemoved(IConversation conversation) {
        }

        @Override
        public void onBaseMailboxChanged(IBaseMailbox mailbox) {
        }
    }

}
