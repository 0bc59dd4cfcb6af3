package com.eldaren.email.model;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.convert.MetaConverter;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.model.Operation.MarkOperation;
import com.eldaren.email.model.Operation.RetryableOperation;
import com.eldaren.email.model.meta.IBodyMeta;
import com.eldaren.email.model.meta.IMessageMeta;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.MessageListenerAdapter;
import com.eldaren.email.sync.model.SignedMessage.SignatureError;
import com.eldaren.email.sync.model.Thread;
import com.eldaren.email.send.dto.TaskFlag;
import com.eldaren.email.sync.model.TaskState2;
import com.eldaren.email.sync.model.Range;
import com.google.gson.Gson;
import com.eldaren.email.worker.AccountWorker;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The stored message entity of the program's model: one Message row (IMessageMeta) with its body,
 * attachments and the mailbox and account it belongs to. Like Mailbox, it keeps only a proxy of
 * its meta, so every setter marks the entity dirty for the unit of work.
 */
public abstract class MailMessage extends Entity2<MessageListenerAdapter> implements MessageItem {
    private final IMessageMeta meta;
    private Mailbox mailbox;
    private BodyEntity body;
    protected final List<Attachment> attachments = new ArrayList<Attachment>();
    private Conversation conversation;
    private Mailbox serverMailbox;
    private PendingOperationQueue operationQueue;
    private SendMessageHandler scheduledSend;
    private TaskState2 sendStatus;
    private Range sendProgress;
    private long nextRetryTime;

    MailMessage(IMessageMeta meta) {
        // Passes true only for a meta id above zero.
        super(meta.getId() != null && meta.getId() > 0L);
        this.meta = wrapMeta(meta);
    }

    private IMessageMeta wrapMeta(IMessageMeta meta) {
        Class<?>[] interfaces = new Class<?>[] { IMessageMeta.class };
        return (IMessageMeta) Proxy.newProxyInstance(meta.getClass().getClassLoader(), interfaces,
                new MetaInvocationHandler(meta, this, IMessageMeta.class));
    }

    @Override
    public IMessageMeta getMeta() {
        return meta;
    }

    @Override
    public Long getId2() {
        return Defaults.firstNonNull(meta.getId(), Defaults.ZERO_LONG);
    }

    @Override
    public void setId2(long id) {
        meta.setId(id);
    }

    /**
     * Saves only while the mailbox is a stored, non-search mailbox whose own save has begun, the
     * same rule Mailbox applies to its account.
     */
    @Override
    protected boolean needsSave() {
        return mailbox != null && !mailbox.isSearchMailbox() && mailbox.isDirty2();
    }

    @Override
    protected void prepareMeta() {
        if (mailbox != null) {
            meta.setMailboxKey(mailbox.getId2());
            if (mailbox.getAccount() != null) {
                meta.setAccountKey(mailbox.getAccount().getId2());
            }
        }
    }

    @Override
    protected void onSave() {
        // Saving cascades to the body.
        if (body != null) {
            body.prepareSave();
        }
    }

    @Override
    protected void onDelete() {
        // The body row belongs to this message and goes with it.
        if (body != null) {
            body.destroy();
        }
    }

    @Override
    protected void onDestroy() {
        clearListeners();
    }

    public Mailbox getMailbox() {
        return mailbox;
    }

    /**
     * Links the message to its mailbox without touching the stored keys; prepareMeta writes them
     * at save time.
     */
    void attachToMailbox(Mailbox mailbox) {
        this.mailbox = mailbox;
    }

    public void setMailbox(Mailbox mailbox) {
        this.mailbox = mailbox;
        if (mailbox != null) {
            meta.setMailboxKey(mailbox.getId2());
            if (mailbox.getAccount() != null) {
                meta.setAccountKey(mailbox.getAccount().getId2());
            }
        }
    }

    public Account2 getAccount() {
        return mailbox == null ? null : mailbox.getAccount();
    }

    public String getServerId() {
        return meta.getServerId();
    }

    public void setServerId(String serverId) {
        meta.setServerId(serverId);
    }

    public int getFlags() {
        return Defaults.firstNonNull(meta.getFlags(), Integer.valueOf(0)).intValue();
    }

    public boolean hasFlag(int flag) {
        return (getFlags() & flag) == flag;
    }

    public void addFlag(int flag) {
        meta.setFlags(getFlags() | flag);
    }

    public void clearFlag(int flag) {
        meta.setFlags(getFlags() & ~flag);
    }

    public void setFlags(int flags) {
        meta.setFlags(flags);
    }

    /**
     * The local receive time, or the server time when the message has none yet.
     */
    public long getTimestamp() {
        long timestamp = Defaults.firstNonNull(meta.getTimeStamp(), Long.valueOf(0L)).longValue();
        return timestamp <= 0 ? Defaults.firstNonNull(meta.getServerTimeStamp(), Long.valueOf(0L)).longValue() : timestamp;
    }

    public void setTimestamp(long when) {
        meta.setTimeStamp(when);
    }

    public boolean isRead() {
        return Defaults.firstNonNull(meta.getFlagRead(), Boolean.FALSE).booleanValue();
    }

    public String getSubject() {
        return Defaults.firstNonNull(meta.getSubject(), "");
    }

    public void setSubject(String subject) {
        meta.setSubject(subject);
    }

    public String getMessageId() {
        return meta.getMessageId();
    }

    public String getGmailMessageId() {
        return meta.getGmailMessageId();
    }

    public int getFlagLoaded() {
        return Defaults.firstNonNull(meta.getFlagLoaded(), Integer.valueOf(0)).intValue();
    }

    /**
     * Loads the stored body on first use; a message that was never saved, or has no body row yet,
     * gives null.
     */
    public BodyEntity getBodyOrNull() {
        if (body == null && getId2() > 0) {
            List<IBodyMeta> metas = MetaManager.getProvider().getMetaQueryHelper()
                    .findByIds(Collections.singletonList(getId2()));
            if (!metas.isEmpty()) {
                body = BodyEntity.createForAccount(this, metas.get(0));
            }
        }
        return body;
    }

    public boolean hasBody() {
        return body != null;
    }

    /**
     * Replaces the body with one built from the given meta, as a parsed or decrypted message
     * supplies it.
     */
    public void setBodyMeta(IBodyMeta bodyMeta) {
        body = BodyEntity.createForAccount(this, bodyMeta);
    }

    public List<Attachment> getAttachments2() {
        return new ArrayList<Attachment>(attachments);
    }

    /**
     * Flag 67108864 marks a clear-signed message, as MessageBridge chooses; every other message is
     * an SmimeMessage, which unpacks S/MIME content only when the message carries it.
     */
    public static MailMessage fromMeta(IMessageMeta meta) {
        int flags = Defaults.firstNonNull(meta.getFlags(), Integer.valueOf(0)).intValue();
        if ((flags & 67108864) == 67108864) {
            return new ClearSignedMessage(meta);
        }
        return new SmimeMessage(meta);
    }

    /**
     * A new, read, unsaved message with no flags, stamped with the current time.
     */
    public static MailMessage createDraft() {
        IMessageMeta meta = MetaManager.getFactory().createMessageMeta();
        meta.setFlagRead(true);
        meta.setTimeStamp(System.currentTimeMillis());
        return fromMeta(meta);
    }

    public long getId() {
        return getId2();
    }

    public long getEntityId() {
        return getId2();
    }

    public IMessageMeta getMessageMeta() {
        return meta;
    }

    public Long getServerTimeStamp() {
        return meta.getServerTimeStamp();
    }

    public boolean hasFlags(int flags) {
        return hasFlag(flags);
    }

    public void setFlagLoaded(int flagLoaded) {
        meta.setFlagLoaded(flagLoaded);
    }

    /**
     * Loaded means the whole body is there (flag 3); marking a message not loaded sets it back to
     * 1, so the body jobs fetch it again.
     */
    public boolean isLoaded() {
        return getFlagLoaded() == 3;
    }

    public void setLoaded(boolean loaded) {
        setFlagLoaded(loaded ? 3 : 1);
    }

    /**
     * Flag 1 marks a body that the body jobs still have to fetch (see setLoaded).
     */
    public boolean isPendingDownload() {
        return getFlagLoaded() == 1;
    }

    public boolean isFavorite() {
        return Defaults.firstNonNull(meta.getFlagFavorite(), Boolean.FALSE).booleanValue();
    }

    public void setFavorite(boolean favorite) {
        meta.setFlagFavorite(favorite);
    }

    /**
     * The stored message size; 0 when none is stored.
     */
    public int getSize() {
        return Defaults.firstNonNull(meta.getSize(), Integer.valueOf(0)).intValue();
    }

    public void setSize(int size) {
        meta.setSize(size);
    }

    public boolean hasAttachment() {
        return Defaults.firstNonNull(meta.getFlagAttachment(), Boolean.FALSE).booleanValue();
    }

    public String getTo() {
        return meta.getToList();
    }

    public void setTo(String to) {
        meta.setToList(to);
    }

    public String getFrom() {
        return meta.getFromList();
    }

    public String getCc() {
        return meta.getCcList();
    }

    public String getBcc() {
        return meta.getBccList();
    }

    public void setSnippet(String snippet) {
        meta.setSnippet(snippet);
    }

    public String getConversationId() {
        return meta.getConversationId();
    }

    public void setConversationId2(String conversationId) {
        meta.setConversationId(conversationId);
    }

    /**
     * The RFC 822 Message-ID, as the sibling Message reads it under this name.
     */
    public String getMessageId2() {
        return meta.getMessageId();
    }

    public void setMessageId2(String messageId) {
        meta.setMessageId(messageId);
    }

    /**
     * The sender's address.
     */
    public String getDisplayEmailRef() {
        return meta.getDisplayEmail();
    }

    public Long getTitleKey() {
        return meta.getTitleKey();
    }

    public String getThreadTopic() {
        return meta.getThreadTopic();
    }

    public String getClientId() {
        return meta.getClientId();
    }

    public void setReferenceItemId(String referenceItemId) {
        meta.setReferenceItemId(referenceItemId);
    }

    public void setGmailId(String gmailId) {
        meta.setGmailMessageId(gmailId);
    }

    public int getLastTruncationSize() {
        return Defaults.firstNonNull(meta.getLastTruncationSize(), Integer.valueOf(0)).intValue();
    }

    public void setLastTruncationSize(int size) {
        meta.setLastTruncationSize(size);
    }

    public String getProtocolSearchInfo() {
        return meta.getProtocolSearchInfo();
    }

    public String getCertChainData() {
        return meta.getCertChainData();
    }

    public Boolean getSignValid() {
        return meta.getSignValid();
    }

    /**
     * The S/MIME kinds MessageBridge tells apart: packed (134217728, 33554432, 268435456) or
     * clear-signed (67108864).
     */
    public boolean isSmime() {
        return hasFlag(134217728) || hasFlag(33554432) || hasFlag(268435456) || hasFlag(67108864);
    }

    /**
     * A message not yet on the server: it has no server id to be indexed under.
     */
    public boolean isNewMessage() {
        return TextUtils2.isEmpty(getServerId());
    }

    /**
     * Drops the lazily loaded body of a message with no unsaved changes, so the next
     * getBodyOrNull reads the stored row again.
     */
    public void noOp() {
        if (!isDirty2()) {
            body = null;
        }
    }

    public List<Attachment> getAttachmentList() {
        synchronized (attachments) {
            return new ArrayList<Attachment>(attachments);
        }
    }

    /**
     * Returns false when the attachment is already in the list.
     */
    public boolean addAttachment(EmailSummary summary) {
        Attachment attachment = (Attachment) summary;
        synchronized (attachments) {
            if (attachments.contains(attachment)) {
                return false;
            }
            attachments.add(attachment);
        }
        attachment.setMailMessage(this);
        notifyChanged();
        return true;
    }

    public void removeAttachment(IAttachment ia) {
        Attachment attachment = (Attachment) ia;
        boolean removed;
        synchronized (attachments) {
            removed = attachments.remove(attachment);
        }
        if (removed) {
            attachment.setMailMessage(null);
            notifyChanged();
        }
    }

    public void addListener(MessageListenerAdapter listener) {
        onAdded(listener);
    }

    public void removeListener(MessageListenerAdapter listener) {
        onRemoved(listener);
    }

    /**
     * The mailbox the message sits in on the server, looked up by the stored server uid; without
     * one it is the local mailbox.
     */
    public Mailbox getServerMailbox() {
        if (serverMailbox == null && !TextUtils2.isEmpty(meta.getMailboxServerUid()) && getAccount() != null) {
            serverMailbox = getAccount().findMailboxByServerId(meta.getMailboxServerUid());
        }
        return serverMailbox == null ? mailbox : serverMailbox;
    }

    Conversation getConversationLink() {
        return conversation;
    }

    void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    /**
     * The conversation's view in this message's mailbox.
     */
    public Thread getConversationMailbox() {
        if (conversation == null || mailbox == null) {
            return null;
        }
        return mailbox.getConversation(conversation.getId2());
    }

    /**
     * Joins the account's conversation with this message's key, creating it when the account has
     * none yet.
     */
    void fillConversation() {
        Account2 account = getAccount();
        if (account == null) {
            return;
        }
        long key = Conversation.computeConversationId(this);
        Conversation found = account.getThread(key);
        if (found == null) {
            found = new Conversation(key, account);
            account.addThread(found);
        }
        found.addMessage(this);
    }

    public AccountWorker getSyncer() {
        return getAccount() == null ? null : getAccount().getWorker();
    }

    private synchronized PendingOperationQueue getOperationQueue() {
        if (operationQueue == null) {
            operationQueue = new PendingOperationQueue(this);
        }
        return operationQueue;
    }

    /**
     * Checks the operation against the queue's rules, then records it.
     */
    public void addOperation(Operation operation) {
        PendingOperationQueue queue = getOperationQueue();
        queue.addOperation(operation);
        queue.storeOperation(operation);
    }

    /**
     * Restores operations read back from the store; they were checked when first added.
     */
    public void addOperations(List<Operation> operations) {
        PendingOperationQueue queue = getOperationQueue();
        for (Operation operation : operations) {
            queue.storeOperation(operation);
        }
    }

    public Operation getOperation(OperationType type) {
        return getOperationQueue().getOperation(type);
    }

    public Operation getPendingOperation(OperationType type) {
        return getOperationQueue().getOperation(type);
    }

    /**
     * Hands the pending operation of the type to the up-sync as the running one.
     */
    public Operation findOperation(OperationType type) {
        return getOperationQueue().extractOperation(type);
    }

    public Collection<MarkOperation> getOperations() {
        return getOperationQueue().extractAllFlagOperations();
    }

    public void removeFromQueue(Operation operation) {
        getOperationQueue().removeOperation(operation);
    }

    /**
     * Drops the running operation of the type, or else the pending one.
     */
    public void removeOperation(OperationType type) {
        PendingOperationQueue queue = getOperationQueue();
        Operation running = queue.getRunningOperation(type);
        if (running != null) {
            queue.discardOperation(running);
        } else {
            Operation pending = queue.getOperation(type);
            if (pending != null) {
                queue.removeOperation(pending);
            }
        }
    }

    /**
     * Folds the running operation of the type back into the pending one, for the next up-sync.
     */
    public void retry(OperationType type) {
        getOperationQueue().mergeByType(type);
    }

    public void giveUp(OperationType type) {
        Logger2.warn(LogCategory.ENTITY, "give up operation %s of message %s", type, getServerId());
        PendingOperationQueue queue = getOperationQueue();
        Operation running = queue.getRunningOperation(type);
        if (running != null) {
            queue.discardOperation(running);
        }
    }

    public void clearOperations() {
        getOperationQueue().clear();
    }

    /**
     * A dispatched operation is sent by the account's up-sync.
     */
    public void execute(RetryableOperation operation) {
        AccountWorker worker = getSyncer();
        if (worker != null) {
            worker.requestSync();
        }
    }

    /**
     * Refreshes the mailbox ids of the pending operations and asks the account to sync them.
     */
    public void resumePending() {
        if (operationQueue == null) {
            return;
        }
        operationQueue.flush();
        AccountWorker worker = getSyncer();
        if (worker != null) {
            worker.requestSync();
        }
    }

    /**
     * Queues an append of this message to its server mailbox, due delay milliseconds from now. A
     * rejected operation is logged, not rethrown.
     */
    public void upload(long delay, int uidNext) {
        if (mailbox == null || TextUtils2.isEmpty(mailbox.getSubject())) {
            Logger2.warn(LogCategory.ENTITY, "Try to upload message which is not in any server mailbox.");
            return;
        }
        setTimestamp(System.currentTimeMillis());
        try {
            addOperation(OperationFactory.createAppend(mailbox, this, delay, uidNext));
        } catch (Exception e) {
            Logger2.error(LogCategory.ENTITY, "upload message fail. " + e.toString());
        }
    }

    public void sendNow() {
        upload(0L, 1);
    }

    /**
     * Records the move for the server and moves the message between the local mailboxes. A
     * rejected operation (a local message, a POP account) is logged and the local move still
     * happens.
     */
    public void moveToMailbox(Mailbox target) {
        Mailbox origin = mailbox;
        if (target == null || origin == null || target == origin) {
            return;
        }
        try {
            addOperation(OperationFactory.createMove(origin, this, target));
        } catch (Exception e) {
            Logger2.warn(LogCategory.ENTITY, "move operation rejected: " + e.toString());
        }
        origin.removeMessageFromMailbox(this);
        target.addMessage(this);
    }

    @Override
    public String getTaggedInformation() {
        return meta.getFilterInformation();
    }

    @Override
    public String getReferenceId() {
        return meta.getReferenceId();
    }

    @Override
    public void moveTo(Message2 target) {
        moveToMailbox((Mailbox) target);
    }

    /**
     * Removes the message and its rows locally, with no server operation.
     */
    public void deleteSoftly() {
        if (operationQueue != null) {
            operationQueue.clear();
        }
        if (mailbox != null) {
            mailbox.removeMessageFromMailbox(this);
        }
        destroy();
    }

    public SendMessageHandler getScheduledSend() {
        return scheduledSend;
    }

    public SendMessageHandler createScheduledSend() {
        scheduledSend = new SendMessageHandler(this);
        return scheduledSend;
    }

    public void setVipFlag(boolean vip) {
        meta.setFlagVIP(vip);
    }

    @Override
    public boolean isFromVip() {
        return Defaults.firstNonNull(meta.getFlagVIP(), Boolean.FALSE).booleanValue();
    }

    /**
     * The follow-up flag, stored as JSON the way FollowUpOperation reads it.
     */
    public TaskFlag getFollowUpFlag() {
        return new Gson().fromJson(meta.getFollowUp(), TaskFlag.class);
    }

    public void setFollowUp(TaskFlag followUp) {
        meta.setFollowUp(new Gson().toJson(followUp));
    }

    /**
     * The follow-up state as the flag's status (0 none, 1 complete, 2 flagged); 0 without a flag.
     */
    public int getFollowUpValue() {
        TaskFlag flag = getFollowUpFlag();
        return flag == null || flag.getStatus() == null ? 0 : flag.getStatus().intValue();
    }

    public void setFollowUp(int followupState) {
        setFollowUp(FollowUpFlags.build(followupState, getFollowUpFlag()));
    }

    public void setSendTime(long sendTime) {
        meta.setScheduleTime(sendTime);
    }

    /**
     * The time a scheduled send is due (SendMessageReceiver's alarm); 0 when none is stored.
     */
    @Override
    public long getScheduledTime() {
        return Defaults.firstNonNull(meta.getScheduleTime(), Long.valueOf(0L)).longValue();
    }

    @Override
    public void setScheduledTime(long time) {
        setSendTime(time);
    }

    /**
     * A send is queued or running (the send handler's status).
     */
    @Override
    public boolean isSending() {
        return sendStatus == TaskState2.PENDING || sendStatus == TaskState2.RUNNING;
    }

    /**
     * When the send retried through retrySend is due; 0 before any retry.
     */
    @Override
    public long getNextRetryTime() {
        return nextRetryTime;
    }

    /**
     * The draft (in the account's drafts mailbox) whose source is this message, i.e. a reply or
     * forward of it saved earlier; null when there is none.
     */
    @Override
    public MessageItem getLinkedMessage() {
        Mailbox drafts = getAccount() != null ? getAccount().findMailboxByType(3) : null;
        if (drafts != null) {
            for (MailMessage draft : drafts.getMessages()) {
                if (getId2().equals(draft.getMeta().getSourceMessage())) {
                    return draft;
                }
            }
        }
        return null;
    }

    /**
     * Sends again through the account's worker, delay milliseconds from now.
     */
    public void retrySend(long delay) {
        nextRetryTime = System.currentTimeMillis() + delay;
        AccountWorker worker = getSyncer();
        if (worker != null) {
            worker.scheduleMessageFetch(this, delay, false, scheduledSend);
        }
    }

    /**
     * The send handler's status and progress; listeners hear of each change.
     */
    public void setStatus(TaskState2 status) {
        this.sendStatus = status;
        notifyChanged();
    }

    public void setProgress(Range progress) {
        this.sendProgress = progress;
        notifyChanged();
    }

    public boolean isReplied() {
        return hasFlag(32768);
    }

    /**
     * Applies a flagged value reported by the server. While a MARK_STAR operation is pending the
     * local value wins, and the operation is dropped once the server reports the same value. With
     * no operation pending, the server value is taken.
     */
    public void setStarred(boolean starred) {
        Operation pending = getOperation(OperationType.MARK_STAR);
        if (pending != null) {
            if (isFavorite() == starred) {
                removeFromQueue(pending);
            }
        } else if (isFavorite() != starred) {
            setFavorite(starred);
        }
    }

    /**
     * Same rule as setStarred, for the read flag and MARK_READ.
     */
    public void setReadFlag(boolean read) {
        Operation pending = getOperation(OperationType.MARK_READ);
        if (pending != null) {
            if (isRead() == read) {
                removeFromQueue(pending);
            }
        } else if (isRead() != read) {
            meta.setFlagRead(read);
        }
    }

    /**
     * Same rule as setStarred, for bit 32768 (isReplied) and MARK_REPLY.
     */
    public void setRepliedFlag(boolean replied) {
        Operation pending = getOperation(OperationType.MARK_REPLY);
        if (pending != null) {
            if (isReplied() == replied) {
                removeFromQueue(pending);
            }
        } else if (isReplied() != replied) {
            if (replied) {
                addFlag(32768);
            } else {
                clearFlag(32768);
            }
        }
    }

    /**
     * S/MIME state, implemented by AbstractSmimeMessage and its subclasses.
     */
    public abstract SignatureError getSmimeState();

    public abstract boolean isSignValid();

    public abstract boolean verifySignature();

    public abstract boolean copySignatureFrom(MailMessage message);

    /**
     * The first address of the From list, or null when it has none.
     */
    public ServerConfig getFirstFromAddress() {
        EmailAddress[] from = EmailAddress.parseAddresses(meta.getFromList());
        return from == null || from.length == 0 ? null : from[0];
    }

    /**
     * Takes the local mailbox as the server mailbox again: the stored server uid is dropped, so
     * getServerMailbox answers the mailbox the message sits in.
     */
    void syncServerMailbox() {
        serverMailbox = null;
        meta.setMailboxServerUid(null);
    }

    /**
     * Refreshes the stored mailbox server ids of the pending operations.
     */
    void flushOperations() {
        if (operationQueue != null) {
            operationQueue.flush();
        }
    }

    /**
     * A snapshot of the stored message as the protocol layer's transfer object, built anew on each
     * call.
     */
    public com.eldaren.email.send.dto.MailMessage toRfcHeaders() {
        return MetaConverter.toMessageModel(meta);
    }

    /**
     * Ready to send: the body is fully loaded and every attachment has its data.
     */
    public boolean hasAllAttachmentsLoaded() {
        if (!isLoaded()) {
            return false;
        }
        for (Attachment attachment : getAttachmentList()) {
            if (!attachment.isDownloaded()) {
                return false;
            }
        }
        return true;
    }

    public Attachment findAttachmentById(Long id) {
        for (Attachment attachment : getAttachmentList()) {
            if (attachment.getId2() != null && attachment.getId2().equals(id)) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * True while a move of this message is still outstanding; sync then leaves the local message
     * as it is.
     */
    public boolean hasPendingSyncOperation() {
        return getOperationQueue().hasPendingMoveConflict();
    }

    public void setServerTimeStamp(Long serverTimeStamp) {
        meta.setServerTimeStamp(serverTimeStamp);
    }

    public void setProtocolSearchInfo(String protocolSearchInfo) {
        meta.setProtocolSearchInfo(protocolSearchInfo);
    }

    /**
     * The stored attachment with the same file name, ignoring case, takes the content id of the
     * given one. The attachment flag then follows whether any attachment is not inline.
     */
    public void mergeAttachment(Attachment attachment) {
        if (TextUtils2.isEmpty(attachment.getContentId())) {
            return;
        }
        List<Attachment> loaded = getAttachmentList();
        for (Attachment other : loaded) {
            if (other.getFileName() != null && other.getFileName().equalsIgnoreCase(attachment.getFileName())) {
                other.setContentId(attachment.getContentId());
                break;
            }
        }
        boolean hasAttachment = false;
        for (Attachment loadedAttachment : loaded) {
            if (!loadedAttachment.isInline()) {
                hasAttachment = true;
                break;
            }
        }
        if (hasAttachment != hasAttachment()) {
            meta.setFlagAttachment(hasAttachment);
            notifyChanged();
        }
    }

    /**
     * Removes the attachments whose lower-cased file name is in the set.
     */
    public void removeAttachmentsNamed(Collection<String> lowerCaseNames) {
        for (Attachment attachment : getAttachmentList()) {
            if (lowerCaseNames.contains(attachment.getFileName().toLowerCase())) {
                removeAttachment((IAttachment) attachment);
            }
        }
    }
}
