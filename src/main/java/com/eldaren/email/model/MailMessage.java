package com.eldaren.email.model;

import com.eldaren.email.helper.AddressUtils;
import com.eldaren.email.utils.common.HashUtility;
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

import com.eldaren.email.d.sort.MailUtils;
import com.eldaren.email.encoding.MimeWriter;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.filter.FilterManager;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.mailutil.AttachmentFiles;
import com.eldaren.email.mailutil.MessageCache;
import com.eldaren.email.mime.HeaderField;
import com.eldaren.email.mime.HeaderJsonUtil;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.quote.QuoteDecorator;
import com.eldaren.email.send.SendMailRequest;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.sync.model.EncryptionAlgorithm;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.HashAlgorithm;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.RangeSink;
import com.eldaren.email.sync.model.Recipient;
import com.eldaren.email.sync.model.Tag;
import com.eldaren.email.sync.model.TaskHolder;
import com.eldaren.email.task.BaseTaskListener;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
        return mailbox != null && !mailbox.isSearchMailbox() && mailbox.isPersisted();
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
        // Saving cascades to the body and the attachments.
        if (body != null) {
            body.prepareSave();
        }
        for (Attachment attachment : getAttachments()) {
            attachment.prepareSave();
        }
    }

    @Override
    protected void onDelete() {
        // The body row belongs to this message and goes with it.
        if (getBodyOrNull() != null) {
            body.destroy();
        }
    }

    @Override
    protected void onDestroy() {
        clearListeners();
        unregister();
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
        serverMailbox = null;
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

    /**
     * Also the normalized subject's hash (the title key), as mime.MessageBuilder sets it for mail
     * it reads: the conversation key reads it.
     */
    public void setSubject(String subject) {
        meta.setSubject(subject);
        meta.setTitleKey(HashUtility.hashToLong(AddressUtils.normalize(subject)));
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

    @Override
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

    public List<Attachment> getAttachments() {
        synchronized (attachments) {
            return new ArrayList<Attachment>(attachments);
        }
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
        // A draft is written on the device, so it has a body from the start for Draft to fill.
        MailMessage draft = fromMeta(meta);
        draft.setBodyMeta(MetaManager.getFactory().createBodyMeta());
        return draft;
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

    public void setConversationId(String conversationId) {
        meta.setConversationId(conversationId);
    }

    /**
     * The RFC 822 Message-ID, as the sibling Message reads it under this name.
     */
    public String getMessageId2() {
        return meta.getMessageId();
    }

    public void setMessageId(String messageId) {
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
        clearBody();
    }

    /**
     * Drops the lazily loaded body unless it has unsaved changes.
     */
    public void clearBody() {
        if (!isPersisted()) {
            body = null;
        }
    }

    /**
     * Drops all state read lazily (see reset), as when the mailbox holding the message is cleared.
     */
    public void clearState() {
        reset();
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
     * The up-sync has carried the operation out on the server: its running slot is freed.
     */
    public void execute(RetryableOperation operation) {
        getOperationQueue().discardOperation(operation);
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
            requestAccountSync();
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
        // The message shows in the target at once; until the server move is done, the origin stays
        // its server mailbox, where the up-sync finds it.
        Mailbox server = getServerMailbox();
        origin.removeMessageFromMailbox(this);
        attachToMailbox(null);
        // The uid is the origin's until the server move gives one in the target: the target takes
        // the message without it, so it stands for none of the target's own messages.
        String uid = getServerId();
        setServerId(null);
        target.addMessage(this);
        setServerId(uid);
        serverMailbox = server;
        requestAccountSync();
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
        for (RangeSink sink : copyRangeSinks()) {
            sink.addTaskState(status);
        }
        notifyChanged();
    }

    public void setProgress(Range progress) {
        this.sendProgress = progress;
        for (RangeSink sink : copyRangeSinks()) {
            sink.addRange(progress);
        }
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
        for (Attachment attachment : getAttachments()) {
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

    /**
     * The filter's classification, set by the filter manager (or parsed from the stored tag when
     * the account is built); UNKNOWN until then.
     */
    private EmailInformation information;
    private MessageItem sourceMessage;
    private final Set<BaseTaskListener> taskListeners = new LinkedHashSet<BaseTaskListener>();
    private final Set<RangeSink> rangeSinks = new LinkedHashSet<RangeSink>();
    private MessageItemCallback bodyCallback;

    @Override
    public EmailInformation getInformation() {
        return information == null ? EmailInformation.UNKNOWN : information;
    }

    @Override
    public void setInformation(EmailInformation information) {
        this.information = information;
        notifyChanged();
    }

    /**
     * Drops the classification only when it is the given one.
     */
    @Override
    public void removeInformation(EmailInformation information) {
        if (this.information != null && this.information.equals(information)) {
            this.information = null;
            notifyChanged();
        }
    }

    @Override
    public FilterTag getFilterTag() {
        return information == null ? FilterTag.UNKNOWN : information.getTag();
    }

    /**
     * Classifies the message again with the filter manager.
     */
    void updateFilter() {
        EmailInformation classified = FilterManager.getInstance().classify(this);
        if (classified != null) {
            setInformation(classified);
        }
    }

    @Override
    public boolean isDraft() {
        return mailbox != null && mailbox.isDrafts();
    }

    /**
     * Sent or still waiting in the outbox.
     */
    @Override
    public boolean isSent() {
        return mailbox != null && (mailbox.isSent() || mailbox.isOutbox());
    }

    @Override
    public boolean isDeleted() {
        return mailbox != null && mailbox.isTrash();
    }

    /**
     * Moves the message into the account's trash (type 6), or back to the inbox (type 0).
     */
    @Override
    public void setDeleted(boolean deleted) {
        Account2 account = getAccount();
        if (account == null || deleted == isDeleted()) {
            return;
        }
        Mailbox target = account.findMailboxByType(deleted ? 6 : 0);
        if (target != null) {
            moveToMailbox(target);
        }
    }

    /**
     * A result of a remote search, not a stored message of the mailbox.
     */
    @Override
    public boolean isRemote() {
        return mailbox != null && mailbox.isSearchMailbox();
    }

    @Override
    public Folder getFolder() {
        return getAccount();
    }

    @Override
    public void setMessage(Message2 message) {
        moveToMailbox((Mailbox) message);
    }

    @Override
    public String getSubject2() {
        return getSubject();
    }

    @Override
    public String getSnippet() {
        return meta.getSnippet();
    }

    @Override
    public String getPreviewText() {
        return meta.getSnippet();
    }

    @Override
    public void setPreview(String preview) {
        setSnippet(preview);
    }

    /**
     * The length of the snippet; 0 when the message shows no text.
     */
    @Override
    public int getBodyLength() {
        String snippet = getSnippet();
        return snippet == null ? 0 : snippet.length();
    }

    /**
     * The plain text of the body, or its HTML when it has no text.
     */
    @Override
    public String getBody() {
        BodyEntity current = getBodyOrNull();
        if (current == null) {
            return null;
        }
        return TextUtils2.isEmpty(current.getDisplayName()) ? current.getNickname() : current.getDisplayName();
    }

    @Override
    public String getBodyText() {
        BodyEntity current = getBodyOrNull();
        return current == null ? null : current.getDisplayName();
    }

    @Override
    public boolean isHtml() {
        BodyEntity current = getBodyOrNull();
        return current != null && !TextUtils2.isEmpty(current.getNickname());
    }

    @Override
    public Recipient getRecipient() {
        return getBodyOrNull();
    }

    /**
     * The readable body a signature covers; SmimeMessage answers the decrypted one.
     */
    @Override
    public Recipient getSignatureRecipient() {
        return getBodyOrNull();
    }

    /**
     * The extended header fields as stored, in their JSON form.
     */
    @Override
    public String getHeader() {
        return meta.getExtendedHeaderFields();
    }

    @Override
    public HeaderField getHeader(String name) {
        return HeaderJsonUtil.fromJson(meta.getExtendedHeaderFields()).get(name);
    }

    @Override
    public void setHeader(String header) {
        meta.setExtendedHeaderFields(header);
    }

    /**
     * The To list (the calendar sync logs it as the invitation's addressees).
     */
    @Override
    public String getPreview() {
        return getTo();
    }

    @Override
    public String getReplyTo() {
        return meta.getReplyToList();
    }

    @Override
    public String getInReplyTo() {
        return meta.getInReplyToId();
    }

    @Override
    public String getReferences() {
        return meta.getReferenceId();
    }

    @Override
    public void setCc(String cc) {
        meta.setCcList(cc);
    }

    @Override
    public void setBcc(String bcc) {
        meta.setBccList(bcc);
    }

    /**
     * The sender's address: the stored display address, else the first From address.
     */
    @Override
    public String getSender() {
        if (!TextUtils2.isEmpty(meta.getDisplayEmail())) {
            return meta.getDisplayEmail();
        }
        ServerConfig from = getFirstFromAddress();
        return from == null ? null : from.getAddress();
    }

    @Override
    public String getSenderName() {
        if (!TextUtils2.isEmpty(meta.getDisplayName())) {
            return meta.getDisplayName();
        }
        ServerConfig from = getFirstFromAddress();
        return from == null ? null : from.getPersonal();
    }

    /**
     * Stores the From list and takes the sender's name and address from its first entry.
     */
    @Override
    public void setSender(String sender) {
        meta.setFromList(sender);
        ServerConfig from = getFirstFromAddress();
        if (from != null) {
            meta.setDisplayEmail(from.getAddress());
            meta.setDisplayName(from.getPersonal());
        }
    }

    /**
     * The From list.
     */
    @Override
    public ServerConfig[] getFromConfigs() {
        return EmailAddress.parseAddresses(meta.getFromList());
    }

    @Override
    public ServerConfig getServerConfig() {
        return getFirstFromAddress();
    }

    /**
     * The To list.
     */
    @Override
    public ServerConfig[] getBccConfigs() {
        return EmailAddress.parseAddresses(meta.getToList());
    }

    @Override
    public ServerConfig[] getCcConfigs() {
        return EmailAddress.parseAddresses(meta.getCcList());
    }

    @Override
    public ServerConfig[] getReplyToConfigs() {
        return EmailAddress.parseAddresses(meta.getReplyToList());
    }

    /**
     * The Bcc list.
     */
    @Override
    public ServerConfig[] getServerConfigs() {
        return EmailAddress.parseAddresses(meta.getBccList());
    }

    /**
     * Importance as stored: 0 low, 1 normal (also when none is stored), 2 high.
     */
    @Override
    public int getImportance() {
        return Defaults.firstNonNull(meta.getImportance(), Integer.valueOf(1)).intValue();
    }

    @Override
    public void setImportance(int importance) {
        meta.setImportance(importance);
    }

    @Override
    public boolean isImportant() {
        return getImportance() == 2;
    }

    /**
     * The importance under the name the draft and the sent headers give it (priority).
     */
    @Override
    public int getPriority() {
        return getImportance();
    }

    @Override
    public void setPriority(int priority) {
        setImportance(priority);
    }

    /**
     * Sensitivity as stored: 0 none (also when none is stored), 1 personal, 2 private, 3
     * confidential.
     */
    @Override
    public int getSensitivity() {
        return Defaults.firstNonNull(meta.getSensitivity(), Integer.valueOf(0)).intValue();
    }

    @Override
    public void setSensitivity(int sensitivity) {
        meta.setSensitivity(sensitivity);
    }

    @Override
    public boolean isMeeting() {
        return !TextUtils2.isEmpty(meta.getMeetingInfo());
    }

    @Override
    public String getMeetingInfo() {
        return meta.getMeetingInfo();
    }

    /**
     * Replaces the response bits the list reads (accept 128, tentative 512, decline 256, as
     * MailUtils.toFlagMask gives them) and queues the reply to the server.
     */
    @Override
    public void setMeetingResponse(int response) {
        clearFlag(128 | 256 | 512);
        addFlag(MailUtils.toFlagMask(response));
        AccountWorker worker = getSyncer();
        if (worker != null) {
            worker.queueMessage(this, response);
        }
    }

    @Override
    public boolean isCertificateInstalled() {
        ServerConfig from = getFirstFromAddress();
        return from != null && SecurityFacade.getInstance().isTrusted(from.getAddress());
    }

    /**
     * Flag 8388608 marks a message that carries a calendar event (Draft sets it).
     */
    @Override
    public boolean isCalendarEvent() {
        return hasFlag(8388608);
    }

    /**
     * A forwarded event is referred to by collection and item; Draft passes them as title and
     * location (setReferenceItemId).
     */
    @Override
    public void setEventTitle(String eventTitle) {
        meta.setReferenceCollectionId(eventTitle);
    }

    /**
     * The EAS message class: the one set, else a meeting request or a plain note.
     */
    private String messageClass;

    @Override
    public String getMessageClass() {
        if (messageClass != null) {
            return messageClass;
        }
        return isMeeting() ? "IPM.Schedule.Meeting.Request" : "IPM.Note";
    }

    @Override
    public void setMessageClass(String messageClass) {
        this.messageClass = messageClass;
    }

    @Override
    public long getReceivedTime() {
        return getTimestamp();
    }

    /**
     * The server's (sent) time, or the local time when the message has none.
     */
    @Override
    public long getSentTime() {
        long sent = Defaults.firstNonNull(meta.getServerTimeStamp(), Long.valueOf(0L)).longValue();
        return sent > 0 ? sent : getTimestamp();
    }

    @Override
    public void setDate(long date) {
        meta.setServerTimeStamp(date);
    }

    /**
     * Messages are removed from the store when this time has passed (the schedule time).
     */
    @Override
    public void setExpiry(long expiry) {
        meta.setScheduleTime(expiry);
    }

    @Override
    public void setReadTime(long timestamp) {
        meta.setMarkReadTimeStamp(timestamp);
    }

    /**
     * The index of the message in its mailbox's sequence; -1 when it is in none.
     */
    @Override
    public int getSequence() {
        return mailbox == null ? -1 : mailbox.getMessages().indexOf(this);
    }

    @Override
    public boolean hasAttachments() {
        return hasAttachment();
    }

    @Override
    public void setAttachmentCount(int attachmentCount) {
        meta.setFlagAttachment(attachmentCount > 0);
    }

    @Override
    public List<? extends EmailSummary> getRecipients() {
        return getAttachmentList();
    }

    @Override
    public Collection<? extends EmailSummary> getSummaries() {
        return getAttachmentList();
    }

    @Override
    public void addSummary(EmailSummary summary) {
        addAttachment(summary);
    }

    @Override
    public void removeSummary(EmailSummary summary) {
        removeAttachment(summary);
    }

    @Override
    public void removeAttachment(EmailSummary summary) {
        removeAttachment((IAttachment) summary);
    }

    /**
     * Drops every attachment of the message.
     */
    @Override
    public void clear() {
        for (Attachment attachment : getAttachments()) {
            removeAttachment((IAttachment) attachment);
        }
    }

    /**
     * The body's text and HTML charsets, set and read together.
     */
    @Override
    public String getCharset() {
        BodyEntity current = getBodyOrNull();
        return current == null ? null : current.getBodyMeta().getTextCharset();
    }

    @Override
    public void setCharset(String charset) {
        BodyEntity current = getBodyOrNull();
        if (current != null) {
            current.getBodyMeta().setTextCharset(charset);
            current.getBodyMeta().setHtmlCharset(charset);
        }
    }

    @Override
    public void setEncoding(String encoding) {
        BodyEntity current = getBodyOrNull();
        if (current != null) {
            current.getBodyMeta().setTextTransferEncoding(encoding);
            current.getBodyMeta().setHtmlTransferEncoding(encoding);
        }
    }

    /**
     * The body's HTML location, where a stored MIME file is kept.
     */
    @Override
    public void setMime(String mime) {
        BodyEntity current = getBodyOrNull();
        if (current != null) {
            current.getBodyMeta().setHtmlLocation(mime);
        }
    }

    @Override
    public void setFileName(String fileName) {
        BodyEntity current = getBodyOrNull();
        if (current != null) {
            current.getBodyMeta().setTextLocation(fileName);
        }
    }

    @Override
    public void setContentId(String fromContentId) {
        meta.setClientId(fromContentId);
    }

    @Override
    public String getSignature() {
        return meta.getSignAlgorithm();
    }

    @Override
    public void setSigned(boolean signed) {
        if (signed) {
            addFlag(1073741824);
        } else {
            clearFlag(1073741824);
        }
    }

    /**
     * Signed: opaque (134217728) or clear-signed (67108864).
     */
    @Override
    public boolean isSigned() {
        return hasFlag(134217728) || hasFlag(67108864);
    }

    @Override
    public boolean isSmimeSigned() {
        return hasFlag(134217728);
    }

    /**
     * Set when the reader is to open the message expanded.
     */
    private volatile boolean expanded;

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public boolean isExpandable() {
        return expanded;
    }

    /**
     * Set while the reader shows the body's translation.
     */
    private volatile boolean translated;

    @Override
    public boolean isTranslated() {
        return translated;
    }

    @Override
    public void setTranslated(boolean translated) {
        this.translated = translated;
    }

    /**
     * Encrypted content that has been decrypted.
     */
    @Override
    public boolean isDecrypted() {
        return isEncrypted() && hasBody();
    }

    public boolean isClearSigned() {
        return hasFlag(67108864);
    }

    @Override
    public boolean isEncrypted() {
        return hasFlag(33554432);
    }

    /**
     * An S/MIME message: smart reply and forward cannot carry it.
     */
    @Override
    public boolean isProtected() {
        return isSmime();
    }

    /**
     * The content comes as a whole MIME message (S/MIME), fetched and parsed as such.
     */
    public boolean isSynced() {
        return isSmime();
    }

    /**
     * Encrypted content that is not decrypted yet stays collapsed.
     */
    @Override
    public boolean isLocked() {
        return isEncrypted() && !hasBody();
    }

    /**
     * Remote images of a VIP sender load by themselves; those of junk mail never do.
     */
    @Override
    public boolean isImageLoadAllowed() {
        return isFromVip();
    }

    @Override
    public boolean isImageLoadBlocked() {
        return mailbox != null && mailbox.isSpam();
    }

    @Override
    public boolean isValid() {
        return isSignValid();
    }

    @Override
    public boolean isVerified() {
        return verifySignature();
    }

    @Override
    public SignatureError getSignatureError() {
        return getSmimeState();
    }

    @Override
    public String getEncryptionKey() {
        return meta.getEncryptCertAlias();
    }

    @Override
    public void setEncryptionKey(String encryptionKey) {
        meta.setEncryptCertAlias(encryptionKey);
    }

    @Override
    public EncryptionAlgorithm getEncryptionAlgorithm() {
        return meta.getEncryptionAlgorithm() == null ? null : EncryptionAlgorithm.fromCode(meta.getEncryptionAlgorithm());
    }

    @Override
    public void setEncryptionAlgorithm(EncryptionAlgorithm encryptionAlgorithm) {
        meta.setEncryptionAlgorithm(encryptionAlgorithm == null ? null : Integer.valueOf(encryptionAlgorithm.getCode()));
    }

    @Override
    public String getSigner() {
        return meta.getSignatureCertAlias();
    }

    @Override
    public void setSigner(String signer) {
        meta.setSignatureCertAlias(signer);
    }

    @Override
    public HashAlgorithm getHashAlgorithm() {
        return meta.getSignatureAlgorithm() == null ? null : HashAlgorithm.fromValue(meta.getSignatureAlgorithm());
    }

    @Override
    public void setHashAlgorithm(HashAlgorithm hashAlgorithm) {
        meta.setSignatureAlgorithm(hashAlgorithm == null ? null : Integer.valueOf(hashAlgorithm.getValue()));
    }

    /**
     * The message this one replies to or forwards, looked up by the stored id.
     */
    @Override
    public MessageItem getSourceMessage() {
        Long sourceId = meta.getSourceMessage();
        if (sourceMessage == null && sourceId != null && sourceId > 0) {
            try {
                sourceMessage = MailStore.getInstance().getMessage(sourceId);
            } catch (EntityException e) {
                Logger2.warn(LogCategory.ENTITY, "source message %s not found", sourceId);
            }
        }
        return sourceMessage;
    }

    /**
     * Links the reply or forward to its source: In-Reply-To becomes the source's Message-ID, and
     * References the source's References followed by that Message-ID (RFC 5322 3.6.4).
     */
    @Override
    public void setSource(MessageItem source) {
        sourceMessage = source;
        meta.setSourceMessage(source == null ? null : Long.valueOf(source.getId()));
        if (source != null && !TextUtils2.isEmpty(source.getMessageId())) {
            meta.setInReplyToId(source.getMessageId());
            String references = source.getReferences();
            meta.setReferenceId(TextUtils2.isEmpty(references) ? source.getMessageId()
                    : references + " " + source.getMessageId());
        }
    }

    /**
     * The contact (a Tag, keyed by its address) sent the message or is one of its To recipients.
     */
    @Override
    public boolean supports(Tag contact) {
        if (contact == null || TextUtils2.isEmpty(contact.getKey())) {
            return false;
        }
        String address = contact.getKey();
        if (address.equalsIgnoreCase(getSender())) {
            return true;
        }
        for (ServerConfig to : getBccConfigs()) {
            if (address.equalsIgnoreCase(to.getAddress())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isFlagged() {
        return isFavorite();
    }

    /**
     * Stars the message and records the change for the server.
     */
    @Override
    public void setFlagged(boolean flagged) {
        if (isFavorite() == flagged) {
            return;
        }
        setFavorite(flagged);
        if (canQueueServerOperation()) {
            addOperation(OperationFactory.createMarkStar(mailbox, this, flagged));
            requestAccountSync();
        }
    }

    @Override
    public int getFollowUpState() {
        return getFollowUpValue();
    }

    /**
     * Records the change for the server (with the flag it replaces; EAS accounts only, as for
     * conversations), then stores the new flag.
     */
    @Override
    public void setFollowUpState(int state) throws SimpleException {
        if (state == getFollowUpValue()) {
            return;
        }
        TaskFlag flag = FollowUpFlags.build(state, getFollowUpFlag());
        if (canQueueServerOperation() && getAccount().isEas()) {
            addOperation(OperationFactory.createFollowUp(mailbox, this, flag));
        }
        setFollowUp(flag);
        requestAccountSync();
    }

    /**
     * Marked for follow-up (follow-up state 2).
     */
    @Override
    public boolean isMarked() {
        return getFollowUpValue() == 2;
    }

    @Override
    public boolean isAnswered() {
        return isReplied();
    }

    /**
     * Only part of the content is loaded (a truncated or not yet fetched body).
     */
    @Override
    public boolean isPartial() {
        return !isLoaded();
    }

    /**
     * Bit 65536, next to the replied bit 32768.
     */
    @Override
    public boolean isForwarded() {
        return hasFlag(65536);
    }

    @Override
    public void setForwarded(boolean forwarded) {
        if (forwarded) {
            addFlag(65536);
        } else {
            clearFlag(65536);
        }
    }

    /**
     * Marks the message replied locally and records the change for the server.
     */
    @Override
    public void setReplied(boolean replied) throws SimpleException {
        if (isReplied() == replied) {
            return;
        }
        if (replied) {
            addFlag(32768);
        } else {
            clearFlag(32768);
        }
        if (canQueueServerOperation()) {
            addOperation(OperationFactory.createMarkReply(mailbox, this, replied));
            requestAccountSync();
        }
    }

    /**
     * Sets the read state, stamps the read time and records the change for the server.
     */
    @Override
    public void setRead(boolean read) throws SimpleException {
        if (isRead() == read) {
            return;
        }
        meta.setFlagRead(read);
        if (read) {
            setReadTime(System.currentTimeMillis());
        }
        if (canQueueServerOperation()) {
            addOperation(OperationFactory.createMarkRead(mailbox, this, read));
            requestAccountSync();
        }
    }

    @Override
    public void markRead() {
        try {
            setRead(true);
        } catch (SimpleException e) {
            Logger2.warn(LogCategory.ENTITY, "mark read rejected: " + e.toString());
        }
    }

    /**
     * The read state as the server reports it; no operation is recorded.
     */
    @Override
    public void setSeen(boolean seen) {
        setReadFlag(seen);
    }

    /**
     * Flag operations need a stored message on the server of a non-POP account.
     */
    private boolean canQueueServerOperation() {
        return mailbox != null && !isNewMessage() && getAccount() != null && !getAccount().isPop3();
    }

    private void requestAccountSync() {
        AccountWorker worker = getSyncer();
        if (worker != null) {
            worker.requestSync();
        }
    }

    /**
     * Deletes the message: outside the trash (type 6), drafts and outbox it moves to the trash;
     * otherwise a message on the server, or one with an append still queued, gets a delete
     * operation; then the local rows go.
     */
    @Override
    public void delete() throws SimpleException {
        Mailbox origin = mailbox;
        AccountWorker worker = getSyncer();
        Mailbox trash = getAccount() != null ? getAccount().findMailboxByType(6) : null;
        if (origin != null && trash != null && origin.getType() != 6 && origin.getType() != 3 && origin.getType() != 4) {
            moveToMailbox(trash);
            return;
        }
        if (origin != null && (!isNewMessage() || getOperationQueue().hasAppend())) {
            addOperation(OperationFactory.createDelete(origin, this));
        }
        if (origin != null) {
            origin.removeMessageFromMailbox(this);
        }
        destroy();
        if (worker != null) {
            worker.requestSync();
        }
    }

    /**
     * Set by the editing code while the message has changes it has not written yet.
     */
    private volatile boolean edited;

    @Override
    public boolean isDirty() {
        return edited;
    }

    public void setDirty(boolean dirty) {
        edited = dirty;
    }

    /**
     * Drops the state read lazily (the body and the source message), so the next access reads it
     * again; SmimeMessage also drops its decrypted content.
     */
    @Override
    public void reset() {
        noOp();
        sourceMessage = null;
    }

    /**
     * Reads the body again from the store and tells the listeners.
     */
    @Override
    public void refresh() {
        noOp();
        notifyChanged();
    }

    /**
     * An unsaved copy of the message, with its body and copies of its attachments. The copy is a
     * new message, on no server yet: it keeps no server id (an append of a copy with the draft's
     * id overwrote the message of that id in the target folder).
     */
    @Override
    public MessageItem copy() {
        IMessageMeta copiedMeta = (IMessageMeta) copyMeta();
        copiedMeta.setId(null);
        copiedMeta.setServerId(null);
        MailMessage copy = fromMeta(copiedMeta);
        BodyEntity current = getBodyOrNull();
        if (current != null) {
            IBodyMeta copiedBody = (IBodyMeta) current.getBodyMeta().copy();
            copiedBody.setId(null);
            copy.setBodyMeta(copiedBody);
        }
        for (Attachment attachment : getAttachments()) {
            copy.addAttachment((EmailSummary) attachment.copyWithContent());
        }
        return copy;
    }

    /**
     * Writes the message as an .eml file named fileName into the folder, creating the folder when
     * missing; withAttachments decides whether the attachments are written too. Any IO or mail
     * error gives false.
     */
    @Override
    public boolean saveAttachment(File folder, String fileName, boolean withAttachments) {
        if (!folder.exists() && !folder.mkdir()) {
            return false;
        }
        SendMailRequest request = sendRequestBuilder(false, withAttachments).build();
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(folder, fileName));
            MimeWriter.writeMessage(request, out, false);
            return true;
        } catch (IOException | BaseMailException e) {
            Logger2.warn(LogCategory.ENTITY, "Can not export mail: " + e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
        return false;
    }

    /**
     * The request the send jobs write the message from: its headers, body, attachments and the
     * message it replies to or forwards. saveToSent asks the server to keep a copy in Sent.
     */
    public SendMailRequest createSendRequest(boolean saveToSent) {
        return sendRequestBuilder(saveToSent, true).build();
    }

    /**
     * The message as a plain RFC 822 copy, for appending it to a server mailbox: not signed or
     * encrypted, and not saved to Sent.
     */
    public SendMailRequest buildRfcMessage() {
        return sendRequestBuilder(false, true).buildSimple();
    }

    private SendMailRequest.Builder sendRequestBuilder(boolean saveToSent, boolean withAttachments) {
        BodyEntity current = getBodyOrNull();
        List<MessageDetail> details = new ArrayList<MessageDetail>();
        if (withAttachments) {
            for (Attachment attachment : getAttachments()) {
                details.add(attachment.toDto());
            }
        }
        SendMailRequest.Builder builder = new SendMailRequest.Builder(toRfcHeaders())
                .withEnvelope(current == null ? null : current.getMailboxInfo())
                .withSaveToSent(saveToSent)
                .withAttachments(details)
                .withSubject(getSigner())
                .withCallback(getEncryptionAlgorithm())
                .withConfig(getHashAlgorithm());
        // The source of a reply or forward is referred to by its server id and the server id of
        // its mailbox (EAS ItemId and CollectionId).
        MessageItem source = getSourceMessage();
        if (source instanceof MailMessage) {
            Mailbox sourceMailbox = ((MailMessage) source).getServerMailbox();
            builder.withMessage(((MailMessage) source).toRfcHeaders(),
                    sourceMailbox == null ? null : sourceMailbox.getSubject());
        }
        // Signing uses the signer's alias with the hash algorithm; encrypting uses the sender's
        // own identity (its encryption key alias, looked up among the installed identities) and
        // the certificates stored for every recipient's address.
        for (ServerConfig to : getBccConfigs()) {
            builder.addCcRecipient(to.getAddress());
        }
        for (ServerConfig cc : getCcConfigs()) {
            builder.addCcRecipient(cc.getAddress());
        }
        for (ServerConfig bcc : getServerConfigs()) {
            builder.addCcRecipient(bcc.getAddress());
        }
        if (!TextUtils2.isEmpty(getEncryptionKey())) {
            builder.addRecipient(getEncryptionKey());
        }
        return builder;
    }

    /**
     * Queued for sending: the send handler is created if needed and the account's worker sends it,
     * at its scheduled time when that lies ahead, else now. Dequeuing cancels the send (a pending
     * one, or a running one before its last bytes) and moves the message back to the drafts.
     */
    @Override
    public void setQueued(boolean queued) {
        if (queued) {
            if (scheduledSend == null) {
                createScheduledSend();
            }
            long delay = getScheduledTime() - System.currentTimeMillis();
            retrySend(delay > 0 ? delay : 0L);
        } else {
            AccountWorker worker = getSyncer();
            if (worker != null) {
                worker.discardDraft(this);
            }
        }
    }

    /**
     * The send task; null while the message has none.
     */
    @Override
    public TaskHolder getTask() {
        return scheduledSend;
    }

    @Override
    public TaskHolder getTask(long id) {
        return id == getId() ? scheduledSend : null;
    }

    @Override
    public TaskHolder getTaskFor(boolean isToLoadNextPage) {
        return scheduledSend;
    }

    /**
     * Listeners for the body fetch that requestSync queues.
     */
    @Override
    public void addTaskListener(BaseTaskListener listener) {
        synchronized (taskListeners) {
            taskListeners.add(listener);
        }
    }

    @Override
    public void removeTaskListener(BaseTaskListener listener) {
        synchronized (taskListeners) {
            taskListeners.remove(listener);
        }
    }

    /**
     * Asks for the message's sync to the server: its append (e.g. a saved draft) is queued now.
     */
    @Override
    public void requestSync() {
        sendNow();
    }

    /**
     * Queues a fetch of the message's content (UI priority when asked), with the registered task
     * listeners.
     */
    @Override
    public void requestFullBody(boolean uiPriority) {
        AccountWorker worker = getSyncer();
        if (worker == null) {
            return;
        }
        List<BaseTaskListener> listeners;
        synchronized (taskListeners) {
            listeners = new ArrayList<BaseTaskListener>(taskListeners);
        }
        if (listeners.isEmpty()) {
            worker.queueMessageUpdate(this, uiPriority, new TaskListener.EmptyTaskListener());
        }
        for (BaseTaskListener listener : listeners) {
            worker.queueMessageUpdate(this, uiPriority, listener);
        }
    }

    /**
     * The sink hears of the send's progress and status.
     */
    @Override
    public void setRangeSink(RangeSink sink) {
        synchronized (rangeSinks) {
            rangeSinks.add(sink);
        }
    }

    @Override
    public void removeRangeSink(RangeSink sink) {
        synchronized (rangeSinks) {
            rangeSinks.remove(sink);
        }
    }

    private List<RangeSink> copyRangeSinks() {
        synchronized (rangeSinks) {
            return new ArrayList<RangeSink>(rangeSinks);
        }
    }

    /**
     * Registers the callback that loadBody answers.
     */
    @Override
    public void setCallback(MessageItemCallback callback) {
        this.bodyCallback = callback;
    }

    /**
     * Answers with the body when it is loaded; otherwise the content is fetched and the callback
     * told once the load state changes.
     */
    @Override
    public void loadBody(final MessageItemCallback callback) {
        final MessageItemCallback target = callback != null ? callback : bodyCallback;
        if (target == null) {
            return;
        }
        if (isLoaded() || getSyncer() == null) {
            // Loaded, or nothing can fetch it (no account): answer with what is stored.
            BodyEntity current = getBodyOrNull();
            if (current == null) {
                target.onComplete();
            } else {
                target.onRecipientChanged(current);
            }
            return;
        }
        addTaskListener(new BaseTaskListener() {
            @Override
            public void onRetryChanged(boolean active) {
            }

            @Override
            public void onAdded() {
            }

            @Override
            public void onProgress(long total, long progress) {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished(Task.TaskResult result) {
                removeTaskListener(this);
                BodyEntity current = getBodyOrNull();
                if (result != null && result.isSuccess() && current != null) {
                    target.onRecipientChanged(current);
                } else {
                    target.onComplete();
                }
            }
        });
        requestFullBody(true);
    }

    /**
     * Sets the load state (flag-loaded value); the subclasses also apply rules and index.
     */
    @Override
    public void setState(int state) {
        setFlagLoaded(state);
    }

    /**
     * Quote detection of the body, once its content is there.
     */
    void releaseResources() {
        QuoteDecorator.decorateMessage(this);
    }

    /**
     * Attachments with no inline state get 3 when the body refers to their content id, else 2.
     */
    void updateInlineFlags() {
        BodyEntity current = getBodyOrNull();
        if (current == null) {
            return;
        }
        String html = current.getNickname();
        String htmlReply = current.getEmail();
        for (Attachment attachment : getAttachments()) {
            short state = Defaults.firstNonNull(attachment.getAttachmentMeta().getInline(), (short) -1);
            if (state == 3 || state == 2) {
                continue;
            }
            String contentId = attachment.getContentId();
            if (!TextUtils2.isEmpty(contentId) && ((!TextUtils2.isEmpty(html) && html.contains(contentId))
                    || (!TextUtils2.isEmpty(htmlReply) && htmlReply.contains(contentId)))) {
                attachment.setInlineValue((short) 3);
            } else {
                attachment.setInlineValue((short) 2);
            }
        }
    }

    /**
     * Drops the message from the message cache.
     */
    void unregister() {
        MessageCache.getInstance().remove(getId2());
    }

    /**
     * The S/MIME bits a copied message takes over from its source (packed, clear-signed, opaque
     * signed content parsed).
     */
    private static final int[] SMIME_FLAGS = { 33554432, 134217728, 268435456, 67108864, 4096 };

    /**
     * Takes over the size, attachment flag and snippet of the context's message, and lists which
     * S/MIME bits of originFlags this message has to gain or lose; copySignatureData applies the
     * lists.
     */
    void copyMeta(SendContext context, Integer originFlags, List<Integer> removedFlags, List<Integer> additionFlags) {
        IMessageMeta source = MetaConverter.toMessageMeta(context.getMessage());
        meta.setSize(source.getSize());
        meta.setFlagAttachment(source.getFlagAttachment());
        meta.setSnippet(source.getSnippet());
        int origin = originFlags == null ? 0 : originFlags.intValue();
        for (int flag : SMIME_FLAGS) {
            boolean inOrigin = (origin & flag) == flag;
            if (inOrigin && !hasFlag(flag)) {
                additionFlags.add(flag);
            } else if (!inOrigin && hasFlag(flag)) {
                removedFlags.add(flag);
            }
        }
    }

    /**
     * Stores the signature data, then adds and removes the listed flags (added first, so a flag in
     * both lists ends cleared).
     */
    void copySignatureData(String signAlgorithm, byte[] signData, Boolean signValid, String certChainData,
            List<Integer> removedFlags, List<Integer> additionFlags) {
        meta.setSignAlgorithm(signAlgorithm);
        meta.setSignData(signData);
        meta.setSignValid(signValid);
        meta.setCertChainData(certChainData);
        for (Integer flag : additionFlags) {
            addFlag(flag);
        }
        for (Integer flag : removedFlags) {
            clearFlag(flag);
        }
    }

    /**
     * Takes a copy of the source's loaded body (a Gmail duplicate of this message); false when the
     * source has none, and this message then fetches its own.
     */
    public boolean setSourceAndReference(MailMessage source) {
        if (source == null || source == this || !source.isLoaded()) {
            return false;
        }
        BodyEntity sourceBody = source.getBodyOrNull();
        if (sourceBody == null) {
            return false;
        }
        IBodyMeta copied = (IBodyMeta) sourceBody.getBodyMeta().copy();
        copied.setId(null);
        copied.setMessageKey(getId2());
        setBodyMeta(copied);
        return true;
    }

    /**
     * Stores a whole parsed MIME message: the S/MIME bits and signature data it carries, its body
     * and its parts. A stored attachment that matches exactly one part takes that part's content;
     * the parts left over are added as new attachments.
     */
    public void applyMime(SendContext context) {
        com.eldaren.email.send.dto.MailMessage parsed = context.getMessage();
        if (parsed != null) {
            int parsedFlags = parsed.getAttachmentCount() == null ? 0 : parsed.getAttachmentCount().intValue();
            for (int flag : SMIME_FLAGS) {
                if ((parsedFlags & flag) == flag) {
                    addFlag(flag);
                }
            }
            if (!TextUtils2.isEmpty(parsed.getTransferEncoding())) {
                meta.setSignAlgorithm(parsed.getTransferEncoding());
            }
            if (parsed.getBodyBytes() != null && parsed.getBodyBytes().length > 0) {
                meta.setSignData(parsed.getBodyBytes());
            }
            if (parsed.getHtmlEnabled() != null) {
                meta.setSignValid(parsed.getHtmlEnabled());
            }
            if (!TextUtils2.isEmpty(parsed.getPlainBody())) {
                meta.setCertChainData(parsed.getPlainBody());
            }
            if (!TextUtils2.isEmpty(parsed.getHtmlBody())) {
                meta.setExtendedHeaderFields(parsed.getHtmlBody());
            }
        }
        if (context.getMailbox() != null) {
            setBodyMeta(MetaConverter.toBodyMeta(context.getMailbox()));
        }
        List<MessageDetail> parts = new ArrayList<MessageDetail>(context.getAttachments());
        for (Attachment stored : getAttachments()) {
            int matchCount = 0;
            MessageDetail match = null;
            for (MessageDetail part : parts) {
                if (AttachmentFiles.isSameAttachment(stored, part)) {
                    match = part;
                    matchCount++;
                }
            }
            if (matchCount == 1) {
                // the parser left the part's decoded content in a temp file, named in its content id
                stored.setSize(match.getContentLength());
                stored.setContentFileName(match.getContentId());
                stored.commitTmpFile();
                parts.remove(match);
            }
        }
        for (MessageDetail part : parts) {
            addAttachment((EmailSummary) Attachment.fromDto(part));
        }
    }

    @Override
    public boolean isComposed() {
        return isOutgoing();
    }

    @Override
    public boolean hasSendError() {
        TaskHolder send = getTask();
        return send != null && send.getStatus() == TaskState2.FAIL;
    }

    /**
     * Written here, not received: it has no server id yet.
     */
    public boolean isOutgoing() {
        return isNewMessage();
    }

    /**
     * Ready to be sent: the body and every attachment are there.
     */
    public boolean isSyncable() {
        return hasAllAttachmentsLoaded();
    }
}
