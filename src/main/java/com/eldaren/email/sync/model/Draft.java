/*
 * Holds the editable state of an outgoing message (recipients, subject, plain and HTML body,
 * security settings and attachments) apart from the stored message it is written into. Four
 * constructors start it from a stored draft, a blank account, a reply or forward of a source
 * message, or an event forward, and each ends with a draftMessage to write into. save copies the
 * state into draftMessage inside a unit of work and files it in the account's mailbox at index 3,
 * while queueForSend moves it on for sending. The message and account references are transient, so
 * after deserialization reload must fetch them again by id and have each nested Attachment find
 * its parts.
 */
package com.eldaren.email.sync.model;

import com.google.common.base.Objects;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.SmimeMessage;
import com.eldaren.email.model.UnitOfWork;
import com.eldaren.email.model.meta.IAttachmentMeta;
import com.eldaren.email.platform.html.HtmlUtils;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.utils.email.EmailHtmlUtil;
import com.eldaren.email.worker.IndexWorker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Draft implements Serializable{

    /**
     * typeOf reads this value from message flags and copyToMessage writes it back the same way;
     * FORWARD_EVENT is stored as flag 2 plus flag 32, so it is the only type that takes two flags.
     */
    public static enum DraftType{
        FORWARD,
        FORWARD_EVENT,
        REPLY,
        REPLY_ALL,
        NORMAL
    }

    /**
     * Stays -1 only until a constructor runs; it is kept beside the transient account so reload
     * can look the folder up again.
     */
    private long accountId = -1;
    private String subject;
    /**
     * The getters hand out these live lists and the setters store the caller's list itself, so
     * edits made through either reach the draft and computeContentHash directly.
     */
    private List<ServerConfig> toRecipients = new ArrayList<ServerConfig>();
    private List<ServerConfig> ccRecipients = new ArrayList<ServerConfig>();
    private List<ServerConfig> bccRecipients = new ArrayList<ServerConfig>();

    /**
     * These defaults hold for the blank, reply and event constructors; only the stored-draft
     * constructor copies priority and sensitivity from the message.
     */
    private int priority = 1;
    private int sensitivity = 0;
    private long timestamp = -1;
    /** The unsend hint shows for 3500 ms once the composer has closed; the send waits a little longer. */
    private static final long UNSEND_DELAY_MS = 5000L;

    /**
     * Empty-string defaults keep the concatenations in copyToMessage from writing the word null;
     * sender ends up holding the HTML form of the body, as loadFromMessage fills it and
     * copyToMessage appends the signature to it.
     */
    private String text = "";
    private String sender = "";
    private String signature = "";
    private String inReplyTo;
    private String references;
    /**
     * -1 means no message; reload only looks up ids above -1.
     */
    private long sourceMessageId = -1;
    private long draftMessageId = -1;

    private List<Attachment> attachments = new ArrayList<Attachment>();

    /**
     * Both are stored inverted in the message: copyToMessage sets flag 131072 when quoted is false
     * and flag 4194304 when keepAttachments is false, and the stored-draft constructor reads them
     * back the same way.
     */
    private boolean quoted = false;
    private boolean keepAttachments = true;
    /**
     * Filled either by loadSecurityFromAccount or, in the stored-draft constructor, from the
     * message; the key, algorithm, signer and certificate are only set while their boolean is
     * true.
     */
    private boolean encrypted = false;
    private String encryptionKey = null;
    private EncryptionAlgorithm encryptionAlgorithm = null;
    private boolean signed = false;
    private String signer = null;
    private HashAlgorithm signatureCertificate;
    private String uniqueId;
    private boolean calendarEvent = false;

    /**
     * Transient, so it is null after deserialization until reload looks it up by accountId.
     */
    private transient Folder account;

    /**
     * Set by addAttachment and removeAttachment and only read by computeContentHash, so any
     * attachment change alters the hash even when the list ends up the same.
     */
    private boolean markedForSend = false;

    private DraftType type;

    private String eventTitle;
    private String eventLocation;

    /**
     * Transient like account; reload restores both from sourceMessageId and draftMessageId.
     */
    private transient MessageItem sourceMessage;
    private transient MessageItem draftMessage;

    /**
     * Rebuilds a draft from a stored draft message, which must have an account or
     * IllegalArgumentException is thrown before any field is set; flags become booleans, security
     * details are read only when their flag is set, and loadFromMessage then fills the body and
     * attachments.
     */
    public Draft(MessageItem draftMessage){
        if(draftMessage.getAccount() == null){
            throw new IllegalArgumentException("draft message has no account!");
        }
        this.account = draftMessage.getAccount();
        this.accountId = account.getId();
        this.keepAttachments = ! draftMessage.hasFlag(4194304);
        this.type = typeOf(draftMessage);

        Collections.addAll(toRecipients, draftMessage.getBccConfigs());
        Collections.addAll(ccRecipients, draftMessage.getCcConfigs());
        Collections.addAll(bccRecipients, draftMessage.getServerConfigs());
        subject = draftMessage.getSubject();

        priority = draftMessage.getPriority();
        sensitivity = draftMessage.getSensitivity();

        this.draftMessage = draftMessage;
        draftMessageId = draftMessage.getId();
        // Without a source message, sourceMessage stays null and sourceMessageId stays -1.
        if(draftMessage.getSourceMessage() != null) {
            sourceMessage = draftMessage.getSourceMessage();
            sourceMessageId = sourceMessage.getId();
        }
        quoted = ! draftMessage.hasFlag(131072);
        calendarEvent = draftMessage.hasFlag(8388608);

        encrypted = draftMessage.hasFlag(536870912);
        // When the flag is clear the key and algorithm stay null rather than taking whatever the
        // message holds.
        if(encrypted){
            encryptionKey = draftMessage.getEncryptionKey();
            encryptionAlgorithm = draftMessage.getEncryptionAlgorithm();
        }

        signed = draftMessage.hasFlag(1073741824);
        if(signed){
            signer = draftMessage.getSigner();
            signatureCertificate = draftMessage.getHashAlgorithm();
        }

        // Runs last, after draftMessage is assigned, and fills text, sender, inReplyTo,
        // references, uniqueId and attachments from the message body.
        loadFromMessage(draftMessage);
    }

    /**
     * Starts an empty NORMAL draft with nothing to keep, security taken from the account, and a
     * newly created draft message whose id is stored for reload.
     */
    public Draft(Folder account){
        this.account = account;
        this.accountId = account.getId();
        this.keepAttachments = false;
        type = DraftType.NORMAL;

        loadSecurityFromAccount();

        draftMessage = MailMessage.createDraft();
        draftMessageId = draftMessage.getId();
    }

    /**
     * Builds a reply or forward of sourceMessage; for any other draftType the switch does nothing,
     * so subject stays null and no attachments are copied, though security still comes from the
     * account and a draft message is created.
     */
    public Draft(Folder account, DraftType draftType, String subjectPrefix, MessageItem sourceMessage, boolean forwardAllAttachments){
        this.account = account;
        accountId = account.getId();
        // A reference comparison: keepAttachments keeps its default of true only when the draft's
        // folder is the very object the source message returns.
        if(account != sourceMessage.getAccount()){
            keepAttachments = false;
        }
        loadSecurityFromAccount();

        this.sourceMessage = sourceMessage;
        sourceMessageId = sourceMessage.getId();
        // Attachments are only gathered inside the switch and wrapped after it, once
        // keepAttachments has reached its final value.
        List<EmailSummary> attachmentsToAdd = new ArrayList<EmailSummary>();
        this.type = draftType;
        switch (draftType){
            case FORWARD :
            case REPLY :
            case REPLY_ALL:
                Recipient recipient;
                // For S/MIME the body comes from hasValidSignature, and a signature error discards
                // it, leaving inReplyTo and references null.
                if(sourceMessage.isSmime()){
                    recipient = ((SmimeMessage)sourceMessage).hasValidSignature();
                }
                else{
                    recipient = sourceMessage.getRecipient();
                }

                if(sourceMessage.isSmime() && sourceMessage.getSignatureError() != null){
                    recipient = null;
                }

                if(recipient != null){
                    inReplyTo = recipient.getDisplayName();
                    references = recipient.getNickname();
                }
                // The prefix is joined as given: "Re: " and "Lunch" give "Re: Lunch", and a null
                // prefix would give "nullLunch".
                subject = subjectPrefix + sourceMessage.getSubject();

                // Only replies get recipients; a forward starts with empty lists.
                if(draftType == DraftType.REPLY ||
                        draftType == DraftType.REPLY_ALL){
                    collectRecipients(sourceMessage, draftType);
                }

                List<? extends EmailSummary> sourceAttachments;
                if(sourceMessage.isSmime()) {
                    sourceAttachments = ((SmimeMessage)sourceMessage).copyAttachments();
                }
                else{
                    sourceAttachments = sourceMessage.getAttachments();
                }
                if(draftType == DraftType.FORWARD) {
                    // keepAttachments turns off here when the account lacks smart forward or the
                    // source is protected, which later decides whether forwarded copies are marked
                    // removed.
                    if (!account.supportsSmartForward() || sourceMessage.isProtected()) {
                        keepAttachments = false;
                    }

                    // With forwardAllAttachments every visible attachment is copied; otherwise
                    // only inline visible ones are, and a partial source also turns
                    // keepAttachments off.
                    if (forwardAllAttachments) {
                        for (EmailSummary attachment : sourceAttachments) {
                            if (!attachment.isHidden()) {
                                attachmentsToAdd.add(attachment);
                            }
                        }
                    } else {
                        if (sourceMessage.isPartial()) {
                            keepAttachments = false;
                        }

                        for (EmailSummary attachment : sourceAttachments) {
                            if (attachment.isInline() && !attachment.isHidden()) {
                                attachmentsToAdd.add(attachment);
                            }
                        }
                    }
                }
                else{
                    // Replies cast the folder to Account2, so a reply on a folder of another type
                    // throws ClassCastException here; only inline, visible attachments are carried
                    // into a reply.
                    if (!((Account2) account).supportsSmartReply() || sourceMessage.isProtected()) {
                        keepAttachments = false;
                    }

                    for (EmailSummary attachment : sourceAttachments) {
                        if (attachment.isInline() && !attachment.isHidden()) {
                            attachmentsToAdd.add(attachment);
                        }
                    }
                }
                // All three types start quoted, which copyToMessage records by clearing flag
                // 131072.
                quoted = true;
                break;

            default:
                break;
        }

        for(EmailSummary summary : attachmentsToAdd){
            Attachment attachment = new Attachment(summary, this);
            // If keepAttachments survived on a forward, each copy is marked removed so
            // commitChanges flags its part 256; disableKeepAttachments reverses this. Replies
            // never mark copies removed.
            if (keepAttachments && type == DraftType.FORWARD){
                attachment.setRemoved(true);
            }
            this.attachments.add(attachment);
        }

        // The draft message is created last, after every attachment has been wrapped.
        draftMessage = MailMessage.createDraft();
        draftMessageId = draftMessage.getId();

    }

    /**
     * Starts a FORWARD_EVENT draft holding an event title and location; loadSecurityFromAccount is
     * not called, so encrypted and signed stay false.
     */
    public Draft(Folder account, String title, String location){
        this.account = account;
        this.accountId = account.getId();

        this.keepAttachments = false;
        this.type = DraftType.FORWARD_EVENT;
        eventTitle = title;
        eventLocation = location;

        draftMessage = MailMessage.createDraft();
        draftMessageId = draftMessage.getId();
    }

    private void collectRecipients(MessageItem message, DraftType draftType) {
        toRecipients.clear();
        ccRecipients.clear();
        bccRecipients.clear();
        ServerConfig[] replyTo = message.getReplyToConfigs();
        if(replyTo.length == 0){
            replyTo = message.getFromConfigs();
        }
        String senderAddress = account.getRemoteId();

        // The length check keeps replyTo[0] from throwing when both lists are empty; sentByMe is
        // then false.
        boolean sentByMe = replyTo.length > 0 && senderAddress.equalsIgnoreCase(replyTo[0].getAddress());
        boolean replyAll = draftType == DraftType.REPLY_ALL;

        if(replyAll) {
            addRecipientsExcluding(toRecipients, replyTo, sentByMe ? null : senderAddress);
            addRecipientsExcluding(toRecipients, message.getBccConfigs(), sentByMe?null:senderAddress);
            addRecipientsExcluding(ccRecipients, message.getCcConfigs(), sentByMe?null:senderAddress);
        }
        else{
            // When sentByMe, a plain reply takes the message's getBccConfigs list instead of the
            // reply-to list.
            ServerConfig[] targetRecipients = sentByMe ? message.getBccConfigs() : replyTo;
            addRecipientsExcluding(toRecipients, targetRecipients, null);
        }

    }

    private void addRecipientsExcluding(List<ServerConfig> target, ServerConfig[] sourceArray, String excludeAddress){
        if(excludeAddress == null){
            Collections.addAll(target, sourceArray);
        }
        else {
            for (ServerConfig recipient : sourceArray) {
                if (!recipient.getAddress().equalsIgnoreCase(excludeAddress)) {
                    target.add(recipient);
                }
            }
        }

    }

    /**
     * Reads the body fields from the message's recipient object, taken from hasValidSignature for
     * S/MIME; when that is null every body field and the attachment list are left as they were.
     */
    private void loadFromMessage(MessageItem draftMessage) {
        Recipient draftRecipient;
        if(draftMessage.isSmime()){
            draftRecipient = ((SmimeMessage)draftMessage).hasValidSignature();
        }
        else{
            draftRecipient = draftMessage.getRecipient();
        }

        if(draftRecipient != null) {
            text = draftRecipient.getDisplayName();
            inReplyTo = draftRecipient.getType();
            // A text-only body has no HTML: its text, turned into HTML, is what the composer shows.
            sender = TextUtils2.isEmpty(draftRecipient.getNickname()) && !TextUtils2.isEmpty(text)
                    ? EmailHtmlUtil.textToHtml(text) : draftRecipient.getNickname();
            references = draftRecipient.getEmail();
            uniqueId = draftRecipient.getGroup();

            if(draftMessage.isSmime()){
                for(EmailSummary summary : ((SmimeMessage)draftMessage).copyAttachments()){
                    // Goes through addAttachment, so each loaded attachment also gets this draft
                    // as owner and sets markedForSend.
                    addAttachment(new Attachment(summary, summary.getSource(), this));
                }
            }
            else {
                for (EmailSummary summary : draftMessage.getAttachments()) {
                    addAttachment(new Attachment(summary, summary.getSource(), this));
                }
            }
        }
    }

    /**
     * Flag 2 is tested first, so a message carrying both 2 and 1 counts as FORWARD; flag 32 only
     * matters together with flag 2, and a message with none of 2, 1 and 4 is NORMAL.
     */
    private DraftType typeOf(MessageItem draftMessage){
        if(draftMessage.hasFlag(2)){
            if(draftMessage.hasFlag(32)){
                return DraftType.FORWARD_EVENT;
            }
            else{
                return DraftType.FORWARD;
            }
        }
        else if(draftMessage.hasFlag(1)){
            return DraftType.REPLY;
        }
        else if(draftMessage.hasFlag(4)){
            return DraftType.REPLY_ALL;
        }
        else{
            return DraftType.NORMAL;
        }
    }

    /**
     * Restores the transient references from stored ids and then resolves attachments, which must
     * come last because Attachment.resolve searches the draft message's attachments. A missing
     * account is only logged; a missing source drops the source and keepAttachments; a missing
     * draft message is replaced by a new one with a new id.
     */
    public void reload() throws DraftException {
        try {
            account = MailStore.getInstance().getFolderById(accountId);
        }catch (EntityException e){
            Logger2.d("Draft", "can't find account with account id : " + accountId);
        }

        if (sourceMessageId > -1) {
            try {
                sourceMessage = MailStore.getInstance().getMessage(sourceMessageId);
            } catch (EntityException e) {
                Logger2.d("Draft", "can't find source message with message id : " + sourceMessageId);
                sourceMessage = null;
                sourceMessageId = -1;
                keepAttachments = false;
            }
        }

        if (draftMessageId > -1) {
            try {
                draftMessage = MailStore.getInstance().getMessage(draftMessageId);
            } catch (EntityException e) {
                // a missing draft message is recreated below
            }

            // After deserialization draftMessage is null, so a failed lookup leaves it null and a
            // new draft takes its place.
            if (draftMessage == null) {
                draftMessage = MailMessage.createDraft();
                draftMessageId = draftMessage.getId();
            }
        }

        // Every attachment is tried before failing, so one missing source does not stop the rest
        // from resolving; a single DraftException is then thrown.
        boolean error = false;
        for(Attachment attachment : attachments){
            try {
                attachment.resolve(this);
            } catch (DraftException e) {
                error = true;
            }
        }

        if(error){
            throw new DraftException("some attachment source can't be find!");
        }
    }

    /**
     * Encryption follows isSearchable, taking its key from getPath and algorithm from getPolicy,
     * and signing follows isDeletable, taking signer and certificate from getServerId and
     * getSyncState; with a null account the fields are left unchanged.
     */
    private void loadSecurityFromAccount(){
        if(this.account != null){
            if(this.account.isSearchable()){
                this.encrypted = true;
                this.encryptionKey = this.account.getPath();
                this.encryptionAlgorithm = this.account.getPolicy();
            } else {
                this.encrypted = false;
                this.encryptionKey = null;
                this.encryptionAlgorithm = null;
            }

            if(this.account.isDeletable()){
                this.signed = true;
                this.signer = this.account.getServerId();
                this.signatureCertificate = this.account.getSyncState();
            }else {
                this.signed = false;
                this.signer = null;
                this.signatureCertificate = null;
            }
        }
    }

    public List<ServerConfig> getToRecipients() {
        return toRecipients;
    }

    public void setToRecipients(List<ServerConfig> recipients) {
        toRecipients = recipients;
    }

    public List<ServerConfig> getCcRecipients() {
        return ccRecipients;
    }

    public void setCcRecipients(List<ServerConfig> ccRecipients) {
        this.ccRecipients = ccRecipients;
    }

    public List<ServerConfig> getBccRecipients() {
        return bccRecipients;
    }

    public void setBccRecipients(List<ServerConfig> bccRecipients) {
        this.bccRecipients = bccRecipients;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String key) {
        encryptionKey = key;
    }

    public EncryptionAlgorithm getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(EncryptionAlgorithm encryptionStrength) {
        this.encryptionAlgorithm = encryptionStrength;
    }

    public String getSigner() {
        return signer;
    }

    public void setSigner(String signer) {
        this.signer = signer;
    }

    public HashAlgorithm getSignatureCertificate() {
        return signatureCertificate;
    }

    public void setSignatureCertificate(HashAlgorithm signatureCertificate) {
        this.signatureCertificate = signatureCertificate;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Trims the text, so a null argument throws NullPointerException.
        this.text = text.trim();
    }

    public String getInReplyTo() {
        return inReplyTo;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReferences() {
        return references;
    }

    public boolean isQuoted() {
        return quoted;
    }

    public void setQuoted(boolean quoted) {
        this.quoted = quoted;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public String getEventLocation() {
        return eventLocation;
    }

    public boolean isKeepAttachments() {
        return keepAttachments;
    }

    /**
     * Also clears removed on every attachment, so the next commitChanges removes flag 256 and sets
     * flag 4 on their parts.
     */
    public void disableKeepAttachments(){
        keepAttachments = false;
        for( Attachment attachment : attachments){
            attachment.setRemoved(false);
        }
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public boolean isCalendarEvent() {
        return calendarEvent;
    }

    public void setMarkedForSend(boolean markedForSend) {
        this.markedForSend = markedForSend;
    }

    public DraftType getDraftType() {
        return type;
    }

    /**
     * Without a draft message the callback completes at once; otherwise the body is loaded and,
     * when its recipient changes, the body fields are read again before the caller hears of it.
     */
    public void loadAsync(final MessageItem.MessageItemCallback callback){
        if(draftMessage == null){
            callback.onComplete();
            return;
        }
        draftMessage.loadBody(new MessageItem.MessageItemCallback() {
            @Override
            public void onComplete() {
                callback.onComplete();
            }

            @Override
            public void onRecipientChanged(Recipient recipient) {
                loadFromMessage(draftMessage);
                callback.onRecipientChanged(recipient);
            }
        });
    }


    /**
     * toArray into an EmailAddress array requires every ServerConfig in the list to be an
     * EmailAddress, else ArrayStoreException is thrown; the same holds for the cc and bcc joins
     * below.
     */
    private String joinToAddresses(){
        EmailAddress[] array = new EmailAddress[toRecipients.size()];
        return EmailAddress.join(toRecipients.toArray(array));
    }

    private String joinCcAddresses(){
        EmailAddress[] array = new EmailAddress[ccRecipients.size()];
        return EmailAddress.join(ccRecipients.toArray(array));
    }

    private String joinBccAddresses(){
        EmailAddress[] array = new EmailAddress[bccRecipients.size()];
        return EmailAddress.join(bccRecipients.toArray(array));
    }

    /**
     * Returns null without an account; when isSelectable and applyFlag(false) both return true the
     * bare remote id is used, otherwise the key of an EmailAddress built from the remote id and
     * sender name.
     */
    private String formatSenderAddress(){
        return account == null? null: account.isSelectable() && account.applyFlag(false)?
                account.getRemoteId():new EmailAddress(account.getRemoteId(), account.getSenderName()).getKey();
    }

    public Folder getAccount() {
        return account;
    }

    /**
     * Moving to a different folder object requires every attachment to be ready and the source
     * message loaded; either check throws before any field changes. Then keepAttachments turns
     * off, security is reloaded from the new account, and each attachment takes a fresh part while
     * keeping the old one as previousPart.
     */
    public void setAccount(Folder account) {
        if(this.account != account){
            for(Attachment attachment : attachments){
                if(! attachment.isReady()){
                    throw new AttachmentNotReadyException();
                }
            }

            if(sourceMessage != null && ! sourceMessage.isLoaded()){
                throw new SourceNotReadyException();
            }

            if(keepAttachments){
                keepAttachments = false;
            }

            this.account = account;
            this.accountId = account.getId();
            loadSecurityFromAccount();

            for(Attachment attachment : attachments){
                attachment.snapshot();
            }
        }
    }

    public MessageItem getSourceMessage() {
        return sourceMessage;
    }

    public MessageItem getDraftMessage() {
        return draftMessage;
    }

    /**
     * Writes the whole draft state into a message; save and each calendar copy in queueForSend
     * call it.
     */
    private void copyToMessage(MessageItem message){
        message.setSubject(getSubject());
        message.setTo(joinToAddresses());
        message.setCc(joinCcAddresses());
        message.setBcc(joinBccAddresses());

        message.setSender(formatSenderAddress());
        // A message id is generated only when none is set, so saving the same draft again keeps
        // its id, while timestamp and date move to the current time on every call.
        if(TextUtils2.isEmpty(message.getMessageId())){
            message.setMessageId(Defaults.generateMessageId());
        }

        long currentTime = System.currentTimeMillis();
        message.setTimestamp(currentTime);
        message.setDate(currentTime);

        message.setPriority(getPriority());
        message.setSensitivity(getSensitivity());
        // The body is written here on the device, so the message counts as loaded (state 3, as
        // the share screens set on the messages they compose); the send job waits for that.
        message.setState(3);

        // Flag 33554432 is cleared on every write.
        message.clearFlag(33554432);
        Recipient recipient = message.getRecipient();
        if (recipient != null) {
            String htmlSignature = HtmlUtils.fromHtml(getSignature()).toString();
            // The display name gets the plain text plus the signature run through
            // HtmlUtils.fromHtml, while the nickname gets the HTML body plus the raw signature.
            recipient.setDisplayName(getText() + "\n" + htmlSignature);
            recipient.setDomain(getInReplyTo());
            recipient.setNickname(getSender() + getSignature());
            recipient.setEmail(getReferences());
            recipient.clearName();
            recipient.setAddress(getUniqueId());
        }
        message.setEventTitle(getEventTitle());
        message.setReferenceItemId(getEventLocation());

        if(isQuoted()){
            message.clearFlag(131072);
        }
        else{
            message.addFlag(131072);
        }

        if(isKeepAttachments()){
            message.clearFlag(4194304);
        }
        else{
            message.addFlag(4194304);
        }

        if(isCalendarEvent()){
            message.addFlag(8388608);
        }
        else{
            message.clearFlag(8388608);
        }

        if(getSourceMessage() != null){
            message.setSource(getSourceMessage());
        }
        // Type flags are only added here, never cleared, so a message that already carries another
        // type flag keeps it.
        switch (getDraftType()){
            case FORWARD :
                message.addFlag(2);
                break;
            case REPLY:
                message.addFlag(1);
                break;
            case REPLY_ALL:
                message.addFlag(4);
                break;
            case FORWARD_EVENT:
                message.addFlag(2);
                message.addFlag(32);
                break;
            default:
                break;
        }

        // When security is off the key, algorithm, signer and certificate are nulled so the
        // message drops values from an earlier save.
        if (isEncrypted()){
            message.addFlag(536870912);
            message.setEncryptionKey(getEncryptionKey());
            message.setEncryptionAlgorithm(getEncryptionAlgorithm());
        }
        else {
            message.clearFlag(536870912);
            message.setEncryptionKey(null);
            message.setEncryptionAlgorithm((EncryptionAlgorithm)null);
        }

        if(isSigned()){
            message.addFlag(1073741824);
            message.setSigner(getSigner());
            message.setHashAlgorithm(getSignatureCertificate());
        }
        else{
            message.clearFlag(1073741824);
            message.setSigner(null);
            message.setHashAlgorithm((HashAlgorithm)null);
        }

        // Brings the message's attachments in line with the draft: each draft attachment is
        // committed and added if its part is not yet there, and afterwards any message attachment
        // no longer in the draft is removed; contains compares by equals.
        List<? extends EmailSummary> existingAttachments = message.getAttachments();

        List<EmailSummary> currentAttachments = new ArrayList<EmailSummary>();
        for(Attachment attachment : getAttachments()){
            attachment.commitChanges();
            currentAttachments.add(attachment.getPart());

            if(! existingAttachments.contains(attachment.getPart())){
                message.addAttachment(attachment.getPart());
            }
        }

        for(EmailSummary summary : existingAttachments){
            if(! currentAttachments.contains(summary)){
                message.removeAttachment(summary);
            }
        }
    }

    /**
     * If the draft message already belongs to a different account object, a new one replaces it
     * and the old one is deleted when filed, a delete failure only being logged. The unit of work
     * commits in finally, so it closes even if copying throws; indexing happens after the commit.
     */
    public void save(){
        UnitOfWork.begin();

        try {
            if(draftMessage.getAccount() != null && draftMessage.getAccount() != account){
                MessageItem old = getDraftMessage();
                draftMessage = MailMessage.createDraft();
                draftMessageId = draftMessage.getId();
                if(old.getMailbox() != null){
                    try {
                        old.delete();
                    } catch (SimpleException e) {
                        Logger2.d("Draft", "delete old draft got exception " + e.getMessage());
                    }
                }
            }

            copyToMessage(draftMessage);

            // Only an unfiled draft goes into the account's mailbox at index 3; when there is
            // none, the draft is logged and left unfiled.
            if (draftMessage.getMailbox() == null) {
                Message2 mailbox = account.getMessageAt(3);

                if(mailbox != null) {
                    mailbox.addMessage(draftMessage);
                }
                else{
                    Logger2.e("Draft", "sender account has no draft mailbox ! sender is : " + account.getRemoteId());
                }
            }
        } finally {
            UnitOfWork.current().commit();
        }

        if(draftMessage.getAccount()!=null){
            // With the Integer.MIN_VALUE flag set the index entry is updated, otherwise the
            // message is added to the index.
            if(draftMessage.hasFlag(Integer.MIN_VALUE)){
                IndexWorker.update(draftMessage);
            }
            else {
                IndexWorker.add(draftMessage);
            }
        }
    }

    /**
     * Only a draft already filed in a mailbox is asked to sync.
     */
    public void markSyncPending(){
        if(draftMessage != null && draftMessage.getMailbox() != null) {
            draftMessage.requestSync();
        }
    }

    /**
     * Deletes the draft message when it is filed; a SimpleException from delete reaches the
     * caller.
     */
    public void commit() throws SimpleException {
        if(draftMessage != null && draftMessage.getMailbox() != null) {
            draftMessage.delete();
        }
    }

    public void queueForSend(){
        // A calendar event is sent as one queued copy per To recipient, each in its own unit of
        // work and with To replaced by that recipient's key; cc and bcc keep the full lists set by
        // copyToMessage. Three To recipients give three messages, after which the draft itself is
        // deleted.
        if(calendarEvent) {
            List<ServerConfig> recipients = getToRecipients();
            Message2 mailbox = account.getParent();
            for (ServerConfig recipient : recipients) {
                UnitOfWork.begin();

                try {
                    MailMessage message = (MailMessage) ModelFactory.getInstance().createEmptyMessage();
                    copyToMessage(message);
                    message.setTo(recipient.getKey());
                    mailbox.addMessage(message);
                    message.setQueued(true);
                } finally {
                    UnitOfWork.current().commit();
                }
            }

            try {
                commit();
            } catch (SimpleException e) {
                Logger2.d("Draft", e.toString());
            }
        }
        else{
            // The source is taken from the draft message here, not from this draft's sourceMessage
            // field, before marking it replied or forwarded.
            MessageItem sourceMessage = draftMessage.getSourceMessage();
            if(sourceMessage != null){
                applyTypeFlag(sourceMessage);
            }
            // Into the outbox first, as the calendar branch does: the send job sends only from
            // there (and a cancelled send moves it back to the drafts the same way).
            ((MailMessage) draftMessage).setMailbox((com.eldaren.email.model.Mailbox) account.getParent());
            ((MailMessage) draftMessage).save();
            // Held in the outbox while the unsend hint offers to take it back.
            draftMessage.setScheduledTime(System.currentTimeMillis() + UNSEND_DELAY_MS);
            draftMessage.setQueued(true);
        }
    }

    /**
     * Only FORWARD, REPLY and REPLY_ALL mark the source; FORWARD_EVENT and NORMAL leave it alone,
     * and a failed reply mark is logged rather than thrown.
     */
    private void applyTypeFlag(MessageItem sourceMessage){
        switch (type){
            case FORWARD:
                sourceMessage.setForwarded(true);
                break;
            case REPLY:
            case REPLY_ALL:
                try {
                    sourceMessage.setReplied(true);
                } catch (SimpleException e) {
                    Logger2.logException(Logger2.LogCategory.WRITER, e, "can not mark reply");
                }
                break;
            default:
                break;
        }
    }

    public List<Attachment> getAttachments(){
        return attachments;
    }

    /**
     * Appends without checking for duplicates and takes ownership of the attachment.
     */
    public void addAttachment(Attachment attachment){
        attachments.add(attachment);
        attachment.setOwner(this);
        setMarkedForSend(true);
    }

    /**
     * The owner is cleared and the draft marked only when the attachment was in the list; removing
     * any attachment marked removed turns keepAttachments off for all of them.
     */
    public void removeAttachment(Attachment attachment){
        if(attachments.remove(attachment)) {
            attachment.setOwner(null);
            setMarkedForSend(true);
        }

        if(attachment.isRemoved()){
            disableKeepAttachments();
        }
    }

    /**
     * account must be non-null here. Attachment does not override hashCode, so the attachments
     * list hashes by object identity and changes whenever an attachment object is replaced;
     * security fields are folded into one nested hash.
     */
    public int computeContentHash(){
        return Objects.hashCode(subject, text, sender, signature, getToRecipients(), getCcRecipients(), getBccRecipients(),
                account.getRemoteId(), priority, sensitivity, quoted, markedForSend, attachments,
                Objects.hashCode(encrypted, encryptionKey, encryptionAlgorithm, signed, signer, signatureCertificate));
    }

    public static class DraftException extends BaseMailException{
        /**
         * Package-private, so only code in this package can create it.
         */
        DraftException(String message){
            super(message);
        }
    }

    public static class AttachmentNotReadyException extends IllegalStateException{

    }

    public static class SourceNotReadyException extends IllegalStateException{

    }

    /**
     * Wraps the part attached to the draft message and, for copied attachments, the sourcePart it
     * came from; the parts are transient and only ids, file name, type, URI and size are
     * serialized, so resolve must run before the parts are used.
     */
    public static class Attachment implements Serializable {
        private transient Draft owner;
        private String fileName;
        private String mimeType;
        private String contentUri;
        private long sourceAttachmentId = -1;
        private long partId = -1;
        private long size = -1;
        private boolean removed = false;

        private transient EmailSummary part;
        private transient EmailSummary previousPart;
        private transient EmailSummary sourcePart;

        /**
         * Copies from a source attachment, which must be a model Attachment for the cast; the
         * duplicate becomes the draft's part with flag 4 set.
         */
        public Attachment(EmailSummary source, Draft owner){
            this.sourcePart = source;
            this.sourceAttachmentId = source.getId();
            this.owner = owner;
            this.fileName = source.getFileName();
            this.mimeType = source.getMimeType();
            this.size = source.getSize();
            part = com.eldaren.email.model.Attachment.duplicate((com.eldaren.email.model.Attachment) source);
            this.part.setFlag(4);
            partId = part.getId();
        }

        /**
         * Wraps a part already on the draft message; a null sourcePart leaves sourceAttachmentId
         * at -1, so resolve looks no source up.
         */
        public Attachment(EmailSummary part, EmailSummary sourcePart, Draft owner){
            this.fileName = part.getFileName();
            this.mimeType = part.getMimeType();
            this.contentUri = part.getContentUri();
            this.size = part.getSize();
            this.partId = part.getId();
            this.part = part;
            this.owner = owner;
            if(sourcePart!=null) {
                this.sourcePart = sourcePart;
                this.sourceAttachmentId = sourcePart.getId();
            }
        }

        /**
         * Builds a new part from a content URI, with progress set equal to size and an id of its
         * own, so that the parts of several URIs are told apart.
         */
        public Attachment(String contentUri, String fileName, String mimeType, long size, Draft owner){
            this.fileName = fileName;
            this.contentUri = contentUri;
            this.mimeType = mimeType;
            this.size = size;
            this.owner = owner;

            // Unlike the part rebuilt in resolve, this one is made with createInitialized and a
            // progress value.
            IAttachmentMeta meta = MetaManager.getFactory().createAttachmentMeta();
            meta.setFileName(fileName);
            meta.setMimeType(mimeType);
            meta.setSize(size);
            meta.setProgress(size);
            meta.setContentUri(contentUri);

            part = com.eldaren.email.model.Attachment.createInitialized(meta);
            partId = part.getId();
        }

        public Attachment(String contentUri, String fileName, String mimeType, long size){
            // The owner stays null until addAttachment sets it.
            this(contentUri, fileName, mimeType, size, null);
        }

        /**
         * Looks the part up among the draft message's attachments by partId; when that fails it
         * builds a new part from the stored metadata, skipping size -1 and an empty URI, and the
         * new id replaces partId.
         */
        public void resolve(Draft owner) throws DraftException {
            if(partId != -1) {
                part = findPart(owner, partId);
            }

            if(part == null) {
                IAttachmentMeta meta = MetaManager.getFactory().createAttachmentMeta();
                meta.setFileName(fileName);
                meta.setMimeType(mimeType);
                if(size > -1) {
                    meta.setSize(size);
                }
                if(!TextUtils2.isEmpty(contentUri)) {
                    meta.setContentUri(contentUri);
                }
                part = com.eldaren.email.model.Attachment.create(meta);
                partId = part.getId();
            }

            if(sourceAttachmentId != -1) {
                try {
                    sourcePart = MailStore.getInstance().getAttachment(sourceAttachmentId);
                } catch (EntityException e) {
                    Logger2.d("Draft", "can't find Attachment with source attachment id : " + sourceAttachmentId);
                    // The id is copied before it is reset to -1 so the exception still names the
                    // missing attachment.
                    long missingId = sourceAttachmentId;
                    sourcePart = null;
                    sourceAttachmentId = -1;
                    throw new DraftException("can't find Attachment with source attachment id : " + missingId);
                }
            }
        }

        /**
         * Needs the owner's draft message to be set; a part matches only when both id and type
         * agree.
         */
        private com.eldaren.email.model.Attachment findPart(Draft owner, long partId){
            for(EmailSummary part : owner.getDraftMessage().getAttachments()){
                if(part.getId() == partId && part instanceof com.eldaren.email.model.Attachment){
                    return (com.eldaren.email.model.Attachment) part;
                }
            }

            return null;
        }

        private void setOwner(Draft owner){
            this.owner = owner;
        }

        public String getFileName() {
            return fileName;
        }

        public String getMimeType() {
            return mimeType;
        }

        /**
         * The source's size wins while a source is held; the stored size is used otherwise.
         */
        public long getSize(){
            return sourcePart == null? size: sourcePart.getSize();
        }

        public boolean isDownloaded(){
            return part.isDownloaded();
        }

        public String getContentUri(){
            return sourcePart == null? contentUri : sourcePart.getContentUri();
        }

        public void setContentUri(String contentUri){
            this.contentUri = contentUri;
        }

        /**
         * Renaming also sets flag 512 on the part.
         */
        public void setDisplayName(String displayName){
            part.setName(displayName);
            part.setFlag(512);
        }

        boolean isRemoved() {
            return removed;
        }

        void setRemoved(boolean removed) {
            this.removed = removed;
        }

        /**
         * With a source, readiness depends on the source content; without one, on the part's own
         * content.
         */
        public boolean isReady(){
            return sourcePart == null && part.isContentAvailable() ||
                    sourcePart != null && sourcePart.isContentAvailable();
        }

        /**
         * Gives the attachment a part of its own for a new account: a copy of the source, after
         * which the source is dropped so getSize and getContentUri use local fields, or a new
         * initialized part from the stored metadata. The previous part is kept until
         * commitChanges.
         */
        void snapshot(){
            previousPart = part;
            if(sourcePart != null) {
                part = com.eldaren.email.model.Attachment.duplicate((com.eldaren.email.model.Attachment) sourcePart);
                partId = part.getId();
                contentUri = part.getContentUri();

                sourcePart = null;
            }
            else{
                IAttachmentMeta meta = MetaManager.getFactory().createAttachmentMeta();
                meta.setFileName(fileName);
                meta.setContentUri(contentUri);
                meta.setMimeType(mimeType);
                meta.setSize(size);
                meta.setProgress(size);
                part = com.eldaren.email.model.Attachment.createInitialized(meta);
                partId = part.getId();
            }
        }

        public EmailSummary getPart() {
            return part;
        }

        public EmailSummary getPreviousPart() {
            return previousPart;
        }

        /**
         * Without a source, the stored URI is pushed onto the part. Removed attachments get flag
         * 256; others lose it and get flag 4, which needs the part to be a model Attachment for
         * the cast.
         */
        public void commitChanges(){
            if(sourcePart == null) {
                part.setContentUri(contentUri);
            }

            if(isRemoved()){
                part.setFlag(256);
            }
            else{
                com.eldaren.email.model.Attachment attachment = (com.eldaren.email.model.Attachment) part;
                attachment.removeFlag(256);
                part.setFlag(4);
            }

            previousPart = null;
        }
    }

}
