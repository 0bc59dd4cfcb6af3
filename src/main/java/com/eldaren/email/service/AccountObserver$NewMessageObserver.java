/*
 * Mailbox observer that raises a NewMessageEvent for each added message newer than its
 * conversation's last timestamp. Only onMessageAdded does work, whether called directly or once
 * per item by onMessagesAdded. The other callbacks are empty or forward to empty handlers, and the
 * entity callbacks first cast the entity to IMailbox. accountObserver is a back-reference to the
 * owner.
 */
package com.eldaren.email.service;

import com.eldaren.email.model.event.EventManager;
import com.eldaren.email.model.event.NewMessageEvent;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IConversation;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.model.MailboxObserver;
import com.eldaren.email.log.LogUtils;

import java.util.Collection;

class AccountObserver$NewMessageObserver extends MailboxObserver {
        final AccountObserver accountObserver;

        public AccountObserver$NewMessageObserver(AccountObserver accountObserver, IBaseMailbox mailbox) {
            super(mailbox);
            this.accountObserver = accountObserver;
        }

        @Override
        public void onMailboxUpdated(IMailbox mailbox) {

        }

        @Override
        public void onMailboxAdded(IMailbox mailbox) {

        }

        @Override
        public void onMessagesRemoved(Collection<IMessage> messages) {
            // Each removed message goes to onMessageUpdated, which does nothing here.
            for(IMessage message : messages) {
                onMessageUpdated(message);
            }
        }

        @Override
        public void onConversationAdded(IConversation conversation) {

        }

        @Override
        public void onConversationRemoved(IConversation conversation) {

        }

        @Override
        public void onConversationUpdated(IConversation conversation) {

        }

        @Override
        public void onConversationsUpdated(Collection<IConversation> conversations) {
        }

        @Override
        public void onConversationsRemoved(Collection<IConversation> conversations) {
        }

        @Override
        public void onMessageAdded(IMessage message) {
            // Only strictly newer messages count: timestamp 1000 against a last timestamp of 900
            // raises the event, but 900 against 900 does not. Null messages and messages without a
            // conversation are skipped.
            if(message != null && message.getConversation() != null
                    && message.getTimestamp() > message.getConversation().getLastTimestamp()) {
                NewMessageEvent event = new NewMessageEvent(message);
                EventManager.getInstance().enqueue(event);

                // The guard means the message id is formatted only when debug logging is on.
                if(LogUtils.debugEnabled) {
                    LogUtils.debug(EldarenService.TAG,
                            "new message onAdded notification message: %s", String.valueOf(message.getMessageId()));
                }
            }
        }

        @Override
        public void onMessagesAdded(Collection<IMessage> messages) {
            for (IMessage message : messages) {
                onMessageAdded(message);
            }
        }

        @Override
        public void onMessageUpdated(IMessage message) {

        }

        @Override
        public void onBaseMailboxChanged(IBaseMailbox innerMailbox) {

        }

        @Override
        public void onEntityChanged(IEntityBase entity) {
            // The cast throws ClassCastException for an entity that is not an IMailbox.
            onMailboxUpdated((IMailbox)entity);
        }

        @Override
        public void onEntityRemoved(IEntityBase entity) {
            onMailboxAdded((IMailbox)entity);
        }
    }
