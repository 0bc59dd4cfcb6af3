package com.eldaren.email.service;

import com.eldaren.email.model.EntityBase;
import com.eldaren.email.model.EntityObserver;
import com.eldaren.email.model.Message;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks three sets of messages keyed by message id, each with its own observer: unread new
 * messages, messages with a send-failed notification, and messages being sent. Registering adds
 * the observer and the map entry together, and removal drops both.
 */
class NotificationMessageObserver {
    private EntityObserver newMessageObserver = new NewMessageObserver(this);
    private EntityObserver sendFailedMessageObserver = new SendFailedMessageObserver(this);
    private EntityObserver sendingMessageObserver = new SendingMessageObserver(this);

    /**
     * ConcurrentHashMap lets the unsynchronized accessors read and iterate while the synchronized
     * observer callbacks change the maps.
     */
    private final Map newMessages = new ConcurrentHashMap();
    private final Map notificationInfos = new ConcurrentHashMap();
    private final Map sendingMessages = new ConcurrentHashMap();

    /**
     * There is no duplicate check here, so registering the same id again calls addObserver again
     * and replaces the map entry.
     */
    void registerNewMessage(Message message) {
        if (message != null) {
            message.addObserver(newMessageObserver);
            newMessages.put(message.getId(), message);
        }
    }

    void unregisterNewMessage(Message message) {
        if (message != null) {
            message.removeObserver(newMessageObserver);
            newMessages.remove(message.getId());
        }
    }

    void registerNotification(Message message, int notificationID) {
        // Only the first registration for a message id is kept; a later call with another
        // notificationID is ignored.
        if (message != null && !notificationInfos.containsKey(message.getId())) {
            message.addObserver(sendFailedMessageObserver);
            notificationInfos.put(message.getId(), new MessageNotificationInfo(message, notificationID));
        }
    }

    void cancelNotification(Long messageId) {
        MessageNotificationInfo notification = (MessageNotificationInfo) notificationInfos.get(messageId);
        if (notification != null) {
            notification.message.removeObserver(sendFailedMessageObserver);
            notificationInfos.remove(messageId);
        }
    }

    void registerSendingMessage(Message message) {
        if (message != null && !sendingMessages.containsKey(message.getId())) {
            message.addObserver(sendingMessageObserver);
            sendingMessages.put(message.getId(), message);
        }
    }

    void clearSendingMessages() {
        // Observers are detached before the map is cleared so no dropped message keeps calling
        // back.
        Iterator messages = sendingMessages.values().iterator();
        while (messages.hasNext()) {
            Message next = (Message) messages.next();
            next.removeObserver(sendingMessageObserver);
        }
        sendingMessages.clear();
    }

    void removeSendingMessage(Long id) {
        // Null ids and -1 are ignored.
        if (id != null && !id.equals(-1L)) {
            if (sendingMessages.containsKey(id)) {
                Message message = (Message) sendingMessages.remove(id);
                message.removeObserver(sendingMessageObserver);
            }
        }
    }

    void clearNewMessages() {
        Iterator messages = newMessages.values().iterator();
        while (messages.hasNext()) {
            Message next = (Message) messages.next();
            next.removeObserver(newMessageObserver);
        }
        newMessages.clear();
    }

    /**
     * This is a live view of the map values, so later registrations and removals show through.
     */
    Collection getNewMessages() {
        return newMessages.values();
    }

    int getNotificationId(long messageId) {
        MessageNotificationInfo info = (MessageNotificationInfo) notificationInfos.get(messageId);
        // Returns 0 when no notification is registered for the id.
        return info != null ? info.notificationId : 0;
    }

    int getNewMessageCount() {
        return newMessages.size();
    }

    Message getFirstNewMessage() {
        // The map keeps no order, so "first" is whichever entry the iterator yields.
        return newMessages.size() == 0 ? null : (Message) newMessages.values().iterator().next();
    }

    /**
     * Does nothing unless the message is still tracked, so repeated callbacks do not resync the
     * counts twice.
     */
    final synchronized void onNewMessageRead(Message message) {
        if (newMessages.containsKey(message.getId())) {
            unregisterNewMessage(message);
            NotificationManager.getInstance().syncUnreadCount();
            message.getAccount().updateNewMessageCount();
        }
    }

    /**
     * There are three outcomes: tracked and read drops it and resyncs the counts, tracked and
     * unread re-notifies through the throttle, and untracked and unread is notified as new.
     */
    final synchronized void onNewMessageChanged(Message message) {
        if (newMessages.containsKey(message.getId())) {
            if (message.isRead()) {
                unregisterNewMessage(message);
                NotificationManager.getInstance().syncUnreadCount();
                message.getAccount().updateNewMessageCount();
            } else {
                NotificationManager.getInstance().throttleMessageNotification(message);
            }
        } else if (!message.isRead()) {
            NotificationManager.getInstance().notifyNewMessage2(message);
        }
    }

    /**
     * Does nothing if no failed-send notification is registered for this message.
     */
    final synchronized void updateSendFailedNotification(Message message) {
        MessageNotificationInfo info = (MessageNotificationInfo) notificationInfos.get(message.getId());
        if (info != null) {
            NotificationManager.getInstance().clearFailedNotification(info.notificationId, message, message.getAccount().getId().longValue());
        }
    }

    static class MessageNotificationInfo {
        Message message;
        Integer notificationId;

        MessageNotificationInfo(Message message, int notificationId) {
            this.message = message;
            this.notificationId = notificationId;
        }
    }

    static class NewMessageObserver implements EntityObserver {
        final NotificationMessageObserver owner;

        NewMessageObserver(NotificationMessageObserver observer) {
            this.owner = observer;
        }

        @Override
        public void onEntityChanged(EntityBase entity) {
            handleMessageChanged((Message) entity);
        }

        @Override
        public void onEntityRemoved(EntityBase entity) {
            handleMessageRemoved((Message) entity);
        }

        /**
         * onNewMessageRead already unregisters a tracked message; the second call still detaches
         * the observer when the message was not tracked.
         */
        public void handleMessageRemoved(Message message) {
            this.owner.onNewMessageRead(message);
            this.owner.unregisterNewMessage(message);
        }

        public void handleMessageChanged(Message message) {
            this.owner.onNewMessageChanged(message);
        }
    }

    static class SendFailedMessageObserver implements EntityObserver {
        final NotificationMessageObserver owner;

        SendFailedMessageObserver(NotificationMessageObserver observer) {
            this.owner = observer;
        }

        @Override
        public void onEntityChanged(EntityBase entity) {
            handleMessageChanged((Message) entity);
        }

        @Override
        public void onEntityRemoved(EntityBase entity) {
            handleSendFailed((Message) entity);
        }

        /**
         * The notification is cleared before cancelNotification, because
         * updateSendFailedNotification looks up the info that cancelNotification removes.
         */
        public void handleSendFailed(Message message) {
            this.owner.updateSendFailedNotification(message);
            this.owner.cancelNotification(message.getId());
            message.removeObserver(this);
        }

        /**
         * Changes are ignored; only removal acts.
         */
        public void handleMessageChanged(Message message) {
        }
    }

    static class SendingMessageObserver implements EntityObserver {
        final NotificationMessageObserver owner;

        SendingMessageObserver(NotificationMessageObserver observer) {
            this.owner = observer;
        }

        @Override
        public void onEntityChanged(EntityBase entity) {
            handleMessageChanged((Message) entity);
        }

        @Override
        public void onEntityRemoved(EntityBase entity) {
            handleSendingFinished((Message) entity);
        }

        /**
         * The message stays in sendingMessages until removeSendingMessage or clearSendingMessages
         * drops it.
         */
        public void handleSendingFinished(Message message) {
            NotificationManager.getInstance().cancelSendNotification(message.getId().longValue());
            message.removeObserver(this);
        }

        public void handleMessageChanged(Message message) {
        }
    }
}
