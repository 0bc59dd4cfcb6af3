/*
 * Message is the in-memory model of one mail item, backed by a single MessageMeta record that its
 * getters and setters read or write, and persisted through the EntityBase hooks shouldPersist,
 * beforeSave, doSave, afterSave, beforeDelete and doDelete. The body is loaded lazily from the
 * database, and attachments are kept in a list owned by the message; once createBridge has run, a
 * MessageBridge answers the body, attachment, draft and S/MIME queries instead. Changes that must
 * reach the server (flag marks, moves, deletes, appends) are recorded as Operation objects in a
 * lazily created OperationOrganizer. The organizer is guarded by the read-write lock lock4, except
 * when loadOperationsFromDb rebuilds it under operationLock, and it is later applied, reverted or
 * released through the applyOperation family. Sending goes through a SendMessageHandler and the
 * account's Worker, with status and progress fanned out to SendObservers.
 */
package com.eldaren.email.model;

import com.eldaren.email.analyze.QuoteDecorator;
import android.text.TextUtils;
import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.api.exception.OperationException;
import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.job.RequestObserver;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.HandlerStatus;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IBody;
import com.eldaren.email.api.model.IContact;
import com.eldaren.email.api.model.IFormatDate;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.ISmime;
import com.eldaren.email.model.JobHandler;
import com.eldaren.email.model.MessageObserver;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.model.Progress;
import com.eldaren.email.model.SendObserver;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.exchange.eas.CalendarMessageUtils;
import com.eldaren.email.filter.EmailFilter;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.job.JobObserverTree;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.meta.BodyMeta;
import com.eldaren.email.model.meta.MessageMeta;
import com.eldaren.email.platform.index.IndexUtility;
import com.eldaren.email.platform.persistence.Persistence;
import com.eldaren.email.platform.utils.HtmlUtils;
import com.eldaren.email.protocol.AttachmentLoadException;
import com.eldaren.email.protocol.Rfc822;
import com.eldaren.email.protocol.SendMailParams;
import com.eldaren.email.protocol.data.AttachmentData;
import com.eldaren.email.protocol.data.BodyData;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.protocol.data.MessageData;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.protocol.mail.ExtendedHeaderFieldUtils;
import com.eldaren.email.protocol.mail.HeaderField;
import com.eldaren.email.rule.RuleList;
import com.eldaren.email.utils.DataToMetaUtils;
import com.eldaren.email.utils.common.HashUtility;
import com.eldaren.email.utils.common.TextUtilities;
import com.eldaren.email.utils.concurrent.JAsyncTask;
import com.eldaren.email.utils.concurrent.JadeExecutor;
import com.eldaren.email.utils.io.FixedLengthOutputStream;
import com.eldaren.email.utils.model.MessageUtils;
import com.eldaren.email.worker.Worker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The subclasses returned by createMessage inherit all of this behaviour. The EntityBase type
 * argument makes MessageObserver the element type of the inherited observers set, which
 * addObserver, removeObserver and the attachment notifications walk.
 */
public class Message extends EntityBase<MessageObserver> implements IFormatDate, IMessage {
    /**
     * The one backing record for this message; markPersisted copies a subset of its fields into a
     * fresh record, and doSave writes it through the message DAO.
     */
    private final MessageMeta meta;
    private EmailInformation information;
    /**
     * Null until createBridge runs. Once set, body, attachments, draft state, summary, download
     * state and S/MIME results are answered by the bridge instead of by this object's own fields.
     */
    private MessageBridge bridge;
    /**
     * Message this one replies to or forwards. getOriginal loads it lazily from sourceMessageId,
     * and shouldPersist refuses to save this message while the source is still unsaved, unless the
     * source sits in a mailbox of type 257.
     */
    private Message sourceMessage;
    private SendMessageHandler sendHandler;
    /**
     * Read back through getSize and written only by setScheduledTime, where -1 becomes the current
     * time.
     */
    private long scheduledTime;
    /**
     * Only isDirty and setDirty touch this flag; nothing else in this class reads or sets it.
     */
    private boolean dirty;

    /**
     * Passed to the Worker on every fetch and load call so that RequestObservers registered here
     * follow those jobs; beforeDelete clears it.
     */
    protected final JobObserverTree observerTree;
    /**
     * Guarded by synchronizing on the set itself; notifications iterate over a snapshot from
     * copySendObservers, so an observer may unregister during its own callback.
     */
    private final Set<SendObserver> sendObservers = new HashSet<>();

    protected Mailbox mailbox;
    /**
     * Mailbox on the server side, which can differ from the local mailbox. resolveServerMailbox
     * falls back to the local mailbox and caches that fallback here.
     */
    private Mailbox serverMailbox;
    protected Body body;

    /**
     * Owned list of attachments; callers only ever get copies through getAttachments, and it is
     * mutated under this object's monitor in addAttachmentInternal and removeAttachment.
     */
    protected final List<Attachment> attachments;

    //caches
    private Address[] toAddresses = null;
    /**
     * Each address cache is built on the first resolve call and left null until then. A setter
     * refreshes its cache only if it was already built, so an unbuilt cache is parsed from the new
     * text the next time it is needed.
     */
    private Address[] replyToAddresses = null;
    private Address[] ccAddresses = null;
    private Address[] bccAddresses = null;
    private Address[] extraAddresses = null;

    // lazy
    private OperationOrganizer operationOrganizer = null;
    /**
     * Monitor for the double-checked creation in getOperationOrganizer and for the replacement of
     * the organizer in loadOperationsFromDb.
     */
    private final Object operationLock = new Object();
    /**
     * Read-write lock around OperationOrganizer access. Writers hold it across building an
     * operation, registering it, changing meta and queueing it, so readers such as
     * hasPendingOperations never see half of that sequence. It is reentrant, so addOperation and
     * removeOperation may be called while a caller already holds the write lock.
     */
    private final ReadWriteLock lock4 = new ReentrantReadWriteLock();

    /**
     * The subject is normalized before hashing, so variants that normalizeSubject maps to the same
     * text get the same hash; setSubject stores it as subjectHash and getLinkedId reads it back.
     */
    public static long hashSubject(String content) {
        return HashUtility.hashToLong(TextUtilities.normalizeSubject(content));
    }

    /**
     * Picks the runtime class from the flag bits, with null flags treated as 0. Any of 134217728,
     * 33554432 or 268435456 yields a PackedMessage, and that test runs first; for example, flags
     * 33554432 | 67108864 still give PackedMessage. Only 67108864 alone among these gives
     * ClearSignedMessage, and none of them gives a plain Message. markSmimeSigned and
     * markSmimeEncrypted set the first two bits, so a reload after them produces a PackedMessage.
     */
    public static Message createMessage(MessageMeta meta) {
        Integer flag = FlagChecker.valueOrDefault(meta.getFlags(), 0);
        boolean pkgFlag = FlagChecker.isSet(flag, 134217728) ||
                FlagChecker.isSet(flag, 33554432) ||
                FlagChecker.isSet(flag, 268435456);

        if (pkgFlag) {
           return new PackedMessage(meta);
        } else if (FlagChecker.isSet(flag, 67108864)) {
            return new ClearSignedMessage(meta);
        }

        return new Message(meta);
    }

    /**
     * The new draft has message type 3, a generated uid and read set to true; its flags are null,
     * so createMessage returns a plain Message. It has no id, so it is not yet persisted.
     */
    public static Message createDraft() {
        MessageMeta meta = new MessageMeta();
        meta.setMessageType(3);
        meta.setUid(ModelConstants.generateMessageId());
        meta.setRead(true);
        Message newDraft = Message.createMessage(meta);
        return newDraft;
    }

    /**
     * The persisted state passed to EntityBase is true only for a positive id; an id of null or 0
     * makes the entity count as new.
     */
    protected Message(MessageMeta meta) {
        super(meta.getId() != null && meta.getId() > 0);
        this.meta = meta;
        this.attachments = new ArrayList<>();
        this.observerTree = new JobObserverTree();
    }

    /**
     * The attachment list and observer tree are kept by reference rather than copied, while the
     * observers are added into this object's own set.
     */
    protected Message(MessageMeta meta, List<Attachment> attachments, JobObserverTree tree, Mailbox mailbox, Body body, Set<MessageObserver> observers) {
        super(meta.getId() != null && meta.getId() > 0);
        this.meta = meta;
        this.attachments = attachments;
        observerTree = tree;
        this.observers.addAll(observers);
        this.mailbox = mailbox;
        this.body = body;
    }

    /**
     * Builds a new record copying display, subject, flags, address text, threading ids, server ids
     * and filter data. The id, server id, local timestamp, notify-to, signature, headers, delay,
     * source-message id, thread id and read time are left unset, so the result counts as a new,
     * unsaved message.
     */
    private MessageMeta markPersisted() {
        MessageMeta meta = new MessageMeta();
        meta.setDisplayName(getMeta().getDisplayName());
        meta.setDisplayEmail(getMeta().getDisplayEmail());
        meta.setServerTimestamp(getMeta().getServerTimestamp());
        meta.setSubject(getMeta().getSubject());
        meta.setRead(getMeta().getRead());
        meta.setMessageType(getMeta().getMessageType());
        meta.setFlagged(getMeta().getFlagged());
        meta.setHasAttachment(getMeta().getHasAttachment());
        meta.setOutgoing(getMeta().getOutgoing());
        meta.setFlags(getMeta().getFlags());
        meta.setUid(getMeta().getUid());
        meta.setToText(getMeta().getToText());
        meta.setBccText(getMeta().getBccText());
        meta.setSenderName(getMeta().getSenderName());
        meta.setCcText(getMeta().getCcText());
        meta.setExtraAddresses(getMeta().getExtraAddresses());
        meta.setThreadTopic(getMeta().getThreadTopic());
        meta.setSnippet(getMeta().getSnippet());
        meta.setLongId(getMeta().getLongId());
        meta.setConversationId(getMeta().getConversationId());
        meta.setMessageId(getMeta().getMessageId());
        meta.setReferences(getMeta().getReferences());
        meta.setInReplyTo(getMeta().getInReplyTo());
        meta.setServerUid(getMeta().getServerUid());
        meta.setImportance(getMeta().getImportance());
        meta.setSubjectHash(getMeta().getSubjectHash());
        meta.setSize(getMeta().getSize());
        meta.setFilterRule(getMeta().getFilterRule());
        meta.setServerClientId(getMeta().getServerClientId());
        meta.setServerFlagged(getMeta().getServerFlagged());
        meta.setMailboxPath(getMeta().getMailboxPath());
        return meta;
    }

    /**
     * Clearing the Integer.MIN_VALUE flag, which unindexMessage sets, lets the copy be indexed
     * again. The body is copied from the body field and not through resolveBody, so the body must
     * already be loaded. Each attachment copy goes through appendAttachmentRaw, which persists it
     * without notifying observers.
     */
    public Message copyMessage() {
        MessageMeta newMeta = markPersisted();
        Message message = Message.createMessage(newMeta);
        message.setStatus(Integer.MIN_VALUE);
        message.body = body.buildMeta();
        message.body.setMessage(message);

        for (Attachment attachment : getAttachments()) {
            message.appendAttachmentRaw((IAttachment) attachment.copyAttachment());
        }

        return message;
    }

    /**
     * Only the To list is searched, comparing addresses case-insensitively; CC and BCC entries
     * never match.
     */
    @Override
    public boolean containsRecipient(IContact contact) {
        boolean contain = false;
        String address = contact.getEmailAddress();
        Address[] tos = resolveToAddresses();
        for (Address to : tos) {
            if (to.getAddress().equalsIgnoreCase(address)) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    /**
     * True as soon as one attachment is inline; the list comes from getAttachments, so a bridge's
     * attachments are checked when one exists.
     */
    @Override
    public boolean isForwarded2() {
        for (Attachment attachment : getAttachments()) {
            if (attachment.isInline()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the last directory level is created (mkdir, not mkdirs), so a missing grandparent makes
     * this return false. The RFC 822 form is built from buildSendParams(false, largeFile), so
     * largeFile decides whether attachments are included. Its size, cast to int, caps the
     * FixedLengthOutputStream. IO and email errors are logged and turn into false.
     */
    @Override
    public boolean saveTo(File parent, String fileName, boolean largeFile) {
        if (!parent.exists() && !parent.mkdir()) {
            return false;
        }

        FixedLengthOutputStream mailOut = null;
        try {
            Rfc822 rfc822 = Rfc822.create(buildSendParams(false, largeFile));
            int mailSize = (int) rfc822.getSize();
            FileOutputStream outputStream = new FileOutputStream(new File(parent, fileName));
            mailOut = new FixedLengthOutputStream(outputStream, mailSize);
            rfc822.writeTo(mailOut);
            return true;
        } catch (IOException | EmailException e) {
            LogUtils.debug("Message", e, "Can not export mail");
        } finally {
            IOUtils.closeQuietly(mailOut);
        }
        return false;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * The notify-to field has three states: the "\0" placeholder meaning disabled, null meaning
     * enabled without an explicit address, or an address.
     */
    @Override
    public String getNotifyTo() {
        String notifyTo = meta.getNotifyTo();
        // placeHolder for null, not available
        if (TextUtils.equals(notifyTo, "\0")) {
            return null;
        }

        return notifyTo;
    }

    @Override
    public void setNotifyTo(String notifyTo) {
        meta.setNotifyTo(notifyTo);
        saveAndNotify();
    }

    @Override
    public boolean hasNotifyTo() {
        String notifyTo = meta.getNotifyTo();
        // placeHolder for null, not available
        return !TextUtils.equals(notifyTo, "\0");
    }

    /**
     * Disabling writes the placeholder. Enabling replaces only that placeholder with null, so an
     * explicit address already stored survives; for example, enabling when the field holds an
     * address changes nothing and does not save.
     */
    @Override
    public void setNotifyToEnabled(boolean enabled) {
        if (!enabled) {
            setNotifyTo("\0");
        } else if (TextUtils.equals(meta.getNotifyTo(), "\0")) {
            setNotifyTo(null);
        }
    }

    @Override
    public String getSignature() {
        return ModelConstants.firstNonNull(meta.getSignature(), null);
    }

    @Override
    public void setSignature(String signature) {
        meta.setSignature(signature);
        saveAndNotify();
    }

    /**
     * Creating the bridge only once keeps any existing bridge state; observers are notified on
     * every call, even when the bridge already existed.
     */
    public void createBridge() {
        if (bridge == null) {
            bridge = MessageBridge.create(this);
        }
        notifyUpdated();
    }

    /**
     * Registration is mirrored onto the bridge when one exists, so bridge events reach the same
     * observer.
     */
    @Override
    public void addObserver(MessageObserver observer) {
        synchronized (observers) {
            observers.add(observer);
        }

        if (bridge != null) {
            bridge.addObserver(observer);
        }
    }

    @Override
    public void removeObserver(MessageObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }

        if (bridge != null) {
            bridge.removeObserver(observer);
        }
    }

    @Override
    public Long getLocalId() {
        return ModelConstants.firstNonNull(meta.getId(), ModelConstants.NO_ID);
    }

    @Override
    public void setLocalId(long id) {
        meta.setId(id);
    }

    /**
     * Saving needs a persisted account without flag 16 and a persisted local mailbox whose type is
     * not 257. A reply whose source message is unsaved and not in a type 257 mailbox is refused
     * and logged, so the reply is never written before its source.
     */
    @Override
    protected boolean shouldPersist() {
        Account account = resolveAccount();
        if (account != null && account.isPersisted() && !account.hasFlag(16) && mailbox != null &&
                mailbox.isPersisted() && 257 != mailbox.getType()) {
            if (sourceMessage != null && !sourceMessage.isPersisted() && !sourceMessage.isFlagged2()) {
                LogUtils.wtf(LogUtils.LogCategory.ENTITY, "save reply before source message");
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the account, mailbox and source-message ids into meta just before the row is written,
     * so they reflect the current links rather than those at creation.
     */
    @Override
    protected void beforeSave() {
        if (resolveAccount() != null) {
            meta.setAccountId(resolveAccount().getLocalId());
        }

        if (getLocalMailbox() != null) {
            meta.setMailboxId(getLocalMailbox().getLocalId());
        }

        if (sourceMessage != null) {
            meta.setSourceMessageId(sourceMessage.getLocalId());
        }
    }

    /**
     * Update or insert is chosen by isPersisted, so the first save of a message without an id
     * inserts the row.
     */
    @Override
    protected void doSave() {
        if (isPersisted()) {
            Persistence.getPersistenceManager().getMessageDao().update(getMeta());
        } else {
            Persistence.getPersistenceManager().getMessageDao().insert(getMeta());
        }
    }

    /**
     * Body and attachments are saved only after the message row. The list is copied first because
     * saveNow may run code that adds or removes attachments while the loop runs.
     */
    @Override
    protected void afterSave() {
        Body currentBody = body;
        if (currentBody != null) {
            currentBody.saveNow();
        }

        if (attachments != null && !attachments.isEmpty()) {
            ArrayList<Attachment> copySet = new ArrayList<>(attachments);

            for (Attachment attachment : copySet) {
                attachment.saveNow();
            }
        }
    }

    /**
     * After the row is deleted, indexMessage runs on the serial executor; despite its name it
     * removes the message from the search index.
     */
    @Override
    protected void doDelete() {
        Persistence.getPersistenceManager().getMessageDao().delete(getMeta());
        JadeExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                indexMessage();
            }
        });
    }

    /**
     * All three observer collections are emptied before deletion so nothing receives callbacks
     * about a deleted message.
     */
    @Override
    protected void beforeDelete() {
        clearObservers();
        observerTree.clearObservers();
        sendObservers.clear();
    }

    /**
     * Checks message types 0 and 1, unlike isDraft, which checks type 3 or asks the bridge.
     */
    public boolean isDraftState() {
        return getMessageType() == 0 || getMessageType() == 1;
    }

    /**
     * The account is reached only through the local mailbox, so a message without a local mailbox
     * has no account and no Worker.
     */
    @Override
    public Account resolveAccount() {
        return getLocalMailbox() == null ? null : getLocalMailbox().getAccount2();
    }

    /**
     * The lookup by serverMailboxId needs a non-null account. Without a match, the local mailbox
     * is used and cached, so later calls return it without retrying the lookup.
     */
    public Mailbox resolveServerMailbox() {
        if (serverMailbox == null && !TextUtils.isEmpty(meta.getServerMailboxId())) {
            serverMailbox = resolveAccount().findMailboxByName(meta.getServerMailboxId());
        }

        if (serverMailbox == null) {
            if (LogUtils.DEBUG && !resolveAccount().isDefault()) {
                LogUtils.debug(LogUtils.LogCategory.LOG, "server mailbox is null, it is error if message is not created locally");
            }
            serverMailbox = mailbox;
        }
        return serverMailbox;
    }

    /**
     * Compares by identity; the new mailbox's server id, or null, is written to meta but not saved
     * here.
     */
    public void setServerMailbox(Mailbox serverMailbox) {
        if (serverMailbox != this.serverMailbox) {
            if (LogUtils.DEBUG) {
                if (this.serverMailbox != null && serverMailbox != null) {
                    LogUtils.debug(LogUtils.LogCategory.LOG, "message: %s, update server mailbox from %s to %s", getSubject2(), this.serverMailbox.getFolderPath(), serverMailbox.getFolderPath());
                } else if (serverMailbox != null) {
                    LogUtils.debug(LogUtils.LogCategory.LOG, "message: %s, set server mailbox %s", getSubject2(), serverMailbox.getFolderPath());
                } else {
                    LogUtils.debug(LogUtils.LogCategory.LOG, "message: %s, set server mailbox null", getSubject2());
                }
            }
            this.serverMailbox = serverMailbox;
            if (serverMailbox == null) {
                meta.setServerMailboxId(null);
            } else {
                meta.setServerMailboxId(serverMailbox.getServerId());
            }
        }
    }

    @Override
    public Mailbox getLocalMailbox() {
        return mailbox;
    }

    /**
     * Rejects null, moves the bridge along, updates the mailbox and account ids in meta, and saves
     * with notification, but only when the mailbox actually changes.
     */
    public void setMailbox(Mailbox mb) {
        if (mb == null) {
            throw new InvalidParameterException("mailbox == null ");
        }

        if (mb != mailbox) {
            mailbox = mb;
            if (bridge != null) {
                bridge.moveToMailbox(mb);
            }
            meta.setMailboxId(mb.getLocalId());
            if (mb.getAccount2() != null) {
                meta.setAccountId(mb.getAccount2().getLocalId());
            }
            saveAndNotify();
        }
    }

    /**
     * Same steps as setMailbox but without saving or notifying, so the caller must save meta
     * itself.
     */
    public void setMailboxSilently(Mailbox mb) {
        if (mb == null) {
            throw new InvalidParameterException("mailbox == null ");
        }

        if (mb != mailbox) {
            mailbox = mb;
            if (bridge != null) {
                bridge.moveToMailbox(mb);
            }
            meta.setMailboxId(mb.getLocalId());
            if (mb.getAccount2() != null) {
                meta.setAccountId(mb.getAccount2().getLocalId());
            }
        }
    }

    protected MessageMeta getMeta() {
        return meta;
    }

    /**
     * Returns the server id, not the subject; callers test it for emptiness to decide whether a
     * server copy exists.
     */
    @Override
    public String getSubject2() {
        return getMeta().getServerId();
    }

    /**
     * On a change, pending operations and the mailbox's id map are re-keyed from the old server id
     * to the new one before the save, so queued operations keep targeting the right server
     * message.
     */
    public void setServerId(String serverId) {
        String oldServerId = getSubject2();
        if (!TextUtils.equals(serverId, oldServerId)) {
            meta.setServerId(serverId);
            renameOperationTarget(oldServerId, serverId);
            if (getLocalMailbox() != null) {
                getLocalMailbox().renameMessageId(oldServerId, serverId, getLocalId());
            }
            saveAndNotify();
        }
    }

    public String getSummary2() {
        return getMeta().getSummary();
    }

    /**
     * A local timestamp of 0 or less falls back to the server timestamp; for example, a local
     * value of 0 with server 1000 returns 1000, and with both missing the result is 0.
     */
    @Override
    public long getTimestamp() {
        long timestamp = ModelConstants.firstNonNull(meta.getTimestamp(), 0L);
        return timestamp <= 0 ? ModelConstants.firstNonNull(meta.getServerTimestamp(), 0L) : timestamp;
    }

    public Long getTimestampValue() {
        return meta.getTimestamp();
    }

    /**
     * After saving, a message whose local mailbox has type 3 (isRead2) is handed to that mailbox's
     * insertMessage with its new timestamp; this dereferences the mailbox, which isRead2 has
     * already found non-null.
     */
    @Override
    public void setTimestamp(long timestamp) {
        getMeta().setTimestamp(timestamp);
        saveAndNotify();
        if (isRead2()) {
            mailbox.insertMessage((IMessage) this);
        }
    }

    @Override
    public String getSubject() {
        return ModelConstants.firstNonNull(meta.getSubject(), "");
    }

    /**
     * The hash is taken from getSubject(), so a null subject hashes as the empty string.
     */
    @Override
    public void setSubject(String subject) {
        getMeta().setSubject(subject);
        getMeta().setSubjectHash(hashSubject(getSubject()));
        saveAndNotify();
    }

    @Override
    public String getDisplayEmail() {
        return meta.getDisplayEmail();
    }

    @Override
    public String getToText() {
        return meta.getToText();
    }

    /**
     * Synchronized with the other text setters; the To cache is re-parsed only if it was already
     * built.
     */
    @Override
    public synchronized void setToText(String to) {
        getMeta().setToText(to);
        if (toAddresses != null) {
            toAddresses = Address.unpackAddresses(to);
        }
        saveAndNotify();
    }

    /**
     * Parsed once from the To text and cached; the result is never null.
     */
    @Override
    @NotNull
    public Address[] resolveToAddresses() {
        if (toAddresses == null) {
            toAddresses = Address.unpackAddresses(meta.getToText());
        }
        return toAddresses;
    }

    @Override
    @Nullable
    public Address findFirstToAddress() {
        Address[] addresses = resolveToAddresses();
        return addresses.length > 0 ? addresses[0] : null;
    }

    @Override
    public String getSenderName() {
        return meta.getSenderName();
    }

    /**
     * This setter writes senderName and refreshes the ccAddresses cache, because
     * resolveCcAddresses parses senderName.
     */
    @Override
    public synchronized void setSenderName(String to) {
        getMeta().setSenderName(to);
        if (ccAddresses != null) {
            ccAddresses = Address.unpackAddresses(to);
        }
        saveAndNotify();
    }

    /**
     * The CC list is parsed from the senderName field, which setSenderName keeps in step with this
     * cache.
     */
    @Override
    public Address[] resolveCcAddresses() {
        if (ccAddresses == null) {
            ccAddresses = Address.unpackAddresses(meta.getSenderName());
        }
        return ccAddresses;
    }

    @Override
    public String getCcText() {
        return meta.getCcText();
    }

    /**
     * Writes ccText and refreshes bccAddresses, which resolveBccAddresses parses from ccText.
     */
    @Override
    public synchronized void setCcText(String bcc) {
        getMeta().setCcText(bcc);
        if (bccAddresses != null) {
            bccAddresses = Address.unpackAddresses(bcc);
        }
        saveAndNotify();
    }

    @Override
    public Address[] resolveBccAddresses() {
        if (bccAddresses == null) {
            bccAddresses = Address.unpackAddresses(meta.getCcText());
        }
        return bccAddresses;
    }

    @Override
    public String getBccText() {
        return meta.getBccText();
    }

    /**
     * Writes bccText and refreshes replyToAddresses, which resolveReplyToAddresses parses from
     * bccText.
     */
    @Override
    public synchronized void setBccText(String replyTo) {
        getMeta().setBccText(replyTo);
        if (replyToAddresses != null) {
            replyToAddresses = Address.unpackAddresses(replyTo);
        }
        saveAndNotify();
    }

    @Override
    public Address[] resolveReplyToAddresses() {
        if (replyToAddresses == null) {
            replyToAddresses = Address.unpackAddresses(meta.getBccText());
        }
        return replyToAddresses;
    }

    @Override
    public int getSize2() {
        return ModelConstants.firstNonNull(meta.getSize(), 0);
    }

    public int getMessageType() {
        return ModelConstants.firstNonNull(meta.getMessageType(), 0);
    }

    public int getFlagBits() {
        return ModelConstants.firstNonNull(meta.getFlags(), 0);
    }

    /**
     * Every bit of the mask must be set; for example, with bits 0b101 set, hasFlag(0b001) is true
     * but hasFlag(0b011) is false.
     */
    @Override
    public boolean hasFlag(int flag) {
        return (getFlagBits() & flag) == flag;
    }

    /**
     * Despite its name this ORs the given bits into the flags, and saves without notifying only
     * when at least one bit was missing.
     */
    @Override
    public void setSizeLimit(int flag) {
        if (!hasFlag(flag)) {
            meta.setFlags(getFlagBits() | flag);
            saveWithoutNotify();
        }
    }

    /**
     * Clears the given bits when any of them is set, saving without notification; for example,
     * flags 0b110 with mask 0b010 become 0b100.
     */
    @Override
    public void setStatus(int flag) {
        if ((getFlagBits() & flag) != 0) {
            meta.setFlags(getFlagBits() & (~flag));
            saveWithoutNotify();
        }
    }

    /**
     * A server operation needs a non-default account, a local mailbox with a server id, and a
     * server-side identity: a server id, a pending append, or flag 1024. The account comes from
     * the local mailbox, so that mailbox is non-null whenever the account is.
     */
    private boolean canOperateOnServer() {
        return resolveAccount() != null && !resolveAccount().isDefault() &&
                !TextUtils.isEmpty(getLocalMailbox().getServerId()) &&
                (!TextUtils.isEmpty(getSubject2()) || hasPendingOperations() || hasFlag(1024));
    }

    /**
     * The incoming state is compared with the local flagged field. While a MARK_STAR operation is
     * pending, local state wins and the operation is dropped once the two agree. Without a pending
     * operation, the incoming value is stored and observers are notified.
     */
    public void updateStarred(boolean starred) {
        Operation opt = findOperation(Operator.MARK_STAR);
        if (opt != null) {
            if (isFlagged() == starred) {
                removeOperation(opt);
            }
        } else if (isFlagged() != starred){
            meta.setFlagged(starred);
            saveAndNotify();
        }
    }

    /**
     * Drives the flagged field through a MARK_STAR operation. The organizer validates the
     * operation before meta changes, so a rejected operation leaves the field untouched and the
     * OperationException is rethrown (SneakyThrows lets it escape without a throws clause).
     * Without server access the field changes locally. Both paths save and notify.
     */
    @Override
    @SneakyThrows
    public void setRead(boolean read) {
        if (isFlagged() != read) {
            if (canOperateOnServer()) {
                lock4.writeLock().lock();
                try {
                    Operation markOpt = OperationFactory.createMarkStarOperation(resolveServerMailbox(), this, read);
                    getOperationOrganizer().addOperation(markOpt);

                    meta.setFlagged(read);
                    addOperation(markOpt);
                } catch (OperationException e) {
                    if (LogUtils.DEBUG) {
                        LogUtils.error(LogUtils.LogCategory.LOG, e.toString());
                    }
                    throw e;
                } finally {
                    lock4.writeLock().unlock();
                }

            } else {
                meta.setFlagged(read);
            }
            saveAndNotify();
        }
    }

    public void setOutgoing(boolean isOutgoing) {
        if (isOutgoing != isOutgoing2()) {
            meta.setOutgoing(isOutgoing);
            saveAndNotify();
        }
    }

    /**
     * Same reconciliation as updateStarred, applied to the read field and MARK_READ operations.
     */
    public void updateRead(boolean read) {
        Operation opt = findOperation(Operator.MARK_READ);
        if (opt != null) {
            if (isRead() == read) {
                removeOperation(opt);
            }
        } else if (isRead() != read) {
            meta.setRead(read);
            saveAndNotify();
        }
    }

    /**
     * Drives the read field through a MARK_READ operation, in the same order as setRead. Setting
     * it to true stamps readTime the first time for a message with a timestamp. In a mailbox of
     * type 8 it returns after that stamp without changing the read field or saving.
     */
    @Override
    @SneakyThrows
    public void setDeleted(boolean deleted) {
        if (isRead() != deleted) {
            if (deleted && getTimestamp() > 0 && getReadTime() == 0) {
                meta.setReadTime(System.currentTimeMillis());
            }

            if (mailbox != null && mailbox.getType() == 8) {
                return;
            }
            if (canOperateOnServer()) {
                lock4.writeLock().lock();
                try {
                    Operation markOpt = OperationFactory.createMarkReadOperation(resolveServerMailbox(), this, deleted);
                    getOperationOrganizer().addOperation(markOpt);

                    meta.setRead(deleted);
                    addOperation(markOpt);
                } catch (OperationException e) {
                    if (LogUtils.DEBUG) {
                        LogUtils.error(LogUtils.LogCategory.LOG, e.toString());
                    }
                    throw e;
                } finally {
                    lock4.writeLock().unlock();
                }
            } else {
                meta.setRead(deleted);
            }

            saveAndNotify();
        }
    }

    /**
     * Same reconciliation for bit 32768 and MARK_REPLY operations; the bit helpers save without
     * notifying, so observers are notified explicitly.
     */
    public void updateReplied(boolean replied) {
        Operation opt = findOperation(Operator.MARK_REPLY);
        if (opt != null) {
            if (isReplied() == replied) {
                removeOperation(opt);
            }
        } else if (isReplied() != replied) {
            if (replied) {
                setSizeLimit(32768);
            } else {
                setStatus(32768);
            }
            notifyUpdated();
        }
    }

    /**
     * A MARK_REPLY operation is queued only when the account can reach the server and
     * isSyncEnabled is false; otherwise bit 32768 changes locally. Observers are notified even
     * when the bit did not change.
     */
    @Override
    public void setStarred(boolean starred) throws OperationException {
        if (canOperateOnServer() && !resolveAccount().isSyncEnabled()) {
            lock4.writeLock().lock();
            try {
                Operation markOpt = OperationFactory.createMarkReplyOperation(resolveServerMailbox(), this, starred);
                getOperationOrganizer().addOperation(markOpt);

                if (starred) {
                    setSizeLimit(32768);
                } else {
                    setStatus(32768);
                }
                addOperation(markOpt);
            } catch (OperationException e) {
                if (LogUtils.DEBUG) {
                    LogUtils.error(LogUtils.LogCategory.LOG, e.toString());
                }
                throw e;
            } finally {
                lock4.writeLock().unlock();
            }
        } else {
            if (starred) {
                setSizeLimit(32768);
            } else {
                setStatus(32768);
            }
        }

        notifyUpdated();
    }

    /**
     * Bit 65536 is changed only locally, with no server operation; notification is explicit
     * because the bit helpers are silent.
     */
    @Override
    public void setAnswered(boolean answered) {
        if (answered) {
            setSizeLimit(65536);
        } else {
            setStatus(65536);
        }
        notifyUpdated();
    }

    /**
     * With a bridge, its summary is returned; otherwise the stored snippet.
     */
    @Override
    public String getReplyToText() {
        return bridge != null ? bridge.getSummary() : getMeta().getSnippet();
    }

    public void setSnippet(String snippet) {
        meta.setSnippet(snippet);
        saveAndNotify();
    }

    @Override
    public boolean isRead() {
        return ModelConstants.firstNonNull(meta.getRead(), false);
    }

    @Override
    public boolean isFlagged() {
        return ModelConstants.firstNonNull(meta.getFlagged(), false);
    }

    public boolean isOutgoing2() {
        return ModelConstants.firstNonNull(meta.getOutgoing(), false);
    }

    /**
     * True only when the first To address is an email address known to the united account; an
     * empty To list gives false.
     */
    @Override
    public boolean isDeleted() {
        return resolveToAddresses().length != 0 && ((UnitedAccountImpl) UnitedAccount.getInstance()).containsContactEmail(resolveToAddresses()[0].getAddress());
    }

    @Override
    public String getDisplayAddress() {
        return meta.getDisplayEmail();
    }

    /**
     * True when the local mailbox has type 3; a message without a mailbox gives false.
     */
    @Override
    public boolean isRead2() {
        return getLocalMailbox() != null && getLocalMailbox().getType() == 3;
    }

    /**
     * True when the local mailbox has type 257, which shouldPersist and deleteMessage handle
     * specially.
     */
    @Override
    public boolean isFlagged2() {
        return getLocalMailbox() != null && getLocalMailbox().getType() == 257;
    }

    @Override
    public boolean isDraftPending() {
        return hasFlag(8);
    }

    /**
     * With a bridge, its answer is returned; otherwise true only for message type 3.
     */
    @Override
    public boolean isDraft() {
        return bridge != null ? bridge.isDraft() : getMessageType() == 3;
    }

    /**
     * Always false for non-drafts. A draft counts as loaded only when every attachment is
     * read-only, and a draft with no attachments counts as loaded.
     */
    public boolean hasAllAttachmentsLoaded(){
        if(isDraft()){
            for(Attachment attachment : getAttachments()){
                if(!attachment.isReadOnly()){
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isReplied() {
        return hasFlag(32768);
    }

    @Override
    public boolean isAnswered() {
        return hasFlag(65536);
    }

    /**
     * The JSON header map is parsed again on every call; a missing key gives whatever the map
     * returns for it.
     */
    @Override
    public HeaderField getHeaderField(String key) {
        return (HeaderField) ExtendedHeaderFieldUtils.fromJson(meta.getHeaders()).get(key);
    }

    @Override
    public EmailInformation getInformation() {
        return information == null ? EmailInformation.UNKNOWN : information;
    }

    /**
     * The conversation key is computed before the information changes. The XOR is true only when
     * exactly one of the old and new tags is UNSUBSCRIBE; for example, UNKNOWN to UNSUBSCRIBE
     * schedules a conversation fix, UNSUBSCRIBE to UNSUBSCRIBE does not. Nothing is saved here.
     */
    @Override
    public void setInformation(EmailInformation newInfo) {
        long convId = Conversation.getConversationKey(this);
        FilterTag origin = information == null ? FilterTag.UNKNOWN : information.getTag();
        information = newInfo;
        int toggleMask = origin == FilterTag.UNSUBSCRIBE ^ newInfo.getTag() == FilterTag.UNSUBSCRIBE ? 1 : 0;
        if (toggleMask != 0) {
            Mailbox mailbox = getLocalMailbox();
            if (mailbox != null) {
                mailbox.scheduleConversationFix(convId, this);
            }
        }
    }

    /**
     * The account's rule list is applied to the new type. Type 3 re-derives attachment draft
     * states and saves with notification; other types save silently. A message with a local
     * mailbox also gets its fetch and index state refreshed.
     */
    @Override
    public void setMessageType(int messageType) {
        meta.setMessageType(messageType);
        if (RuleList.getRuleList(resolveAccount()) != null) {
            RuleList.getRuleList(resolveAccount()).apply(this);
        }
        if (messageType == 3) {
            refreshAttachmentStates();
        }
        if (getLocalMailbox() != null) {
            refreshFetchState();
        }
        if (messageType == 3) {
            saveAndNotify();
        } else {
            saveWithoutNotify();
        }
    }

    /**
     * Draft status 3 is skipped and status 2 counts as a real attachment; any other status,
     * including the missing-value default -1, is decided now. An attachment whose content id
     * appears in the body or quoted body becomes 3, otherwise 2. For example, one attachment with
     * content id cid1 referenced in the body becomes 3, and hasAttachment turns false. The body is
     * resolved per attachment, which may load it.
     */
    void refreshAttachmentStates() {
        ArrayList<Attachment> attachments = new ArrayList<>(this.attachments);

        boolean isForwarded = false;
        for (final Attachment attachment : attachments) {
            short status = ModelConstants.firstNonNull(attachment.getMeta().getDraftStatus(), Short.valueOf((short) -1));
            if (status == 3) {
                continue;
            } else if (status == 2) {
                isForwarded = true;
                continue;
            }

            String rawBody = resolveBody().getContent();
            String quotedBody = resolveBody().getQuotedContent();

            if (!TextUtils.isEmpty(attachment.getContentId()) &&
                    ((!TextUtils.isEmpty(rawBody) && rawBody.contains(attachment.getContentId())) ||
                            (!TextUtils.isEmpty(quotedBody) && quotedBody.contains(attachment.getContentId())))) {
                attachment.setDraftStatus((short) 3);
            } else {
                attachment.setDraftStatus((short) 2);
                isForwarded = true;
            }
        }

        if (isForwarded != isForwarded()) {
            meta.setHasAttachment(isForwarded);
            saveAndNotify();
        }
    }

    /**
     * Types 2 and 3 without bit 1048576 get one background pass: body content is cleared in a type
     * 3 mailbox, otherwise quotes are decorated and the message is classified. The callback does
     * its work only if the type has not changed since the pass was scheduled; it then sets bit
     * 1048576, saves the body, and outside type 8 mailboxes updates the index. Without such a
     * pass, the index is updated only if the Integer.MIN_VALUE bit is unset.
     */
    void refreshFetchState() {
        final int type = getMessageType();
        final boolean shouldFetch = type == 3 || type == 2;
        final boolean hasFetched = hasFlag(1048576);
        if (shouldFetch && !hasFetched) {
            JadeExecutor.executeWithCallback(new Runnable() {
                @Override
                public void run() {
                    if (isRead2()) {
                        resolveBody().clearContent();
                    } else {
                        QuoteDecorator.decorateMessage(Message.this);
                        EmailFilter.getInstance().classify(Message.this);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (type == getMessageType()) {
                        setSizeLimit(1048576);
                        if (body != null && !isRead2()) {
                            body.saveAndNotify();
                        }
                        if (getLocalMailbox() != null && getLocalMailbox().getType() != 8) {
                            JadeExecutor.executeSerial(new Runnable() {
                                @Override
                                public void run() {
                                    unindexMessage();
                                }
                            });

                        }
                    }
                }
            }, Job.Priority.NORMAL);
        } else {
            if (getLocalMailbox() != null && getLocalMailbox().getType() != 8 &&
                    !hasFlag(Integer.MIN_VALUE)) {
                JadeExecutor.executeSerial(new Runnable() {
                    @Override
                    public void run() {
                        unindexMessage();
                    }
                });
            }
        }
    }

    /**
     * Each observer is called in its own try block, so one failing observer does not stop the
     * others from being told.
     */
    private void notifyAttachmentAdded(IAttachment attachment) {
        for (MessageObserver observer : getObservers()) {
            try {
                observer.onAttachmentAdded(attachment);
            } catch (Throwable t) {
                LogUtils.logException(LogUtils.LogCategory.ENTITY, t, "Error occurred when notify add attachment! %s", t.getMessage());
            }
        }
    }

    private void notifyAttachmentRemoved(IAttachment attachment) {
        for (MessageObserver observer : getObservers()) {
            try {
                observer.onAttachmentRemoved(attachment);
            } catch (Throwable t) {
                LogUtils.logException(LogUtils.LogCategory.ENTITY, t, "Error occurred when notify delete attachment! %s", t.getMessage());
            }
        }
    }

    /**
     * With a bridge, the bridge's body is returned; otherwise the body may be read from the
     * database, so loadBodyAsync runs this off the caller's thread.
     */
    @Override
    public Body resolveBody() {
        if (bridge != null) {
            return bridge.getBody();
        }

        loadBodyFromDb();
        return body;
    }

    /**
     * Runs under this object's monitor, which the synchronized methods of this class also use, so
     * only one body is ever created. A missing row, or a database that throws
     * IllegalStateException, gives a new empty body that is persisted at once. When persistence is
     * enabled, a loaded body's content and quoted content go into the body cache keyed by body id
     * and are dropped from the record.
     */
    void loadBodyFromDb() {
        BodyMeta bodyMeta = null;
        synchronized (this) {
            if (body == null) {
                if (hasId()) {
                    try {
                        List<Long> bodyIds = new ArrayList<>();
                        bodyIds.add(getLocalId());
                        List<BodyMeta> bodies = Persistence.getPersistenceManager().getBodyDao().loadByMessageIds(bodyIds);
                        bodyMeta = bodies.size() > 0 ? bodies.get(0) : null;
                    } catch (IllegalStateException e) {
                        // can not get a db instance
                    }
                }
                Body newBody;
                if (bodyMeta == null) {
                    newBody = Body.forMessage(this, new BodyMeta());
                    newBody.persistAndGetId();
                } else {
                    newBody = Body.forMessage(this, bodyMeta);

                    // move into cache
                    if (Persistence.isEnabled()) {
                        if (bodyMeta.getContent() != null) {
                            Persistence.getBodyCache().putContent(bodyMeta.getId().longValue(), bodyMeta.getContent());
                        }

                        if (bodyMeta.getQuotedContent() != null) {
                            Persistence.getBodyCache().putQuotedContent(bodyMeta.getId().longValue(), bodyMeta.getQuotedContent());
                        }

                        // remove from memory
                        bodyMeta.setContent(null);
                        bodyMeta.setQuotedContent(null);
                    }
                }
                body = newBody;
            }
        }
    }

    @Override
    public boolean isBodyLoaded() {
        return bridge != null ? bridge.isBodyLoaded() : body != null;
    }

    /**
     * A bridge or an already loaded body answers at once on the caller's thread. Otherwise
     * resolveBody runs in a background task and the callback fires in onPostExecute, with
     * onLoadComplete when no body came back.
     */
    @Override
    public void loadBodyAsync(final IMessage.BodyLoadCallback callback) {
        if (bridge != null) {
            bridge.loadBody(callback);
            return;
        } else if (body != null) {
            callback.onBodyLoaded(body);
            return;
        }

        new JAsyncTask<Void, Void, Body>(){
            @Override
            protected Body doInBackground(Void... params) {
                return resolveBody();
            }

            @Override
            protected void onPostExecute(Body body) {
                if (body == null) {
                    callback.onLoadComplete();
                } else {
                    callback.onBodyLoaded(body);
                }
            }
        }.execute();
    }

    /**
     * bodyDate is the same object the bean returns, so setting its body id to this message's local
     * id and filling calendar text and HTML carries into the converted BodyMeta. HTML is built
     * only when the calendar text is non-empty. Each attachment goes through addAttachment, so
     * duplicates merge and new ones are persisted and announced.
     */
    public void updateFromBean(final EmailBean bean) {
        final BodyData bodyDate = bean.getBodyData();
        bodyDate.setBodyId(getLocalId());
        if (bean.getCalendar() != null) {
            bodyDate.setTextContent(CalendarMessageUtils.toCalendarBody(bean.getCalendar(), null));
            if (!TextUtils.isEmpty(bodyDate.getTextContent())) {
                bodyDate.setHtmlContent(HtmlUtils.toHtml(bodyDate.getTextContent()));
            }
        }
        updateBodyMeta(DataToMetaUtils.toBodyMeta(bean.getBodyData()));

        for (AttachmentData data : bean.getAttachments()) {
            Attachment attachment = Attachment.fromData(data);
            addAttachment(attachment);
        }
    }

    /**
     * With a bridge, the record goes to the bridge; otherwise into the local body, which is loaded
     * first if needed.
     */
    public void updateBodyMeta(BodyMeta meta) {
        if (bridge != null) {
            bridge.setBodyMeta(meta);
        } else {
            resolveBody().updateMeta(meta);
        }
    }

    @Override
    public void setBody(IBody body) {
        updateBodyMeta(((Body)body).getMeta());
    }

    @Override
    public boolean isSecureMessage() {
        return bridge != null && bridge.isSecure();
    }

    @Override
    public boolean isSmime() {
        return bridge != null && bridge.isSmime();
    }

    @Override
    public boolean isEditable() {
        return bridge != null && bridge.isEditable();
    }

    /**
     * Unlike resolveBody, this never loads anything: without a bridge it returns the body field,
     * which may be null.
     */
    @Override
    public Body getCurrentBody() {
        return bridge != null ? bridge.getDisplayBody() : body;
    }

    /**
     * Links the attachment back to this message and adds it without persisting or touching
     * hasAttachment; the public add paths do those steps.
     */
    protected synchronized void addAttachmentInternal(Attachment attachment) {
        attachment.setMessage(this);
        attachments.add(attachment);
    }

    public void appendAttachment(Attachment attachment) {
        addAttachmentInternal(attachment);
    }

    /**
     * An attachment that has an id and is already in the list is rejected. An equivalent existing
     * attachment only takes the new content URI, and then only when it is not read-only. A new one
     * is linked, persisted, marks the message as having attachments unless inline, imports its
     * content, is set non-downloadable outside type 8 mailboxes unless read-only, and is announced
     * on the united account's task queue, account first.
     */
    @Override
    public void addAttachment(IAttachment ia) {
        if (-1L != ia.getLocalId().longValue() && attachments.contains(ia)) {
            throw new InvalidParameterException("Try to add a saved attachment");
        }

        Attachment sameOne = findSameAttachment((Attachment) ia);
        if (sameOne != null) {
            LogUtils.warn("JadeMail","Try to add an attachment the same as exist one");
            if (!sameOne.isReadOnly() && !TextUtils.isEmpty(((Attachment)ia).getContentUri())) {
                sameOne.setContentUri(((Attachment)ia).getContentUri());
                sameOne.importContent();
            }
        } else {
            addAttachmentInternal((Attachment) ia);
            ((Attachment)ia).persistAndGetId();

            if (!isForwarded() && !ia.isInline()) {
                getMeta().setHasAttachment(true);
                saveAndNotify();
            }

            if (!ia.isReadOnly() && !TextUtils.isEmpty(((Attachment)ia).getContentUri())) {
                ((Attachment)ia).importContent();
            }

            if (getLocalMailbox() != null && getLocalMailbox().getType() != 8 && !ia.isReadOnly()) {
                ia.setDownloadable(false);
            }

            final IAttachment attachment = ia;
            UnitedAccount.getInstance().postTask(new Runnable() {
                @Override
                public void run() {
                    Account account = resolveAccount();
                    if (account != null) {
                        account.notifyAttachmentAdded(attachment);
                    }

                    notifyAttachmentAdded(attachment);
                }
            });
        }
    }

    /**
     * Persists the attachment and sets hasAttachment in meta without saving the message, importing
     * content or notifying anyone; copyMessage relies on this quiet path.
     */
    public void appendAttachmentRaw(IAttachment ia) {
        addAttachmentInternal((Attachment)ia);
        if (!isForwarded() && !ia.isInline()) {
            getMeta().setHasAttachment(true);
        }
        ((Attachment)ia).persistAndGetId();
    }

    /**
     * The content id goes to the first attachment whose file name matches case-insensitively,
     * which may be the same object. hasAttachment is then recomputed as "any non-inline
     * attachment" and saved only if it changed.
     */
    public void refreshAttachment(Attachment attachment) {
        if (TextUtils.isEmpty(attachment.getContentId())) {
            return;
        }

        List<Attachment> loaded = getAttachments();
        for (Attachment others : loaded) {
            if (others.getFileName() != null && others.getFileName().equalsIgnoreCase(attachment.getFileName())) {
                others.setContentId(attachment.getContentId());
                break;
            }
        }
        boolean isForwarded = false;
        for (Attachment loadedAttachment : loaded) {
            if (!loadedAttachment.isInline()) {
                isForwarded = true;
                break;
            }
        }

        if (isForwarded != isForwarded()) {
            getMeta().setHasAttachment(isForwarded);
            saveAndNotify();
        }
    }

    /**
     * Removing an attachment with flag 256 from a message with flag 2 sets message bit 262144
     * first. hasAttachment can only be cleared here, when no non-inline attachment remains.
     * Listeners are told on the united account's task queue.
     */
    @Override
    public synchronized void removeAttachment(IAttachment ia) {
        if (attachments == null) {
            return;
        }

        if (hasFlag(2) && ia.hasFlag(256)) {
            setSizeLimit(262144);
        }

        attachments.remove(ia);
        ((Attachment) ia).setMessage(null);

        if (isForwarded()) {
            boolean isForwarded = false;
            for (Attachment loadedAttachment : attachments) {
                if (!loadedAttachment.isInline()) {
                    isForwarded = true;
                    break;
                }
            }
            if (!isForwarded) {
                meta.setHasAttachment(false);
                saveAndNotify();
            }
        }

        final IAttachment attachment = ia;
        UnitedAccount.getInstance().postTask(new Runnable() {
            @Override
            public void run() {
                if (resolveAccount() != null) {
                    resolveAccount().notifyAttachmentDeleted(attachment);
                }

                notifyAttachmentRemoved(attachment);
            }
        });
    }

    /**
     * An empty extension set or a missing list returns at once; the set must hold lowercase
     * extensions because the lookup lowercases first.
     */
    public synchronized void downloadAttachmentsOfTypes(HashSet<String> extensions) {
        if (extensions.isEmpty() || this.attachments == null) {
            return;
        }

        List<Attachment> attachmentsList = new ArrayList<>();
        for (Attachment attachment : this.attachments) {
            // The lowercased extension of the file name is looked up in the set; an attachment
            // without a name is skipped. Downloads start after the scan.
            String extension = FilenameUtils.getExtension(attachment.getFileName());
            if (extension != null && extensions.contains(extension.toLowerCase())) {
                attachmentsList.add(attachment);
            }
        }

        for (Attachment attachment : attachmentsList) {
            attachment.download();
        }
    }

    /**
     * A copy is returned, so callers can iterate or change it without affecting the message's own
     * list.
     */
    @Override
    public List<Attachment> getAttachments() {
        return bridge != null ? bridge.getAttachments() : new ArrayList<>(attachments);
    }

    /**
     * Scans a snapshot and returns the first attachment that isEquivalentTo the given one, or
     * null.
     */
    public Attachment findSameAttachment(Attachment ia) {
        ArrayList<Attachment> attachmentSet = new ArrayList<>(attachments);
        Attachment same = null;
        for (Attachment attachment : attachmentSet) {
            if (attachment.isEquivalentTo(ia)) {
                same = attachment;
                break;
            }
        }

        return same;
    }

    /**
     * Another instance, compared by identity, with the same file name and content id counts as a
     * duplicate; TextUtils.equals treats two nulls as equal, so two unnamed attachments without
     * content ids match.
     */
    public boolean hasDuplicateAttachment(Attachment looking) {
        ArrayList<Attachment> attachmentSet = new ArrayList<>(attachments);
        for (Attachment attachment : attachmentSet) {
            if (looking != attachment && TextUtils.equals(looking.getFileName(), attachment.getFileName()) &&
                    TextUtils.equals(looking.getContentId(), attachment.getContentId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Searches getAttachments, so with a bridge the bridge's attachments are the ones looked up; a
     * missing id gives null.
     */
    public Attachment getAttachmentById(long id) {
        for (Attachment attachment :getAttachments()) {
            if (attachment.getLocalId().longValue() == id) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * An attachment is ready when it is missing or read-only. Otherwise its content type is
     * cleared as a side effect. Without flag 4 or 2, or when it is local, it is collected to fail;
     * otherwise the method returns false at once. For example, a non-read-only, non-local
     * attachment with flag 4 returns false. Any collected id fails the send job through
     * failAttachmentLoad and gives false.
     */
    @Override
    public boolean isSent() {
        SendMailParams params = createSendParams(true);
        List<AttachmentData> datas = params.getAttachments();
        List<Long> toLoadList = new ArrayList<>(datas.size());

        boolean pass = false;
        for (AttachmentData attachmentData : datas) {
            final Attachment attachmentInDatabase = getAttachmentById(attachmentData.getAttachmentId().longValue());

            boolean notReadyForSending = true;
            boolean canFailAttachment = false;
            if (attachmentInDatabase == null || attachmentInDatabase.isReadOnly()) {
                notReadyForSending = false;
            } else {
                if (attachmentInDatabase.getContentType() != null) {
                    attachmentInDatabase.setContentType(null);
                }

                if (!attachmentInDatabase.hasFlag(4) &&
                        !attachmentInDatabase.hasFlag(2)) {
                    LogUtils.debug("JadeMail", "Unloaded attachment isn't marked for download: "+attachmentInDatabase.getFileName()+", #"+attachmentInDatabase.getLocalId());
                    canFailAttachment = true;
                } else if (attachmentInDatabase.isLocal()) {
                    canFailAttachment = true;
                }
            }

            if (canFailAttachment) {
                toLoadList.add(attachmentInDatabase.getLocalId());
            } else if (notReadyForSending) {
                return false;
            }
        }

        if (toLoadList.size() > 0) {
            // to fail and remove the request send job
            failAttachmentLoad(toLoadList);
        } else {
            // With all attachments ready, the check passes when there is no original, the params
            // carry full content, or the original is a draft or has no server id.
            pass = getOriginal() == null || params.isFullContent() || getOriginal().isDraft() || TextUtils.isEmpty(getOriginal().getSubject2());
        }
        return pass;
    }

    /**
     * The ternary binds last, so receipts are dropped when receipt was asked and flag 4194304 is
     * set, or when flag 536870912 or 1073741824 is set; for example, a request with none of these
     * flags keeps the receipt.
     */
    public SendMailParams buildSendParams(boolean reqReceipt, boolean includeAttachment) {
        reqReceipt = reqReceipt && hasFlag(4194304) ||
                hasFlag(536870912) || hasFlag(1073741824) ? false : reqReceipt;
        MessageData data = toMessageData();
        SendMailParams.Builder builder = new SendMailParams.Builder(data);
        builder.setBody(resolveBody().toBodyData());
        builder.setRequestReceipt(reqReceipt);
        if (getOriginal() != null) {
            // The original's data travels with its local mailbox's server id, so an original
            // without a local mailbox fails here.
            builder.setOriginal(((Message) getOriginal()).toMessageData(), getOriginal().getLocalMailbox().getServerId());
        }
        // resolveAccount is dereferenced without a check, so building params needs the message to
        // belong to an account.
        builder.setSyncing(resolveAccount().isSyncing());
        builder.setSmartReply(resolveAccount().supportsSmartReply());

        if (includeAttachment) {
            List<AttachmentData> attachments = new LinkedList<>();
            for (Attachment attachment : getAttachments()) {
                AttachmentData attachmentData = attachment.markPersisted();
                attachments.add(attachmentData);
            }
            builder.setAttachments(attachments);
        }

        // Flag 536870912 adds notify-to handling, using the message's address or else the account
        // display name if the account is searchable, plus every recipient from the three address
        // text fields.
        if (this.hasFlag(536870912)) {
            if (hasNotifyTo()) {
                if (!TextUtils.isEmpty(getNotifyTo())) {
                    builder.setNotifyTo(getNotifyTo());
                } else {
                    if (resolveAccount().isSearchable() && !TextUtils.isEmpty(resolveAccount().getAccountDisplayName())) {
                        builder.setNotifyTo(resolveAccount().getAccountDisplayName());
                    }
                }
            }


            for (Address address : collectAllRecipients()) {
                builder.addRecipient(address.getAddress());
            }
        }

        // Flag 1073741824 attaches a signature, preferring the message's own over the account's;
        // an empty one on both sides attaches nothing.
        if (this.hasFlag(1073741824)) {
            if (!TextUtils.isEmpty(getSignature())) {
                builder.setSignature(getSignature());
            } else if (!TextUtils.isEmpty(resolveAccount().getSignature())) {
                builder.setSignature(resolveAccount().getSignature());
            }
        }

        return builder.build();
    }

    public SendMailParams createSendParams(boolean reqReceipt) {
        return buildSendParams(reqReceipt, true);
    }

    /**
     * Uses parseAddresses on the bcc, cc and senderName text fields in that order, not the cached
     * unpackAddresses arrays, so it reads the current text even when a cache is stale.
     */
    private ArrayList<Address> collectAllRecipients() {
        ArrayList<Address> all = new ArrayList<>();

        Address[] parses = Address.parseAddresses(getBccText());
        all.addAll(Arrays.asList(parses));

        parses = Address.parseAddresses(getCcText());
        all.addAll(Arrays.asList(parses));

        parses = Address.parseAddresses(getSenderName());
        all.addAll(Arrays.asList(parses));
        return all;
    }

    /**
     * Null without an account. Callers such as markSynced, delete, fetchBody and the send
     * scheduling dereference it directly, so they need the message to be in an account's mailbox.
     */
    public Worker getWorker() {
        return resolveAccount() == null ? null : resolveAccount().getWorker();
    }

    /**
     * Jobs for this message are removed synchronously; the local purge is posted to the united
     * account's task queue.
     */
    @Override
    public void markSynced() {
        getWorker().removeMessageJobs(this);
        UnitedAccount.getInstance().postTask(new Runnable() {
            @Override
            public void run() {
                purgeLocal();
            }
        });
    }

    /**
     * Deletes the body, detaches and drops every attachment, and freezes the organizer under the
     * write lock. It then asks the mailbox to drop the message asynchronously and deletes the
     * entity, which runs beforeDelete and doDelete.
     */
    private void purgeLocal() {
        if (body != null) {
            body.deleteEntity();
        }
        for (Attachment attachment : getAttachments()) {
            attachment.detachInternal();
        }
        attachments.clear();
        if (resolveAccount() != null) {
            lock4.writeLock().lock();
            try {
                getOperationOrganizer().freeze();
            } finally {
                lock4.writeLock().unlock();
            }
        }

        if (getLocalMailbox() != null) {
            getLocalMailbox().removeMessageAsync(this);
        }
        deleteEntity();
    }

    /**
     * A message with no mailbox or account is logged and left alone, and OAuth accounts are purged
     * locally at once. Otherwise one of three paths is taken: a local purge, a server delete
     * operation, or a move to the trash mailbox (type 6).
     */
    @Override
    public void deleteMessage() throws OperationException {
        final Mailbox local = getLocalMailbox();
        final Account account = resolveAccount();

        if (local == null || account == null) {
            LogUtils.wtf(LogUtils.LogCategory.ENTITY, "Try to delete message which is not in any mailbox or account.\n"
                    + LogUtils.getStackTraceString(Thread.currentThread().getStackTrace()));
            return;
        }

        if (account.isOAuth()) {
            purgeLocal();
            return;
        }

        final Mailbox trash = resolveAccount().findMailboxByType(6);
        final boolean isDraft = (local.getType() == 5 && resolveAccount().isDefault());
        final boolean isOutBox = local.getType() == 4;
        final boolean pendingUpload = account.isNotificationEnabled() && TextUtils.isEmpty(local.getServerId());
        final boolean addedToLocal = pendingUpload && !isOutBox ||
                local.getType() == 8 || local.getType() == 257;
        final boolean serverSaved = !TextUtils.isEmpty(getSubject2());
        // The local purge is chosen when nothing ties the message to the server: no server copy in
        // a mailbox that is not pending upload, no default-account type 5 mailbox, no pending
        // append, and no flag 1024 outside type 6. For example, a message without a server id in a
        // mailbox with a server id qualifies.
        final boolean hardDelete = !(!addedToLocal && serverSaved || isDraft ||
                hasPendingOperations() || (hasFlag(1024) && local.getType() != 6));
        // The delete-operation path is used for type 4, 6 and 3 mailboxes or when the account has
        // no type 6 mailbox; everything else moves to that mailbox.
        final boolean inTrash = isOutBox || trash == null || local.getType() == 6 ||
                local.getType() == 3;
        if (hardDelete) {
            if (LogUtils.DEBUG) {
                LogUtils.debug(LogUtils.LogCategory.LOG, "soft delete message: " + getSubject2());
            }
            purgeLocal();
        } else if (inTrash) {
            if (LogUtils.DEBUG) {
                LogUtils.debug(LogUtils.LogCategory.LOG, "hard delete message: " + getSubject2());
            }

            // A message in a type 4 mailbox is first relocated to the type 3 mailbox, and the
            // delete operation is then built against the server mailbox.
            if (isOutBox) {
                relocateToMailbox(resolveAccount().findMailboxByType(3));
            }

            lock4.writeLock().lock();
            try {
                Operation delOpt = OperationFactory.createDeleteOperation(resolveServerMailbox(), this);
                getOperationOrganizer().addOperation(delOpt);

                purgeLocal();
                addOperation(delOpt);
            } catch (OperationException e) {
                if (LogUtils.DEBUG) {
                    LogUtils.error(LogUtils.LogCategory.LOG, e.toString());
                }
                throw e;
            } finally {
                lock4.writeLock().unlock();
            }
        } else {
            if (LogUtils.DEBUG) {
                LogUtils.debug(LogUtils.LogCategory.LOG, "move message to trash: " + getSubject2());
            }
            // Running downloads are collected first and cancelled afterwards, so cancelling does
            // not change the list being scanned.
            ArrayList<Attachment> attachments = new ArrayList<>();
            for (Attachment attachment : getAttachments()) {
                if (attachment.isDownloading()) {
                    attachments.add(attachment);
                }
            }

            for (Attachment attachment : attachments) {
                attachment.cancelDownload();
            }
            moveTo((IMailbox) trash);
        }
    }

    /**
     * Moving to the current mailbox does nothing, and an invalid move is logged and rethrown. The
     * default account, or a message or mailbox without server identity, moves locally only.
     * Otherwise the MOVE operation is created with the current mailbox as origin before
     * relocating, so it records where the message came from.
     */
    @Override
    @SneakyThrows
    public void moveTo(IMailbox toMailbox) {
        if (toMailbox != getLocalMailbox()) {
            try {
                checkMoveValid((Mailbox)toMailbox);
            } catch (OperationException e) {
                if (LogUtils.DEBUG) {
                    LogUtils.error(LogUtils.LogCategory.ENTITY, e.toString());
                }
                throw e;
            }

            if (resolveAccount().isDefault()) {
                relocateToMailbox((Mailbox)toMailbox);
            } else {
                final boolean needSync = TextUtils.isEmpty(getSubject2()) && !hasPendingOperations() && !hasFlag(1024)
                        || TextUtils.isEmpty(getLocalMailbox().getServerId()) || TextUtils.isEmpty(toMailbox.getServerId());
                if (needSync) {
                    relocateToMailbox((Mailbox)toMailbox);
                } else {
                    lock4.writeLock().lock();
                    try {
                        Operation moveOpt = OperationFactory.createMoveOperation(getLocalMailbox(), this, (Mailbox)toMailbox);
                        getOperationOrganizer().addOperation(moveOpt);

                        relocateToMailbox((Mailbox)toMailbox);
                        addOperation(moveOpt);
                    } catch (OperationException e) {
                        if (LogUtils.DEBUG) {
                            LogUtils.error(LogUtils.LogCategory.LOG, e.toString());
                        }
                        throw e;
                    } finally {
                        lock4.writeLock().unlock();
                    }
                }
            }
        }
    }

    /**
     * Both mailboxes must exist and belong to this message's account. Type 4 accepts only messages
     * from type 3, and type 4 can release them only to types 3, 5 or 6. Types 8 and 257, and every
     * type of 64 or more, are refused on either side.
     */
    @SneakyThrows
    private void checkMoveValid(Mailbox toMailbox) {
        if (getLocalMailbox() == null) {
            throw new OperationException("Invalid Move: message is not added to mailbox.");
        }

        if (toMailbox == null) {
            throw new OperationException("Invalid Move: Move to null mailbox");
        }

        String descriptor = " " + getLocalMailbox().getFolderPath() + " -> " + toMailbox.getFolderPath();
        if (toMailbox.getAccount2() != resolveAccount()) {
            throw new OperationException("Invalid Move: can't move cross account" + descriptor);
        }

        final boolean isOutbox = 4 == toMailbox.getType();
        final boolean isDraft = 3 == getLocalMailbox().getType();
        final boolean isFromOutbox = 4 == getLocalMailbox().getType();
        final boolean isSent = 5 == toMailbox.getType();
        final boolean toDraft = 3 == toMailbox.getType();

        final boolean isTrash = 6 == toMailbox.getType();

        if (!isDraft && isOutbox) {
            throw new OperationException("Invalid Move: can't move from non-draft to outbox" + descriptor);
        } else if (isFromOutbox && !(toDraft || isSent || isTrash)) {
            throw new OperationException("Invalid Move: can't move from outbox to non-draft/sent/trash" + descriptor);
        }

        if (8 == getLocalMailbox().getType() || 8 == toMailbox.getType() ||
                257 == getLocalMailbox().getType() || 257 == toMailbox.getType()) {
            throw new OperationException("Invalid Move: can't move from or to attachment/search mailbox." + descriptor);
        }

        if (64 <= getLocalMailbox().getType() || 64 <= toMailbox.getType()) {
            throw new OperationException("Invalid Move: can't move from or to non-email mailbox." + descriptor);
        }

    }

    /**
     * Posts the relocation to the united account's task queue instead of running it on the
     * caller's thread.
     */
    public void moveToMailboxAsync(final Mailbox mailbox) {
        UnitedAccount.getInstance().postTask(new Runnable() {
            @Override
            public void run() {
                relocateToMailbox(mailbox);
            }
        });
    }

    public void moveToMailboxLocal(Mailbox mailbox) {
        relocateToMailbox(mailbox);
    }

    /**
     * With a server id that the target mailbox already holds, it returns early and the message
     * stays where it is. Otherwise it is removed from its current mailbox and added to the target,
     * both asynchronously. A null target or missing current mailbox does nothing.
     */
    private void relocateToMailbox(Mailbox mailbox) {
        if (mailbox != null && getLocalMailbox() != null) {
            String subject = getSubject2();
            if (subject != null) {
                try {
                    // already present in the target mailbox
                    mailbox.getMessageOrThrow(subject);
                    return;
                } catch (EntityNotFoundException ignore) {}
            }
            if (getLocalMailbox() != mailbox) {
                getLocalMailbox().removeMessageAsync(this);
                mailbox.addMessageAsync((IMessage) this);
            }
        }
    }

    @Override
    public void addRequestObserver(RequestObserver ob) {
        observerTree.addJobObserver(ob);
    }

    @Override
    public void removeRequestObserver(RequestObserver ob) {
        observerTree.removeJobObserver(ob);
    }

    /**
     * With a bridge, the bridge prepares the body. Without one, the fetch needs a server id or a
     * long id; lacking both, it logs and requests nothing.
     */
    public void fetchBody2() {
        if (bridge != null) {
            bridge.prepareBody();
        } else if (TextUtils.isEmpty(getSubject2()) && TextUtils.isEmpty(getLongId())) {
            LogUtils.error(LogUtils.LogCategory.ENTITY, "Try to fetch body of message which has no server id or LongId.");
        } else {
            getWorker().fetchMessage(this, observerTree);
        }
    }

    /**
     * Same guard as fetchBody2, but it asks the Worker to load the message with the given
     * foreground priority, or passes that priority to the bridge.
     */
    @Override
    public void fetchBody(boolean foreground) {
        if (bridge != null) {
            bridge.setProcessed(foreground);
        } else if (TextUtils.isEmpty(getSubject2()) && TextUtils.isEmpty(getLongId())) {
            LogUtils.error(LogUtils.LogCategory.ENTITY, "Try to fetch body of message which has no server id or LongId.");
        } else {
            getWorker().loadMessage(this, foreground, observerTree);
        }
    }

    /**
     * With a bridge, the answer is bridge.isSigned(); otherwise the Worker reports whether a
     * download of this message is running.
     */
    @Override
    public boolean isDownloading() {
        return bridge != null ? bridge.isSigned() : getWorker().isMessageDownloading(this);
    }

    @Override
    public boolean isForeground() {
        return bridge != null ? bridge.isEncrypted() : getWorker().isMessageForeground(this);
    }

    /**
     * Adding an observer while a send is active replays the current status. notifySendStatus
     * reaches every registered observer, not only the new one.
     */
    @Override
    public void addSendObserver(SendObserver sendObserver) {
        if (sendObserver != null) {
            synchronized (sendObservers) {
                sendObservers.add(sendObserver);
            }
            if (sendHandler != null && !sendHandler.isFinished()) {
                notifySendStatus(sendHandler.getStatus());
            }
        }
    }

    @Override
    public void removeSendObserver(SendObserver sendObserver) {
        if (sendObserver != null) {
            synchronized (sendObservers) {
                sendObservers.remove(sendObserver);
            }
        }
    }

    private List<SendObserver> copySendObservers() {
        synchronized (sendObservers) {
            return new ArrayList<>(sendObservers);
        }
    }

    public void notifySendStatus(HandlerStatus status) {
        for (SendObserver sendObserver : copySendObservers()) {
            try {
                sendObserver.onStatusChanged(status);
            } catch (Throwable t) {
                LogUtils.logException(LogUtils.LogCategory.ENTITY, t, "got error when notifying send message status change");
            }
        }
    }

    public void notifySendProgress(Progress progress) {
        for (SendObserver sendObserver : copySendObservers()) {
            try {
                sendObserver.onProgress(progress);
            } catch (Throwable t) {
                LogUtils.logException(LogUtils.LogCategory.ENTITY, t, "got error when notifying send message progress");
            }
        }
    }

    /**
     * Creates the handler in SCHEDULED status only if none exists, without submitting anything to
     * the Worker.
     */
    void ensureSendHandler() {
        if (sendHandler == null) {
            sendHandler = new SendMessageHandler(this, HandlerStatus.SCHEDULED);
        }
    }

    /**
     * A delay of -1 means send now; scheduleSendAt turns it into a scheduled time equal to the
     * current time.
     */
    @Override
    public JobHandler requestSync(boolean canCancel) {
        return scheduleSendAt(canCancel, -1L);
    }

    /**
     * Cancels any pending send, relocates the message to the account's type 4 mailbox, stores
     * delayUntil and returns a fresh handler marked scheduled; nothing is submitted to the Worker
     * here.
     */
    @Override
    public JobHandler loadBody(long delayUntil) {
        delete();
        relocateToMailbox(resolveAccount().findMailboxByType(4));
        setDelayUntil(delayUntil);
        sendHandler = new SendMessageHandler(this);
        sendHandler.markScheduled();
        return sendHandler;
    }

    /**
     * delayUntil is always taken from the account's delayed-send time, not from delay. A missing
     * or finished handler is replaced; an active one is reset when cancelPending is set, then
     * resubmitted. The scheduled time is now plus max(0, delay), so -1 gives the current time.
     */
    private JobHandler scheduleSendAt(boolean cancelPending, long delay) {
        setDelayUntil(resolveAccount().getDelayedSendTime());

        if (sendHandler == null || sendHandler.isFinished()) {
            sendHandler = new SendMessageHandler(this);
            getWorker().sendMessageDelayed(this, delay, cancelPending, sendHandler);
            setScheduledTime(System.currentTimeMillis() + Math.max(0, delay));
        } else {
            if (cancelPending) {
                sendHandler.reset();
            }
            getWorker().sendMessageDelayed(this, delay, cancelPending, sendHandler);
            setScheduledTime(System.currentTimeMillis() + Math.max(0, delay));
        }
        return sendHandler;
    }

    /**
     * Only an active handler is resubmitted, without cancelling pending work; with no handler or a
     * finished one nothing happens.
     */
    public void rescheduleSend(long delay) {
        if (sendHandler == null || sendHandler.isFinished()) {
           return;
        }

        getWorker().sendMessageDelayed(this, delay, false, sendHandler);
        setScheduledTime(System.currentTimeMillis() + Math.max(0, delay));
    }

    @Override
    public SendMessageHandler getSendHandler() {
        return sendHandler;
    }

    /**
     * Overrides the entity delete to cancel sending only; purgeLocal and deleteEntity do the
     * actual removal.
     */
    @Override
    public void delete() {
        getWorker().cancelSend(this);
    }

    @Override
    public void loadBodyWithPriority(int priority) {
        getWorker().loadMessageBody(this, priority);
    }

    /**
     * Returns scheduledTime, not a byte size; getSize2 returns the stored size.
     */
    @Override
    public long getSize() {
        return scheduledTime;
    }

    public void setScheduledTime(long time) {
        scheduledTime = time == -1 ? System.currentTimeMillis() : time;
        notifyUpdated();
    }

    /**
     * Acts only for a message in a type 4 mailbox: its jobs are removed and an active send handler
     * finishes with an AttachmentLoadException listing the given attachment ids. The local mailbox
     * must be non-null.
     */
    private void failAttachmentLoad(List<Long> toLoadList) {
        Mailbox mailbox = getLocalMailbox();
        if (4 == mailbox.getType()) {
            getWorker().removeMessageJobs(this);
            Job.FinishResult result = Job.FinishResult.create();
            result.setError(AttachmentLoadException.forAttachments(toLoadList.toArray(new Long[toLoadList.size()])));
            if (sendHandler != null && !sendHandler.isFinished()) {
                sendHandler.finish(null, result);
            }
        }
    }

    /**
     * A dirty body is kept so unsaved edits are not lost; a clean one is dropped and reloaded by
     * the next resolveBody.
     */
    void releaseBody() {
        if (bridge != null) {
            bridge.clearCache();
        } else if (body != null && !body.isDirty2()) {
            body = null;
        }
    }

    /**
     * Removes the message's search index entry; doDelete calls it on the serial executor.
     */
    private void indexMessage() {
        IndexUtility.getInstance().deleteMessageIndex(this);
    }

    /**
     * Updates the search index entry for this message.
     */
    private void unindexMessage() {
        IndexUtility.getInstance().updateMessageIndex(this);
        // flags the message so it is not indexed again
        setSizeLimit(Integer.MIN_VALUE);
    }

    /**
     * Does nothing in test mode. A draft is fetched only when some non-read-only attachment should
     * auto-download; a non-draft always fails hasAllAttachmentsLoaded and is always fetched. A
     * message in a type 4 mailbox whose delay has passed is also sent.
     */
    public void fetchIfNeeded() {
        if (!LogUtils.TEST_MODE) {
            if (!hasAllAttachmentsLoaded()) {
                if (isDraft()) {
                    boolean shouldFetch = false;
                    for (Attachment attachment : getAttachments()){
                        if(!attachment.isReadOnly() && attachment.shouldAutoDownload()){
                            shouldFetch = true;
                        }
                    }
                    if (shouldFetch) {
                        fetchBody2();
                    }
                } else {
                    fetchBody2();
                }
            }
            if (getLocalMailbox() != null && 4 == getLocalMailbox().getType()) {
                if (!isEncrypted()) {
                    requestSync(false);
                }
            }
        }
    }

    @Override
    public String getUid() {
        return getMeta().getUid();
    }

    @Override
    public void setUid(String source) {
        getMeta().setUid(source);
        saveAndNotify();
    }

    @Override
    public void setServerTimestamp(long time) {
        getMeta().setServerTimestamp(time);
        saveAndNotify();
    }

    @Override
    public long getDelayUntil() {
        return ModelConstants.firstNonNull(getMeta().getDelayUntil(), 0L);
    }

    @Override
    public void setDelayUntil(long until) {
        getMeta().setDelayUntil(until);
        saveAndNotify();
    }

    @Override
    public boolean hasDelay() {
        return getDelayUntil() > 0;
    }

    /**
     * True while delayUntil lies in the future; for example, a delay of now + 5000 ms is true, and
     * 0 (no delay) is false.
     */
    @Override
    public boolean isEncrypted() {
        return getDelayUntil() > System.currentTimeMillis();
    }

    /**
     * Combines the type 4 mailbox with an unexpired delay, meaning sending is still held back.
     */
    @Override
    public boolean isDelayedInOutbox() {
        return getLocalMailbox() != null && getLocalMailbox().getType() == 4 &&
                isEncrypted();
    }

    @Override
    public FilterTag getFilterTag() {
        return information == null ? FilterTag.UNKNOWN : information.getTag();
    }

    /**
     * Skipped when a non-empty stored rule equals the new serialized one and the tag is NORMAL.
     * Otherwise the information is set, which may schedule a conversation fix, and the rule is
     * stored and saved.
     */
    @Override
    public void updateInformation(EmailInformation info) {
        String oldFilterRule = getFilterRule();
        String newFilterRule = EmailFilter.getInstance().serialize(info);
        if (!TextUtils.isEmpty(oldFilterRule) && info.getTag() == FilterTag.NORMAL && oldFilterRule.equals(newFilterRule)) {
            return;
        }
        setInformation(info);
        setFilterRule(newFilterRule);
        saveAndNotify();
    }

    /**
     * Sets the information only, with no conversation fix, rule update or save.
     */
    public void setInformationRaw(EmailInformation info) {
        this.information = info;
    }

    @Override
    public String getFilterRule() {
        return meta.getFilterRule();
    }

    private void setFilterRule(String filterRule) {
        meta.setFilterRule(filterRule);
    }

    /**
     * Looked up only when a positive source id is stored; a lookup that finds nothing leaves the
     * field null, so the next call tries again.
     */
    @Override
    public IMessage getOriginal() {
        if (sourceMessage == null && ModelConstants.firstNonNull(getMeta().getSourceMessageId(), -1L) > 0) {
            try {
                sourceMessage = (Message)UnitedAccount.getInstance().getMessageById(getMeta().getSourceMessageId().longValue());
            } catch (EntityNotFoundException ignore) {}
        }
        return sourceMessage;
    }

    /**
     * Copies the source's uid into inReplyTo and the source's messageId into this message.
     * References grow by appending the source uid; for example, references "a" with uid "b" give
     * "a,b", and empty references give just "b".
     */
    @Override
    public void setOriginal(IMessage source) {
        if (source == null) {
            throw new InvalidParameterException("message == null");
        }

        sourceMessage = (Message) source;
        meta.setInReplyTo(sourceMessage.getUid());
        meta.setSourceMessageId(sourceMessage.getLocalId());
        meta.setMessageId(sourceMessage.getMessageId2());
        if (TextUtils.isEmpty(sourceMessage.getReferenceIds())) {
            getMeta().setReferences(sourceMessage.getUid());
        } else {
            getMeta().setReferences(sourceMessage.getReferenceIds() + "," + sourceMessage.getUid());
        }
        saveAndNotify();
    }

    private String getReferenceIds() {
        return getMeta().getReferences();
    }

    String getMessageId2() {
        return getMeta().getMessageId();
    }

    void setMessageId(String id) {
        getMeta().setMessageId(id);
    }

    long getLinkedId() {
        return ModelConstants.firstNonNull(getMeta().getSubjectHash(), 0L);
    }

    /**
     * Uses the angle-bracket address that MessageUtils extracts from the references when that is
     * non-empty, otherwise the uid.
     */
    String getNormalizedId() {
        String refIds = null;
        if (!TextUtils.isEmpty(getReferenceIds())) {
            refIds = MessageUtils.extractAngleAddress(getReferenceIds());
        }

        return TextUtils.isEmpty(refIds) ? getUid() : refIds;
    }

    @Override
    public Address[] resolveExtraAddresses() {
        if (extraAddresses == null) {
            extraAddresses = Address.unpackAddresses(meta.getExtraAddresses());
        }
        return extraAddresses;
    }

    @Override
    public String getFormattedTime() {
        return MessageUtils.formatMessageTime(this);
    }

    @Override
    public String getThreadTopic() {
        return meta.getThreadTopic();
    }

    @Override
    public String getLongId() {
        return meta.getLongId();
    }

    public void setLongId(String longId) {
        meta.setLongId(longId);
    }

    /**
     * Reads the stored hasAttachment field, which the attachment methods keep in step with
     * non-inline attachments.
     */
    @Override
    public boolean isForwarded() {
        return ModelConstants.firstNonNull(getMeta().getHasAttachment(), false);
    }

    @Override
    public void upload() {
        uploadOperation(0L, -1);
    }

    /**
     * Acts only when the account's isNotificationEnabled is true. A mailbox without a server id is
     * logged and skipped. The timestamp is set first, which saves. A rejected APPEND operation is
     * logged and swallowed, unlike the other operation paths, which rethrow.
     */
    public void uploadOperation(long uid, int event) {
        if (resolveAccount().isNotificationEnabled()) {
            if (mailbox == null || TextUtils.isEmpty(mailbox.getServerId())) {
                LogUtils.wtf(LogUtils.LogCategory.ENTITY, "Try to upload draft which is not in any server mailbox.\n"
                        + LogUtils.getStackTraceString(Thread.currentThread().getStackTrace()));
                return;
            }

            setTimestamp(System.currentTimeMillis());
            lock4.writeLock().lock();
            try {
                Operation appendOpt = OperationFactory.createAppendOperation(mailbox, this, uid, event);
                getOperationOrganizer().addOperation(appendOpt);
                addOperation(appendOpt);
            } catch (OperationException e) {
                LogUtils.error(LogUtils.LogCategory.ENTITY, "upload message fail. " + e.toString());
            } finally {
                lock4.writeLock().unlock();
            }
        }
    }

    /**
     * Types 3, 4 and 5 count; a message without a mailbox is never in one.
     */
    @Override
    public boolean isInOutgoingMailbox() {
        Mailbox localMailbox = getLocalMailbox();
        return localMailbox != null && (localMailbox.getType() == 3
                || localMailbox.getType() == 4 || localMailbox.getType() == 5);

    }

    public MessageData toMessageData() {
        return DataToMetaUtils.toMessageData(getMeta());
    }

    /**
     * Empty or null scalar values leave the stored value alone, while both flag lists must be
     * non-null because they are iterated. Each listed flag is ORed in or masked out one by one,
     * and a single save runs at the end.
     */
    public void applyUpdate(String uid, byte[] serverClientId, Boolean isFlagged,
                            String mailboxPath, List<Integer> addFlags, List<Integer> removedFlags) {
        if (!TextUtils.isEmpty(uid)) {
            getMeta().setServerUid(uid);
        }
        if (serverClientId != null && serverClientId.length > 0) {
            getMeta().setServerClientId(serverClientId);
        }
        if (isFlagged != null) {
            getMeta().setServerFlagged(isFlagged);
        }
        if (!TextUtils.isEmpty(mailboxPath)) {
            getMeta().setMailboxPath(mailboxPath);
        }

        for (int flag : addFlags) {
            if (!hasFlag(flag)) {
                getMeta().setFlags(flag | getFlagBits());
            }
        }

        for (int flag : removedFlags) {
            if (hasFlag(flag)) {
                getMeta().setFlags(~flag & getFlagBits());
            }
        }

        saveAndNotify();
    }

    public long getThreadId() {
        return ModelConstants.firstNonNull(meta.getThreadId(), 0L);
    }

    public void setThreadId(long id){
        meta.setThreadId(id);
    }


    private long getReadTime() {
        return ModelConstants.firstNonNull(meta.getReadTime(), 0L);
    }

    /**
     * The S/MIME accessors need a bridge and throw UnsupportedOperationException without one.
     */
    @Override
    public ISmime.ResolveSmimeResult getResolveResult() {
        if (bridge == null) {
            throw new UnsupportedOperationException();
        }
        return bridge.getSmimeResult();
    }

    /**
     * Reloading happens only for a secure message with a bridge; the debug logs frame the reload.
     */
    void resolveSmime() {
        if (isSecureMessage() && bridge != null) {
            if (LogUtils.DEBUG_SMIME) {
                LogUtils.info("Message", "save smime Attachment success , begin resolve :%s", getSubject());
            }
            bridge.reload();
            if (LogUtils.DEBUG_SMIME) {
                LogUtils.info("Message", "save smime Attachment success , resolve over :%s", getSubject());
            }
        }
    }

    @Override
    public X509Certificate[] getCertificates() {
        if (bridge == null) {
            throw new UnsupportedOperationException();
        }
        return bridge.getCertificates();
    }

    @Override
    public boolean isSignatureValid() {
        if (bridge == null) {
            throw new UnsupportedOperationException();
        }
        return bridge.isSignatureValid();
    }

    @Override
    public boolean isEncryptionValid() {
        if (bridge == null) {
            throw new UnsupportedOperationException();
        }
        return bridge.isEncryptionValid();
    }

    /**
     * Attachments that are not S/MIME candidates, already parsed, or flagged 2048 are ignored.
     * With sync enabled and no message flag 8192, the type is set only when this is the sole
     * attachment. Otherwise message flag 268435456 lets the attachment's own kind decide, and
     * other combinations do nothing.
     */
    void guessSmimeType(Attachment attachment) {
        if (!attachment.isSmimeCandidate() || attachment.isParsed() || attachment.hasFlag(2048)) {
            return;
        }

        if (resolveAccount().isSyncEnabled() && !hasFlag(8192)) {
            // Guess smime type as possible as we can
            if (attachment.isSmimeSigned() && attachments.size() == 1) {
                markSmimeSigned();
            } else if (attachment.isSmimeEncrypted() && attachments.size() == 1) {
                markSmimeEncrypted();
            } else {
                LogUtils.info("Message", "give up guess message type : %s", getSubject());
            }
        } else if (hasFlag(268435456)) {
            if (attachment.isSmimeSigned()) {
                markSmimeSigned();
            } else if (attachment.isSmimeEncrypted()) {
                markSmimeEncrypted();
            } else {
                LogUtils.wtf("Message", "guessSmimeTypeIfNeed() impossible state 2 :%s", getSubject());
            }
        }
    }

    /**
     * Sets bit 33554432, clears 268435456 and creates the bridge, so later queries go through the
     * bridge and a reload yields a PackedMessage.
     */
    private void markSmimeSigned() {
        if (!hasFlag(33554432)) {
            setSizeLimit(33554432);
        }

        if (hasFlag(268435456)) {
            setStatus(268435456);
        }
        createBridge();
    }

    /**
     * Same as markSmimeSigned with bit 134217728 instead of 33554432.
     */
    private void markSmimeEncrypted() {
        if (!hasFlag(134217728)) {
            setSizeLimit(134217728);
        }

        if (hasFlag(268435456)) {
            setStatus(268435456);
        }
        createBridge();
    }

    /**
     * The mailbox argument is ignored; every mailbox gets the formatted time.
     */
    @Override
    public String formatMailboxLabel(IBaseMailbox mailbox) {
        return getFormattedTime();
    }

    // Message operation
    private boolean hasPendingOperations() {
        // Despite the name, this reports only whether an APPEND operation is pending, read under
        // the read lock.
        lock4.readLock().lock();
        try {
            return getOperationOrganizer().hasAppendOperation();
        } finally {
            lock4.readLock().unlock();
        }
    }

    /**
     * Reports the organizer's conflicting-move state under the read lock.
     */
    public boolean hasPendingSyncOperation() {
        lock4.readLock().lock();
        try {
            return getOperationOrganizer().hasConflictingMove();
        } finally {
            lock4.readLock().unlock();
        }
    }

    /**
     * Stores the operation and asks the Worker to sync upward, except in test mode. The organizer
     * must already have accepted it through addOperation, as every caller does first.
     */
    public void addOperation(Operation opt) {
        lock4.writeLock().lock();
        try {
            getOperationOrganizer().putOperation(opt);
            if (!LogUtils.TEST_MODE) {
                getWorker().requestUpSync();
            }
        } finally {
            lock4.writeLock().unlock();
        }
    }

    private void removeOperation(Operation opt) {
        lock4.writeLock().lock();
        try {
            getOperationOrganizer().removeOperation(opt);
        } finally {
            lock4.writeLock().unlock();
        }
    }

    /**
     * Undoes the local effect of an operation. Read and star fields are set to the negation of its
     * isFlagged, bit 32768 is cleared or set in the same inverted way, and MOVE relocates the
     * message to the operation's origin mailbox. APPEND clears every operation and returns before
     * removeOperation.
     */
    public void applyOperation(Operation operation) {
        lock4.writeLock().lock();
        try {
            switch (operation.getOperator()) {
                case MARK_READ:
                    meta.setRead(!((Operation.FLagOperation)operation).isFlagged());
                    break;
                case MARK_STAR:
                    meta.setFlagged(!((Operation.FLagOperation)operation).isFlagged());
                    break;
                case MARK_REPLY:
                    if (((Operation.FLagOperation)operation).isFlagged()) {
                        setStatus(32768);
                    } else {
                        setSizeLimit(32768);
                    }
                    break;
                case MOVE:
                    relocateToMailbox(operation.getOriginMailbox());
                    break;
                case APPEND:
                    getOperationOrganizer().clearOperations();
                    return;
                default:
                    LogUtils.wtf(LogUtils.LogCategory.ENTITY, "the operation type is invalid: " + operation);
                    break;
            }
            removeOperation(operation);
        } finally {
            lock4.writeLock().unlock();
        }
    }

    /**
     * Releases pending operations of the given operator, then undoes the local effect of any
     * operation of that operator still held and removes it. APPEND clears all operations.
     */
    void applyOperator(Operator operator) {
        lock4.writeLock().lock();
        try {
            switch (operator) {
                case MARK_READ:
                    getOperationOrganizer().releaseOperation(Operator.MARK_READ);
                    Operation readOpt = getOperationOrganizer().getOperation(Operator.MARK_READ);
                    if (readOpt != null) {
                        meta.setRead(!((Operation.FLagOperation)readOpt).isFlagged());
                        getOperationOrganizer().removeOperation(readOpt);
                    }
                    break;
                case MARK_STAR:
                    getOperationOrganizer().releaseOperation(Operator.MARK_STAR);
                    Operation starOpt = getOperationOrganizer().getOperation(Operator.MARK_STAR);
                    if (starOpt != null) {
                        meta.setFlagged(!((Operation.FLagOperation)starOpt).isFlagged());
                        getOperationOrganizer().removeOperation(starOpt);
                    }
                    break;
                case MARK_REPLY:
                    getOperationOrganizer().releaseOperation(Operator.MARK_REPLY);
                    Operation repOpt = getOperationOrganizer().getOperation(Operator.MARK_REPLY);
                    if (repOpt != null) {
                        if (((Operation.FLagOperation)repOpt).isFlagged()) {
                            setStatus(32768);
                        } else {
                            setSizeLimit(32768);
                        }
                        getOperationOrganizer().removeOperation(repOpt);
                    }
                    break;
                case MOVE:
                    getOperationOrganizer().releaseOperation(Operator.MOVE);
                    Operation moveOpt = getOperationOrganizer().getOperation(Operator.MOVE);
                    if (moveOpt != null) {
                        relocateToMailbox(moveOpt.getOriginMailbox());
                        getOperationOrganizer().removeOperation(moveOpt);
                    }
                    break;
                case APPEND:
                    getOperationOrganizer().clearOperations();
                    break;
                default:
                    LogUtils.wtf(LogUtils.LogCategory.ENTITY, "the operation type is invalid: " + operator);
                    break;
            }
        } finally {
            lock4.writeLock().unlock();
        }
    }

    /**
     * Releases operations of this operator without changing any local field.
     */
    public void removePendingOperator(Operator operator) {
        lock4.writeLock().lock();
        try {
            getOperationOrganizer().releaseOperation(operator);
        } finally {
            lock4.writeLock().unlock();
        }
    }

    void completeOperation(Operation operation) {
        lock4.writeLock().lock();
        try {
            getOperationOrganizer().finishOperation(operation);
        } finally {
            lock4.writeLock().unlock();
        }
    }

    private void renameOperationTarget(String oldName, String newName) {
        lock4.writeLock().lock();
        try {
            getOperationOrganizer().updateServerId(oldName, newName);
        } finally {
            lock4.writeLock().unlock();
        }
    }

    /**
     * Uses the write lock because extracting removes the flag operations from the organizer.
     */
    public Collection<Operation.FLagOperation> getFlagOperations() {
        lock4.writeLock().lock();
        try {
            return getOperationOrganizer().extractAllFlagOperations();
        } finally {
            lock4.writeLock().unlock();
        }
    }

    /**
     * Read-only lookup under the read lock; gives null when no operation of that operator is held.
     */
    public Operation findOperation(Operator operator) {
        lock4.readLock().lock();
        try {
            return getOperationOrganizer().getOperation(operator);
        } finally {
            lock4.readLock().unlock();
        }
    }

    /**
     * Unlike findOperation, this removes the operation it returns, so it takes the write lock.
     */
    public Operation takeOperation(Operator operator) {
        lock4.writeLock().lock();
        try {
            return getOperationOrganizer().extractOperation(operator);
        } finally {
            lock4.writeLock().unlock();
        }
    }

    /**
     * Double-checked creation under operationLock; callers reach the organizer only through this
     * method, except loadOperationsFromDb.
     */
    private OperationOrganizer getOperationOrganizer() {
        if (operationOrganizer == null) {
            synchronized (operationLock) {
                if (operationOrganizer == null) {
                    operationOrganizer = new OperationOrganizer(this);
                }
            }
        }
        return operationOrganizer;
    }

    /**
     * The first MOVE whose origin is the server mailbox and an APPEND are taken out of the
     * caller's list, which is mutated. They are registered first, APPEND then MOVE, on a new
     * organizer that replaces any existing one. The rest follow; non-MOVE operations with another
     * origin are re-pointed at the server mailbox. A rejected operation is logged and submitted.
     * An empty list leaves the current organizer untouched.
     */
    void loadOperationsFromDb(List<Operation> operations) {
        if (!operations.isEmpty()) {
            synchronized (operationLock) {
                Operation moveOpt = null;
                Operation appendOpt = null;
                Iterator<Operation> it = operations.iterator();
                while (it.hasNext()) {
                    Operation operation = it.next();
                    if (operation.getOperator() == Operator.MOVE) {
                        if (operation.getOriginMailbox() == resolveServerMailbox() && moveOpt == null) {
                            moveOpt = operation;
                            it.remove();
                        }
                    } else if (operation.getOperator() == Operator.APPEND) {
                        appendOpt = operation;
                        it.remove();
                    }
                    if (moveOpt != null && appendOpt != null) {
                        break;
                    }
                }

                operationOrganizer = new OperationOrganizer(this);
                if (appendOpt != null) {
                    try {
                        operationOrganizer.addOperation(appendOpt);
                        operationOrganizer.putOperation(appendOpt);
                    } catch (OperationException e) {
                        LogUtils.error(LogUtils.LogCategory.ENTITY, "add operation from DB fail. " + e.toString());
                        appendOpt.submit();
                    }
                }

                if (moveOpt != null) {
                    try {
                        operationOrganizer.addOperation(moveOpt);
                        operationOrganizer.putOperation(moveOpt);
                    } catch (OperationException e) {
                        LogUtils.error(LogUtils.LogCategory.ENTITY, "add operation from DB fail. " + e.toString());
                        moveOpt.submit();
                    }
                }

                for (Operation operation : operations) {
                    if (operation.getOperator() == Operator.MOVE || operation.getOriginMailbox() == resolveServerMailbox()) {
                        try {
                            operationOrganizer.addOperation(operation);
                            operationOrganizer.putOperation(operation);
                        } catch (OperationException e) {
                            LogUtils.error(LogUtils.LogCategory.ENTITY, "add operation from DB fail. " + e.toString());
                            operation.submit();
                        }
                    } else {
                        operation.setOriginMailbox(resolveServerMailbox());
                        try {
                            operationOrganizer.addOperation(operation);
                            operationOrganizer.putOperation(operation);
                        } catch (OperationException e) {
                            LogUtils.error(LogUtils.LogCategory.ENTITY, "add operation from DB fail. " + e.toString());
                            operation.submit();
                        }
                    }
                }
            }
        }
    }
}
