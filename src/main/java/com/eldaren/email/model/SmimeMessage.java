/*
 * Represents a mail message that may be S/MIME encrypted, opaque-signed or clear-signed, each
 * marked by a flag bit on its stored meta. For an encrypted message, resolveEncrypted reads the
 * single attachment through SecurityFacade and parses it with SmimeMessages.parseOpaqueStream into
 * a separate message, body and attachment list. Most accessors then branch on isEncrypted and
 * resolved to choose between those results and the inherited ones. An opaque-signed message is
 * parsed with parseMimeStream instead, and the results are written back into the stored meta, body
 * and attachments. resetSignature is the shared entry point. setState calls it when the loaded
 * state becomes 3.
 */
package com.eldaren.email.model;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.meta.IMessageMeta;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.quote.QuoteDecorator;
import com.eldaren.email.rule.RuleList;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.smime.SmimeMessages;
import com.eldaren.email.exception.ExchangeException;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.sync.model.Recipient;
import com.eldaren.email.sync.model.SignedMessage;
import com.eldaren.email.convert.MetaConverter;
import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.mailutil.AttachmentFiles;
import com.eldaren.email.mailutil.MessageCache;
import com.eldaren.email.worker.IndexWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Message whose S/MIME content is unpacked lazily from its single p7m attachment. Decrypted state
 * (decryptedMessage, body, decryptedAttachments, error) is kept apart from the stored message and is only
 * meaningful while resolved is true.
 */
public class SmimeMessage extends AbstractSmimeMessage{
    /**
     * Set to true only at the end of a fully successful decryption. reset sets it back to false.
     * Opaque-signed parsing never sets it.
     */
    private boolean resolved = false;
    private MailMessage decryptedMessage;
    private BodyEntity body;
    private List<Attachment> decryptedAttachments;
    /**
     * Null after success. Otherwise it holds the ExchangeException reason, UNKNOWN, or
     * FILE_NOT_FOUND, and getSmimeState returns it.
     */
    private SignedMessage.SignatureError error = null;
    /**
     * Makes resolveEncrypted and reset exclusive, so the decrypted fields are never cleared
     * halfway through a decryption.
     */
    private Lock lock3 = new ReentrantLock();

    @Override
    public Recipient getRecipient(){
        // Returns the decrypted body once resolved, otherwise the stored one; see getBodyOrNull.
        return getBodyOrNull();
    }

    @Override
    public List<Attachment> getSummaries() {
        // Only encrypted content is unpacked apart; other messages list their own attachments.
        return isEncrypted() ? copyAttachments() : getAttachmentList();
    }

    @Override
    public Recipient getSignatureRecipient() {
        // Gives the decrypted body for an encrypted message and null for any other kind.
        return hasValidSignature();
    }

    SmimeMessage(IMessageMeta meta){
        super(meta);
    }

    @Override
    public boolean isProtected(){
        return isEncrypted() || isSmimeSigned() || isClearSigned();
    }

    @Override
    public boolean isSignatureReady(){
        // Reports only whether decryption has succeeded, so it stays false for opaque-signed and
        // clear-signed messages.
        return resolved;
    }

    @Override
    public void resetSignature() {
        // Does nothing until every attachment is loaded, because both resolvers read the
        // attachment file. When both flags are set, encryption wins.
        if(hasAllAttachmentsLoaded()){
            UnitOfWork.begin();
            try {
                if(isEncrypted()){
                    resolveEncrypted();
                }else if(isSmimeSigned()){
                    resolveOpaqueSigned();
                }
            }finally {
                // Commits in finally, so the unit of work is closed even when a resolver throws.
                UnitOfWork.current().commit();
            }
        }
    }

    private void resolveEncrypted(){
        if(isEncrypted()){
            lock3.lock();
            try {
                // Checked again under the lock, so concurrent callers decrypt only once; the
                // second caller returns here.
                if(resolved)return;

                int size = attachments.size();
                // With zero or several attachments the encrypted flag is cleared, so
                // isEncrypted() turns false and later calls take the plain-message paths
                // instead of retrying.
                if(size == 0){
                    Logger2.e("PackedMessage", "there is no p7m attachment for encrypted message!");
                    // Clearing the encrypted bit makes isEncrypted false, so later calls take the
                    // plain-message branches and do not try again.
                    clearFlag(33554432);
                    return;
                }

                if(size > 1){
                    Logger2.e("PackedMessage", "there is more than 1 attachment for encrypted message!");
                    clearFlag(33554432);
                    return;
                }

                Attachment attachment = attachments.get(0);
                // Unlike the count checks, this keeps the flag set, so a later call retries once
                // the content is available.
                if(!attachment.isContentAvailable()){
                    Logger2.e("PackedMessage", "Smime attachment is or not loaded.");
                    return;
                }
                try {
                    File file = AttachmentFiles.getFileForUri(attachment.getContentUri());
                    // Cleared before each attempt, so a reason from an earlier failure does not
                    // outlive a retry.
                    error = null;
                    // The file stream is wrapped by SecurityFacade before parsing and is closed in
                    // finally, even if parsing throws.
                    InputStream in = openDecryptedStream(file);
                    SendContext message;
                    try {
                        message = SmimeMessages.parseOpaqueStream(in);
                    } finally {
                        closeQuietly(in);
                    }
                    decryptedMessage = (MailMessage) ModelFactory.getInstance().buildMessageFromSummary(message.getMessage());
                    // Sets the loaded state of the inner message to 3.
                    decryptedMessage.getMeta().setFlagLoaded(3);
                    body = BodyEntity2.create(this, MetaConverter.toBodyMeta(message.getMailbox()));
                    decryptedAttachments = new ArrayList<Attachment>();
                    for(MessageDetail p7mAttachment : message.getAttachments()){
                        Attachment decryptedAttachment = DecryptedAttachment.fromDetail(p7mAttachment, this);
                        // Each attachment commits its temporary file before it is listed.
                        decryptedAttachment.commitTmpFile();
                        decryptedAttachments.add(decryptedAttachment);
                    }
                    // Set before the next two calls because both return early unless resolved is
                    // true.
                    resolved = true;
                    updateInlineFlags();
                    releaseResources();

                    // Registers the decrypted message under its id. unregister removes only
                    // encrypted entries.
                    MessageCache.getInstance().put(getId2(), this);

                    // Notifies the stored body first and then this message.
                    if(null != super.getBodyOrNull()){
                        super.getBodyOrNull().notifyChanged();
                    }
                    notifyChanged();
                } catch (ExchangeException e) {
                    Logger2.d("PackedMessage", "resolve encrypted message error! : %s", e.getReason());
                    error = e.getReason();
                    decryptedMessage = null;
                    body = null;
                    decryptedAttachments = null;
                }catch (Exception e){
                    Logger2.d("PackedMessage", "resolve encrypted message error! : %s", e.getMessage());
                    error = SignedMessage.SignatureError.UNKNOWN;
                    decryptedMessage = null;
                    body = null;
                    decryptedAttachments = null;
                }
            }finally {
                lock3.unlock();
            }
        }
    }

    /**
     * Takes no lock and does not check resolved, so each call parses the attachment again and
     * appends its attachments again.
     */
    private void resolveOpaqueSigned() {
        if (isSmimeSigned()) {
            int size = getAttachments().size();
            if(size == 0){
                Logger2.d("PackedMessage", "no p7m attachment for opaque signed message");
                clearFlag(134217728);
                return;
            }

            if(size > 1){
                Logger2.d("PackedMessage", "opaque signed message has more than 1 p7m attachments");
                clearFlag(134217728);
                return;
            }
            // A missing file returns without setting error.
            File file = AttachmentFiles.getFileForUri(getAttachments().get(0).getContentUri());
            if(file == null){
                Logger2.d("PackedMessage", "can't find p7m attachment file for opaque signed message");
                return;
            }

            try{
                InputStream in = openDecryptedStream(file);
                SendContext message;
                try {
                    message = SmimeMessages.parseMimeStream(in);
                } finally {
                    closeQuietly(in);
                }
                // The parsed message carries the signature validity in its HtmlEnabled field and
                // the certificate chain in its PlainBody. Each is copied only when present, so
                // earlier values are kept otherwise.
                if(message.getMessage().getHtmlEnabled() != null){
                    getMeta().setSignValid(message.getMessage().getHtmlEnabled());
                }
                if(!TextUtils2.isEmpty(message.getMessage().getPlainBody())){
                    getMeta().setCertChainData(message.getMessage().getPlainBody());
                }
                // Replaces the stored body and appends the parsed attachments to the stored list,
                // unlike encryption, which keeps its results apart.
                setBodyMeta(MetaConverter.toBodyMeta(message.getMailbox()));

                for(MessageDetail p7mAttachment : message.getAttachments()){
                    addAttachment((EmailSummary) Attachment.fromDto(p7mAttachment));
                }

                // Bit 4096 is added only after a successful parse; it is not reached on either
                // caught exception.
                addFlag(4096);
            }catch(ExchangeException e){
                error = e.getReason();
                Logger2.d("PackedMessage", "parse opaque signed message got error! %s", e.getReason());
            }catch(FileNotFoundException e){
                error = SignedMessage.SignatureError.FILE_NOT_FOUND;
                Logger2.d("PackedMessage", "can't find p7m attachment file for opaque signed message : %s", e.getMessage());
            }
        }
    }

    @Override
    public String getSnippet(){
        return super.getSnippet();
    }

    @Override
    void releaseResources(){
        UnitOfWork.begin();
        try {
            // The inherited processing applies only to the stored body. An encrypted message's
            // stored body is its p7m wrapper.
            if(!isEncrypted()){
                super.releaseResources();
            }

            if(!resolved)return;

            if(null != body){
                // Only a decrypted body present after a successful resolve is passed to
                // QuoteDecorator.decorateDraft.
                QuoteDecorator.decorateDraft(body);
            }
        }finally {
            UnitOfWork.current().commit();
        }
    }

    @Override
    void updateInlineFlags(){
        if(!isEncrypted()){
            super.updateInlineFlags();
        }

        // Decrypted attachments are only classified once decryption has produced both the
        // attachments and a body.
        if(!resolved || null == decryptedAttachments || null == body){
            return;
        }

        List<Attachment> attachmentList = new ArrayList<Attachment>(decryptedAttachments);
        boolean needsResolve = false;
        for(Attachment attachment:attachmentList){
            // A null inline value is read as -1, so it counts as unclassified.
            short state = Defaults.firstNonNull(attachment.getAttachmentMeta().getInline(), (short)-1);
            if(state != 3 && state != 2){
                needsResolve = true;
                break;
            }
        }

        if(!needsResolve)return;

        // The body's nickname and email strings are the text searched for each content id. For
        // example, content id img1 inside the nickname gives 3, and an attachment with no content
        // id gives 2.
        String nickname = body.getNickname();
        String email = body.getEmail();

        // Attachments without an inline state get 3 when the body refers to their content id, else 2
        for(Attachment attachment:attachmentList){
            short state = Defaults.firstNonNull(attachment.getAttachmentMeta().getInline(), (short)-1);
            if(state == 3 || state == 2){
                continue;
            }

            if(!TextUtils2.isEmpty(attachment.getContentId())){
                if((!TextUtils2.isEmpty(nickname) && nickname.contains(attachment.getContentId()))
                        || (null != email && !TextUtils2.isEmpty(email) && email.contains(attachment.getContentId()))){
                    attachment.setInlineValue((short) 3);
                }else{
                    attachment.setInlineValue((short) 2);
                }
            }else{
                attachment.setInlineValue((short) 2);
            }
        }
    }

    /**
     * An encrypted message reports attachments only once resolved, and only if at least one
     * decrypted attachment is not inline. If all of them are inline, or there are none, it returns
     * false.
     */
    @Override
    public boolean hasAttachments() {
        if(isEncrypted()){
            if(resolved){
                if(null == decryptedAttachments)return false;

                // true as soon as one decrypted attachment is not inline
                for(Attachment attachment : decryptedAttachments){
                    if(!attachment.isInline()){
                        return true;
                    }
                }
            }else{
                return false;
            }
        }else{
            return super.hasAttachments();
        }
        return false;
    }

    @Override
    public BodyEntity getBodyOrNull(){
        // An encrypted message that is not resolved yet falls back to the stored body.
        if(isEncrypted()){
            if(resolved){
                // The cache lookup result is not used; the decrypted body comes from the field.
                MessageCache.getInstance().get(getId2());
                return body;
            }else{
                return super.getBodyOrNull();
            }
        }else {
            return super.getBodyOrNull();
        }
    }

    /**
     * When not yet resolved, decryption runs synchronously on the calling thread. The body stays
     * null if attachments are not all loaded or decryption fails.
     */
    public BodyEntity hasValidSignature(){
        if(isEncrypted()){
            if(resolved){
                MessageCache.getInstance().get(getId2());
                return body;
            }
            resetSignature();
            return body;
        }else{
            return null;
        }
    }

    @Override
    public void loadBody(final MessageItem.MessageItemCallback callback){
        if(isEncrypted()){
            if(resolved){
                if(body == null){
                    callback.onComplete();
                }else{
                    callback.onRecipientChanged(body);
                }
            }else if(hasAllAttachmentsLoaded()){
                new BackgroundTask<Void, Void, BodyEntity>(){
                    @Override
                    protected BodyEntity doInBackground(Void... params) {
                        resetSignature();
                        // resetSignature may have cleared the encrypted flag for a zero or
                        // multiple attachment count, in which case the stored body is returned
                        // instead.
                        return isEncrypted() ? body : SmimeMessage.super.getBodyOrNull();
                    }

                    @Override
                    protected void onPostExecute(BodyEntity newBody){
                        if(newBody == null){
                            callback.onComplete();
                        }else{
                            callback.onRecipientChanged(newBody);
                        }
                    }
                }.execute();
            }else{
                super.loadBody(callback);
            }
        }else{
            super.loadBody(callback);
        }
    }

    @Override
    public boolean hasBody(){
        if(isEncrypted()){
            // An encrypted message has a body only after successful decryption, never from its
            // stored wrapper.
            return resolved && body != null;
        }else{
            return super.hasBody();
        }
    }

    @Override
    public void refresh(){
        super.refresh();
    }

    @Override
    public void setDirty(boolean dirty) {
        super.setDirty(dirty);
    }

    @Override
    public boolean isLoaded(){
        return super.isLoaded();
    }

    @Override
    public boolean hasAllAttachmentsLoaded() {
        return super.hasAllAttachmentsLoaded();
    }

    @Override
    public List<Attachment> getAttachments(){
        return super.getAttachments();
    }

    /**
     * Returns a copy so callers cannot change decryptedAttachments. Non-encrypted messages and failed
     * decryptions give an empty list.
     */
    public List<Attachment> copyAttachments(){
        // Unlike getSummaries for other kinds, this gives an empty list for any non-encrypted
        // message. An unresolved message is decrypted on the calling thread first.
        if(isEncrypted()){
            if(resolved){
                return decryptedAttachments == null ? Collections.<Attachment>emptyList() : new ArrayList<Attachment>(decryptedAttachments);
            }else{
                resetSignature();
                return decryptedAttachments == null ? Collections.<Attachment>emptyList() : new ArrayList<Attachment>(decryptedAttachments);
            }
        }else{
            return Collections.emptyList();
        }
    }

    @Override
    public boolean isEncrypted(){
        // Each of the three checks below tests one flag bit. Clearing a bit in the resolvers
        // switches every branch that depends on it.
        return hasFlag(33554432);
    }

    @Override
    public boolean isSmimeSigned(){
        return hasFlag(134217728);
    }

    @Override
    public boolean isClearSigned(){
        return hasFlag(268435456);
    }

    @Override
    public boolean isSigned(){
        // For an encrypted message, signedness comes from the inner message after decryption.
        // Otherwise only the opaque-signed bit counts, so a clear-signed message reports false
        // here.
        if(isEncrypted()){
            return resolved && decryptedMessage != null && decryptedMessage.isSigned();
        }else{
            return isSmimeSigned();
        }
    }

    @Override
    public boolean isSignValid() {
        if(isEncrypted()){
            return resolved && decryptedMessage != null && decryptedMessage.isSignValid();
        }else{
            // For other messages this reads the validity stored by resolveOpaqueSigned, and null
            // counts as false.
            return Defaults.firstNonNull(getMeta().getSignValid(), false);
        }
    }

    @Override
    public X509Certificate[] getCertificates(){
        X509Certificate[] result = null;
        if(isSigned()){
            if(isEncrypted()){
                if(resolved && decryptedMessage != null){
                    return decryptedMessage.getCertificates();
                }
            }else{
                return super.getCertificateChain();
            }
        }

        return result;
    }

    @Override
    public SignedMessage.SignatureError getSmimeState() {
        return error;
    }

    /**
     * Order: record the state, apply the account rules, update the filter, then index the message
     * when its mailbox type is not 8. The index is updated when the Integer.MIN_VALUE bit is set,
     * else added.
     */
    @Override
    public void setState(int state) {
        UnitOfWork.begin();
        try {
            getMeta().setFlagLoaded(state);
            if (getAccount() != null && RuleList.getRuleList(getAccount()) != null) {
                RuleList.getRuleList(getAccount()).apply(this);
            }
            // tagged by the filter rules (subscriptions, confirmations), as a clear-signed message is
            updateFilter();
            if (getMailbox() != null && 8 != getMailbox().getType()) {
                if (hasFlag(Integer.MIN_VALUE)) {
                    IndexWorker.update(this);
                } else {
                    IndexWorker.add(this);
                }
            }

            // At state 3, an opaque-signed message is parsed and then indexed again, because
            // parsing replaced its body and attachments. A message that is encrypted but not
            // opaque-signed is not decrypted here; its accessors decrypt it lazily.
            if (state == 3) {
                if (isSmimeSigned()) {
                    clearFlag(1048576);
                    resetSignature();
                    releaseResources();
                    if (getMailbox() != null && 8 != getMailbox().getType()) {
                        if (hasFlag(Integer.MIN_VALUE)) {
                            IndexWorker.update(this);
                        } else {
                            IndexWorker.add(this);
                        }
                    }
                } else {
                    // quote start and snippet of every other loaded body
                    releaseResources();
                }
                // Runs after releaseResources, so inline flags are set for the body as it stands
                // after parsing.
                updateInlineFlags();
            }
        }finally {
            UnitOfWork.current().commit();
        }
    }

    @Override
    void unregister(){
        // Only encrypted messages are put into MessageCache, so only they need removing.
        if(isEncrypted()){
            MessageCache.getInstance().remove(getId2());
        }
    }

    @Override
    public int getSize(){
        // When the stored size is 0, the attachment sizes are summed over a copy of the list. For
        // example, attachments of 100 and 250 give 350.
        int size = super.getSize();
        if(size == 0){
            List<Attachment> attachmentCopy = new ArrayList<Attachment>(attachments);
            for(Attachment attachment:attachmentCopy){
                size += attachment.getSize();
            }
        }
        return size;
    }

    /**
     * Clears only the decrypted state and leaves the flags unchanged, so the next accessor that
     * needs it decrypts again.
     */
    public void reset(){
        lock3.lock();
        try {
            resolved = false;
            error = null;
            decryptedMessage = null;
            body = null;
            decryptedAttachments = null;
        }finally {
            lock3.unlock();
        }
    }

    /**
     * Throws FileNotFoundException if the file is missing. The caller owns the returned stream and
     * must close it.
     */
    private static InputStream openDecryptedStream(File file) throws FileNotFoundException{
        FileInputStream fis = new FileInputStream(file);
        return SecurityFacade.getInstance().wrapInput(fis);
    }

    /**
     * A failure while closing is only logged, so it never hides the parse result or a parse
     * exception.
     */
    private static void closeQuietly(InputStream in){
        try {
            in.close();
        } catch (IOException e) {
            Logger2.d("PackedMessage", "close p7m stream error : %s", e.getMessage());
        }
    }
}
