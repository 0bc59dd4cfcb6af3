/*
 * Presents a Conversation as one Thread entity inside either a Mailbox or a MailboxView. Flag,
 * read, follow-up and membership calls go to the Conversation, passing the container where needed.
 * Header, address, body and size getters read the cached latest message and fall back to null,
 * empty or zero values when none is cached. refreshFromSource keeps the cached message and its
 * timestamp current and asks the container to reposition the wrapper. Conversation updates
 * arriving at onAdded are re-emitted through Entity2's batched notifications, while per-message
 * add and remove events go straight to listeners.
 */
package com.eldaren.email.model;

import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.model.meta.IEntityMeta;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailboxListenerAdapter;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Observable2;
import com.eldaren.email.sync.model.Thread;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.exception.SimpleException;

import java.util.Collections;
import java.util.List;

class ConversationWrapper extends Entity2<MailboxListenerAdapter> implements Thread, HostAuthAccess {
    /**
     * The wrapped Conversation, which supplies the id, the message list and all flag state.
     */
    private Conversation entityMeta;
    // either a mailbox or mailbox view
    private Account3 entity;
    /**
     * Latest message of the conversation in the container, or null; every per-message getter below
     * reads it.
     */
    private MessageItem conversationEntity;
    /**
     * Timestamp of the cached latest message. getTimestamp returns it, and refreshFromSource
     * compares against it to decide whether the container must be told.
     */
    private long entityId;

    /**
     * Called with the observed Conversation when it reports an update; the cast fails for any
     * other observable.
     */
    @Override
    public void onAdded(Observable2 observable2) {
        onConversationChanged((Conversation) observable2);
    }

    /**
     * A removal event from the Conversation is forwarded to onConversationAttached, which does
     * nothing.
     */
    @Override
    public void onRemoved(Observable2 observable2) {
        onConversationAttached((Conversation) observable2);
    }

    /**
     * The account must be a Mailbox or a MailboxView, or the cast fails. super(true) marks the
     * wrapper as persisted, so saving never registers it as new.
     */
    ConversationWrapper(Conversation entity, Account3 account) {
        super(true);
        this.entityMeta = entity;
        this.entity = account;
        // A Mailbox asks the Conversation for its date and message in that mailbox, while a view
        // is asked for them with the Conversation as argument.
        if (account instanceof Mailbox) {
            this.entityId = entity.getMessageDate((Mailbox) account);
            this.conversationEntity = entity.getMessage((Mailbox) account);
        } else {
            this.entityId = ((MailboxView) account).latestValue(entity);
            this.conversationEntity = ((MailboxView) account).findLatestMessage(entity);
        }
    }

    @Override
    protected void prepareMeta() {

    }

    @Override
    protected void onSave() {

    }

    @Override
    protected void onDelete() {

    }

    @Override
    IEntityMeta getMeta() {
        return null;
    }

    @Override
    public Long getId2() {
        return entityMeta.getId2();
    }

    @Override
    public void setId2(long id) {
        throw new UnsupportedOperationException("conversation wrapper doesn't support setId");
    }

    /**
     * Always true, which keeps Entity2.ensureVersion from calling setId2 and reaching the
     * exception above.
     */
    @Override
    public boolean hasId() {
        return true;
    }

    /**
     * Together with the persisted flag, this means prepareSave never registers the wrapper with a
     * UnitOfWork.
     */
    @Override
    protected boolean needsSave() {
        return false;
    }

    @Override
    public List<MessageItem> getMessages() {
        return entityMeta.getMessages();
    }

    @Override
    public boolean moveTo(Message2 target) {
        return entityMeta.applyToMessages(target);
    }

    @Override
    public boolean delete() {
        return entityMeta.markAllRead();
    }

    public boolean isAllRead() {
        return entityMeta.isAllRead();
    }

    public boolean isAnyStarred() {
        return entityMeta.isAnyStarred();
    }

    /**
     * From here on, the per-message getters report only the cached latest message; with none
     * cached, booleans are false and numbers are 0.
     */
    @Override
    public boolean isDraft() {
        return conversationEntity != null && conversationEntity.isDraft();
    }

    @Override
    public boolean isAnswered() {
        return conversationEntity != null && conversationEntity.isReplied();
    }

    @Override
    public boolean isForwarded() {
        return conversationEntity != null && conversationEntity.isForwarded();
    }

    @Override
    public String getMessageId() {
        return conversationEntity != null ? conversationEntity.getMessageId() : null;
    }

    @Override
    public String getInReplyTo() {
        return conversationEntity != null ? conversationEntity.getInReplyTo() : null;
    }

    @Override
    public String getReferences() {
        return conversationEntity != null ? conversationEntity.getReferences() : null;
    }

    @Override
    public String getCc() {
        return conversationEntity != null ? conversationEntity.getCc() : null;
    }

    @Override
    public String getBcc() {
        return conversationEntity != null ? conversationEntity.getBcc() : null;
    }

    @Override
    public String getReplyTo() {
        return conversationEntity != null ? conversationEntity.getReplyTo() : null;
    }

    @Override
    public String getCharset() {
        return conversationEntity != null ? conversationEntity.getCharset() : null;
    }

    @Override
    public int getSequence() {
        return conversationEntity != null ? conversationEntity.getSequence() : 0;
    }

    @Override
    public EmailInformation getInformation() {
        return conversationEntity != null ? conversationEntity.getInformation() : null;
    }

    @Override
    public boolean isMeeting() {
        return conversationEntity != null && conversationEntity.isMeeting();
    }

    public int getMessageCount() {
        return this.entityMeta.getMessageCount();
    }

    /**
     * Star, read and follow-up changes are delegated to the Conversation together with the
     * container, unlike setSeen, which walks the messages itself.
     */
    public void setStarred(boolean isStarred) {
        this.entityMeta.setStarred(isStarred, entity);
    }

    @Override
    public void setRead(boolean isRead) throws SimpleException {
        this.entityMeta.setRead(isRead, entity);
    }

    /**
     * Sets seen on each message in the Conversation's list one at a time, without passing the
     * container.
     */
    @Override
    public void setSeen(boolean seen) {
        for (MessageItem message : getMessages()) {
            message.setSeen(seen);
        }
    }

    @Override
    public void setFlags(int state) {
        entityMeta.setFollowup(state, entity);
    }

    @Override
    public boolean hasAttachments() {
        return this.entityMeta.hasAttachmentFlag();
    }

    @Override
    public Folder getFolder() {
        return entityMeta.getAccount();
    }

    @Override
    public MessageItem getLatestMessage() {
        return conversationEntity;
    }

    @Override
    public boolean isRead() {
        return this.entityMeta.isAllRead();
    }

    @Override
    public int getImportance() {
        // With no cached message the importance defaults to 1 (normal), while the priority below
        // defaults to 0.
        return conversationEntity != null ? conversationEntity.getImportance() : 1;
    }

    @Override
    public int getPriority() {
        return conversationEntity != null ? conversationEntity.getPriority() : 0;
    }

    @Override
    public int getSize() {
        return conversationEntity != null ? conversationEntity.getSize() : 0;
    }

    @Override
    public int getBodyLength() {
        return conversationEntity != null ? conversationEntity.getBodyLength() : 0;
    }

    @Override
    public boolean isCalendarEvent() {
        return conversationEntity != null && conversationEntity.isCalendarEvent();
    }

    @Override
    public boolean isImportant() {
        return conversationEntity != null && conversationEntity.isImportant();
    }

    @Override
    public boolean isRemote() {
        return conversationEntity != null && conversationEntity.isRemote();
    }

    public int getFollowupState() {
        return this.entityMeta.getFollowupState();
    }

    /**
     * The message is cast to Mailbox and wrapped in a one-element list for containsAny, so other
     * Message2 types fail the cast.
     */
    @Override
    public boolean contains(Message2 message) {
        return this.entityMeta.containsAny(Collections.singletonList((Mailbox) message));
    }

    /**
     * Returns the timestamp cached at construction or by refreshFromSource, not one read live from
     * the message.
     */
    @Override
    public long getTimestamp() {
        return this.entityId;
    }

    /**
     * Subject falls back to an empty string rather than null, unlike the other string getters.
     */
    @Override
    public String getSubject2() {
        return this.conversationEntity != null ? this.conversationEntity.getSubject2() : "";
    }

    @Override
    public String getSender() {
        return this.conversationEntity != null ? this.conversationEntity.getSender() : null;
    }

    /**
     * Address arrays fall back to empty arrays, so callers can iterate them without a null check.
     */
    @Override
    public ServerConfig[] getFromConfigs() {
        return this.conversationEntity != null ? this.conversationEntity.getFromConfigs() : new EmailAddress[0];
    }

    @Override
    public ServerConfig getServerConfig() {
        return this.conversationEntity != null ? this.conversationEntity.getServerConfig() : null;
    }

    @Override
    public String getBody() {
        return this.conversationEntity != null ? this.conversationEntity.getBody() : null;
    }

    @Override
    public ServerConfig[] getCcConfigs() {
        return this.conversationEntity != null ? this.conversationEntity.getCcConfigs() : new EmailAddress[0];
    }

    @Override
    public String getHeader() {
        return this.conversationEntity != null ? this.conversationEntity.getHeader() : null;
    }

    @Override
    public ServerConfig[] getBccConfigs() {
        return this.conversationEntity != null ? this.conversationEntity.getBccConfigs() : new EmailAddress[0];
    }

    public boolean isAnyFlaggedMessage() {
        return this.entityMeta.isAnyFlagged();
    }

    @Override
    public String getPreview() {
        return this.conversationEntity != null ? this.conversationEntity.getPreview() : null;
    }

    @Override
    public ServerConfig[] getReplyToConfigs() {
        return this.conversationEntity != null ? this.conversationEntity.getReplyToConfigs() : new EmailAddress[0];
    }

    @Override
    public String getSnippet() {
        return this.conversationEntity != null ? this.conversationEntity.getSnippet() : null;
    }

    @Override
    protected void onDestroy() {
    }

    Conversation getConversation() {
        return this.entityMeta;
    }

    /**
     * Sends destroyed events to listeners and clears them, without Entity2.destroy's onDestroy
     * call or UnitOfWork deletion.
     */
    void destroyWrapper() {
        this.notifyDestroyed();
    }

    /**
     * When message2 is this wrapper's own Mailbox and message is the cached one, an update is sent
     * only if its timestamp moved (for example, cached 1000 and now 1500 stores 1500 and calls
     * updateConversation); a different message is adopted outright. When the container is a view
     * holding message2, the same timestamp check applies, but for a different message the view
     * picks the latest through findMessageFor. Any other source is ignored. The method is
     * synchronized, so the message and timestamp change together.
     */
    public synchronized void refreshFromSource(Message2 message2, MessageItem message) {
        if (message2 == entity) {
            if (message == conversationEntity) {
                long realTime = conversationEntity.getTimestamp();
                // Equal timestamps mean the position in the container is unchanged, so nothing is
                // sent.
                if (entityId == realTime) {
                    return;
                }
                entityId = realTime;
                ((Mailbox) message2).updateConversation((Thread) this);
            } else {
                // The passed message replaces the cached one without its timestamp being compared.
                this.conversationEntity = message;
                entityId = conversationEntity.getTimestamp();
                ((Mailbox) message2).updateConversation((Thread) this);
            }
        } else if (entity instanceof MailboxView) {
            MailboxView view = (MailboxView) entity;
            if (view.containsThread((Mailbox) message2)) {
                if (message == conversationEntity) {
                    long time = conversationEntity.getTimestamp();
                    if (entityId == time) {
                        return;
                    }

                    entityId = time;
                    view.moveConversation(this);
                } else {
                    // The view, not the passed message, decides the new latest message.
                    this.conversationEntity = view.findMessageFor(this);
                    entityId = conversationEntity.getTimestamp();
                    // Here the view is told through moveConversation rather than the mailbox
                    // through updateConversation.
                    view.moveConversation(this);
                }
            }
        }
    }

    /**
     * Listeners are called on a copy, so they can register or unregister during the callback; each
     * failure is logged and the remaining listeners are still called. Unlike notifyChanged,
     * delivery is immediate rather than batched.
     */
    public void notifyItemAdded(MessageItem item) {
        if (listeners != null && listeners.size() > 0) {
            for (MailboxListenerAdapter listener : getListenersCopy()) {
                try {
                    listener.onAdded(item);
                } catch (Throwable e) {
                    Logger2.exception(LogCategory.ENTITY, e,
                            "Error occurred when notify add message! %s", e.getMessage());
                }
            }
        }
    }

    /**
     * Same delivery rules as notifyItemAdded, calling onRemoved with the removed item.
     */
    public void notifyItemRemoved(MessageItem item) {
        if (listeners != null && listeners.size() > 0) {
            for (MailboxListenerAdapter listener : getListenersCopy()) {
                try {
                    listener.onRemoved(item);
                } catch (Throwable e) {
                    Logger2.exception(LogCategory.ENTITY, e,
                            "Error occurred when notify delete message! %s", e.getMessage());
                }
            }
        }
    }

    public void onConversationAttached(Conversation conversation) {

    }

    /**
     * Re-emits the Conversation's change through Entity2.notifyChanged, which defers to the active
     * UnitOfWork or queues a batched update.
     */
    public void onConversationChanged(Conversation conversation) {
        notifyChanged();
    }

    @Override
    public int getFollowUpState() {
        return entityMeta.getFollowupState();
    }

    /**
     * Routes through setFlags, which sets the Conversation's follow-up together with the
     * container.
     */
    @Override
    public void setFollowUpState(int state) {
        setFlags(state);
    }

    /**
     * Flagged is an alias for starred: reading checks isAnyStarred and writing calls setStarred.
     */
    @Override
    public boolean isFlagged() {
        return isAnyStarred();
    }

    @Override
    public void setFlagged(boolean flagged) {
        setStarred(flagged);
    }
}
