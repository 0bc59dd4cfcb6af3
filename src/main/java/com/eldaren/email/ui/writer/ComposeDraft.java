/*
 * Wraps a mail Draft for the compose screen: the package-private constructor has the nested
 * DraftBuilder create the Draft from a ComposeIntent according to its type, and most getters and
 * setters then pass straight through to that Draft. Alongside the Draft it keeps UI state the
 * Draft does not hold: whether the sign and encrypt icons have been revealed, separate signed and
 * encrypted flags, the autoSignature switch, a priority and a cached content hash in serverId.
 * Parceling writes this state after the serialized Draft, and the reading constructor restores it
 * in the same order and reloads the Draft. The Draft's signing and encryption state feed
 * getSignatureStatus and checkCertificates, which pick the icon state for the compose UI.
 */
package com.eldaren.email.ui.writer;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.platform.html.SpannedHtmlConverter;
import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.platform.security.AuthorizedIdManager;
import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.sync.model.Draft;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.d.sort.HostParser;
import com.eldaren.email.ui.setting.smime.CertificateSelection;
import com.eldaren.email.ui.writer.recipient.Recipient;
import com.eldaren.email.contact.AccountHelper;
import com.eldaren.email.mailutil.MailHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ComposeDraft implements Parcelable {
    /**
     * Compose type taken from the intent mode; it is final and is the first value written to the
     * parcel.
     */
    private final int type;
    private Draft draft;
    /**
     * These two flags are separate from draft.isEncrypted and draft.isSigned: only the constructor
     * (signed), their setters and parceling touch them, while the status methods read the Draft's
     * own flags.
     */
    private boolean encrypted = false;
    private boolean signed = false;
    /**
     * Whether the sign or encrypt icon has been revealed; each stays true after its feature is
     * switched off, so the icon falls back to CLOSED instead of HIDE_ICON, and setAccount clears
     * both.
     */
    private boolean signIconShown;
    private boolean encryptIconShown;
    /**
     * Last content hash recorded by refreshServerId or setServerId; null until one is set, and
     * parceled with a sentinel for null.
     */
    private Integer serverId = null;
    /**
     * When true, setAccount replaces the signature with the new account's signature.
     */
    private boolean autoSignature;
    private int priority;

    /**
     * Android rebuilds instances through the private Parcel constructor, which reads the fields in
     * writeToParcel's order.
     */
    public static final Parcelable.Creator<ComposeDraft> CREATOR = new Parcelable.Creator<ComposeDraft>() {
        @Override public ComposeDraft createFromParcel(Parcel source) {
            return new ComposeDraft(source);
        }

        @Override public ComposeDraft[] newArray(int size) {
            return new ComposeDraft[size];
        }
    };

    /**
     * DraftBuilder throws IllegalArgumentException for an invalid type, and ComposeException when
     * no sender account or source message is found. Forward types start signed; reply types turn
     * autoSignature off, so setAccount then keeps the current signature.
     */
    ComposeDraft(ComposeIntent compose) {
        this.draft = new DraftBuilder(compose).build();
        this.type = compose.mode.type;
        signed = ComposeArgs.isForwardType(getType());
        autoSignature = !ComposeArgs.isReplyType(getType());

        // The icon flags start from the built Draft's state, so a reopened signed or encrypted
        // draft shows its icons at once.
        signIconShown = draft.isSigned();
        encryptIconShown = draft.isEncrypted();
    }

    private ComposeDraft(Parcel source) {
        // Reads must mirror writeToParcel: type, serialized Draft, five flags, priority, then
        // serverId as a long; any reordering shifts every later value.
        type = readType(source);
        draft = (Draft) source.readSerializable();
        try {
            // The deserialized Draft is reloaded, and a DraftException surfaces as an unchecked
            // ComposeException, so restoring from a Parcel can throw.
            draft.reload();
        } catch (Draft.DraftException e) {
            throw new ComposeException(ComposeException.ErrorType.CAN_NOT_FIND_SOURCE, e.getMessage());
        }

        signIconShown = readFlag(source);
        encryptIconShown = readFlag(source);
        encrypted = readFlag(source);
        signed = readFlag(source);
        autoSignature = readFlag(source);
        priority = source.readInt();

        // 0x80000000 marks a missing server id
        long value = source.readLong();
        // writeToParcel widens an int id to long, so real ids lie in -2147483648..2147483647 and
        // none equals 0x80000000L (2147483648); the cast back to int is therefore lossless.
        if (value != 0x80000000L) {
            this.serverId = Long.valueOf(value).intValue();
        }
    }

    private int readType(Parcel source) {
        return source.readInt();
    }

    private boolean readFlag(Parcel parcel) {
        // Flags are written as 1 or 0; any other int reads as false.
        return parcel.readInt() == 1;
    }

    /**
     * Recomputes the Draft's content hash and saves the Draft only when the hash differs from
     * serverId. Example: serverId null and hash 42 give serverId 42 and a save; a second call with
     * the hash still 42 returns early. synchronized makes the compare and update happen together
     * for concurrent calls on one instance.
     */
    public synchronized void refreshServerId() {
        int newId = draft.computeContentHash();
        if (serverId != null && serverId.equals(newId)) {
            return;
        }

        serverId = newId;
        draft.save();
    }

    public void saveToStore() {
        draft.queueForSend();
    }

    public void sendMessage() throws SimpleException {
        draft.commit();
    }

    /**
     * Returns a new ArrayList, so adding to or removing from the result leaves the list the Draft
     * returned unchanged; changes go through addAttachment and removeAttachment.
     */
    public List<Draft.Attachment> getAttachments() {
        return new ArrayList<>(draft.getAttachments());
    }

    /**
     * Wraps the summary in a Draft.Attachment bound to this Draft, adds it, and returns the
     * wrapper so the caller can later pass it to removeAttachment.
     */
    public Draft.Attachment addAttachment(EmailSummary attachment) {
        Draft.Attachment draftAttachment = new Draft.Attachment(attachment, draft);
        draft.addAttachment(draftAttachment);
        return draftAttachment;
    }

    /**
     * Adds an attachment that is already a Draft.Attachment, without the wrapping addAttachment
     * does.
     */
    public void insertAttachment(Draft.Attachment attachment) {
        draft.addAttachment(attachment);
    }

    public void removeAttachment(Draft.Attachment attachment) {
        draft.removeAttachment(attachment);
    }

    public int getType() {
        return type;
    }

    /**
     * True for type 7 whatever the message; otherwise only when a draft message exists and carries
     * flag 32, so a null message never locks.
     */
    boolean isLocked() {
        MessageItem message = draft.getDraftMessage();
        // type 7 composes from a collection
        return type == 7 || (message != null && message.hasFlag(32));
    }

    public Draft getDraft() {
        return draft;
    }

    public MessageItem getMessage() {
        return draft.getDraftMessage();
    }

    public long getMessageId() {
        return draft.getDraftMessage().getId2();
    }

    public String getSubject() {
        return draft.getSubject();
    }

    public void setSubject(String subject) {
        draft.setSubject(subject);
    }

    /**
     * Editor mode is kept in the Draft's priority field, which is separate from this object's own
     * priority field.
     */
    public int getEditorMode() {
        return draft.getPriority();
    }

    public void setEditorMode(int mode) {
        draft.setPriority(mode);
    }

    /**
     * Compose flags are kept in the Draft's sensitivity field.
     */
    public int getComposeFlags() {
        return draft.getSensitivity();
    }

    public void setComposeFlags(int composeFlags) {
        draft.setSensitivity(composeFlags);
    }

    public Folder getAccount() {
        return draft.getAccount();
    }

    /**
     * Resets both prompt flags, so the security icons go back to hidden for the new account. When
     * autoSignature is on, the signature is replaced with the new account's signature, normalized by
     * an HTML parse and re-serialize round trip. An empty signature is stored as "", not null.
     */
    public void setAccount(Folder account) {
        draft.setAccount(account);
        encryptIconShown = false;
        signIconShown = false;
        if(autoSignature) {
            String signature = AccountHelper.getSignature(draft.getAccount(), true);
            if (TextUtils2.isEmpty(signature)) {
                draft.setSignature("");
            } else {
                String signatureHtml = SpannedHtmlConverter.spannedToHtml(SpannedHtmlConverter.parseHtml(signature));
                draft.setSignature(signatureHtml);
            }
        }
    }

    public List<ServerConfig> getTo() {
        return draft.getToRecipients();
    }

    /**
     * Parses the whole string and replaces the To list with a new ArrayList of the results; setCc
     * and setBcc do the same for their lists.
     */
    public void setTo(String to) {
        List<ServerConfig> recipients = Lists.newArrayList(HostParser.parse(to, true));
        draft.setToRecipients(recipients);
    }

    public List<ServerConfig> getCc() {
        return draft.getCcRecipients();
    }

    public void setCc(String cc) {
        List<ServerConfig> recipients = Lists.newArrayList(HostParser.parse(cc, true));
        draft.setCcRecipients(recipients);
    }

    public List<ServerConfig> getBcc() {
        return draft.getBccRecipients();
    }

    public void setBcc(String bcc) {
        List<ServerConfig> recipients = Lists.newArrayList(HostParser.parse(bcc, true));
        draft.setBccRecipients(recipients);
    }

    public String getBodyHtml() {
        return draft.getSender();
    }

    public String getSignature() {
        return draft.getSignature();
    }

    /**
     * Rejects null with NullPointerException, keeping the rule that a missing signature is stored
     * as an empty string, as setAccount and applySignature do.
     */
    public void setSignature(String text) {
        Preconditions.checkNotNull(text);
        draft.setSignature(text);
    }

    public boolean hasRecipients() {
        return !TextUtils2.isEmpty(draft.getReferences())
                || !TextUtils2.isEmpty(draft.getInReplyTo());
    }

    public String getFirstRecipient() {
        return TextUtils2.isEmpty(draft.getReferences()) ? draft.getInReplyTo() :
                draft.getReferences();
    }

    /**
     * Sign icon states produced by getSignatureStatus.
     */
    public static enum SignatureStatus {
        HIDE_ICON,
        CLOSED,
        OPENED,
        ERROR
    }

    /**
     * A signed draft gives OPENED when AuthorizedIdManager holds the signer id and ERROR
     * otherwise. An unsigned draft gives CLOSED when signIconShown is set, that is after signing
     * was on since construction or the last account change, and HIDE_ICON otherwise.
     */
    public SignatureStatus getSignatureStatus() {
        SignatureStatus signatureStatus;
        if (draft.isSigned()) {
            final String signer = draft.getSigner();
            if (AuthorizedIdManager.getInstance().containsId(signer)) {
                signatureStatus = SignatureStatus.OPENED;
            } else {
                signatureStatus = SignatureStatus.ERROR;
            }
        } else {
            signatureStatus = signIconShown ? SignatureStatus.CLOSED : SignatureStatus.HIDE_ICON;
        }
        return signatureStatus;
    }

    public void setSigningEnabled(boolean enabled) {
        draft.setSigned(enabled);
        // Turning signing off leaves signIconShown set, so the icon falls back to CLOSED rather than
        // disappearing.
        if (enabled) {
            signIconShown = true;
        }
    }

    /**
     * Encrypt icon states produced by checkCertificates.
     */
    public enum RecipientCertStatus {
        HIDE_ICON,
        CLOSED,
        OPENED,
        NO_RECIPIENT_HAS_CERTIFICATE,
        PARTIAL_ERROR,
        FETCHING,
        ERROR
    }

    /**
     * Picks the encryption icon state: ERROR with no account, CLOSED or HIDE_ICON when not
     * encrypting (chosen by encryptIconShown), and otherwise a verdict over the recipients. A
     * named encryption key not held by AuthorizedIdManager returns ERROR before any recipient is
     * checked. The verdict follows the precedence FETCHING, NO_RECIPIENT_HAS_CERTIFICATE,
     * PARTIAL_ERROR, OPENED. Example: in the plain loop, trusted A and untrusted B set hasCert and
     * partial, giving PARTIAL_ERROR; B alone gives NO_RECIPIENT_HAS_CERTIFICATE.
     */
    public RecipientCertStatus checkCertificates(List<Recipient> recipients) {
        boolean fetching = false;
        boolean hasCert = false;
        boolean partial = false;
        RecipientCertStatus status;

        final Folder account = draft.getAccount();
        if (null == account) {
            status = RecipientCertStatus.ERROR;
        } else if (!draft.isEncrypted()) {
            status = encryptIconShown ? RecipientCertStatus.CLOSED : RecipientCertStatus.HIDE_ICON;
        } else {
            if (!needsSignerCertificate()) {
                final String signer = draft.getEncryptionKey();
                if (!AuthorizedIdManager.getInstance().containsId(signer)) {
                    return RecipientCertStatus.ERROR;
                }
            }

            // an empty recipient list does not count as missing certificates
            hasCert = recipients.isEmpty();
            // For a selectable, hidden account an untrusted recipient counts as partial only once
            // its status is DONE, and as fetching while WORKING or with no status; any other
            // status marks neither.
            if (account.isSelectable() && account.isHidden()) {
                for (Recipient recipient : recipients) {
                    if (!AppKeyStoreManager.getInstance().isTrusted(recipient.getAddress())) {
                        if (recipient.getStatus() == Recipient.Status.DONE) {
                            partial = true;
                        }
                        if (recipient.getStatus() == Recipient.Status.WORKING || recipient.getStatus() == null) {
                            fetching = true;
                        }
                    } else {
                        hasCert = true;
                    }
                }
            } else {
                // Otherwise every untrusted recipient counts as partial and there is no fetching
                // state.
                for (Recipient recipient : recipients) {
                    if (!AppKeyStoreManager.getInstance().isTrusted(recipient.getAddress())) {
                        partial = true;
                    } else {
                        hasCert = true;
                    }
                }
            }

            // Order settles ties: untrusted A still WORKING and untrusted B DONE set both fetching
            // and partial, and FETCHING is reported.
            if (fetching) {
                status = RecipientCertStatus.FETCHING;
            } else if (!hasCert) {
                status = RecipientCertStatus.NO_RECIPIENT_HAS_CERTIFICATE;
            } else if (partial) {
                status = RecipientCertStatus.PARTIAL_ERROR;
            } else {
                status = RecipientCertStatus.OPENED;
            }
        }

        return status;
    }

    /**
     * True when encrypting without a named key; checkCertificates then skips the key check, and
     * getSmimeSettings reports the same test as encryptionDefault.
     */
    private boolean needsSignerCertificate() {
        return draft.isEncrypted() && draft.getEncryptionKey() == null;
    }

    public boolean isEncryptionEnabled() {
        return draft.isEncrypted();
    }

    /**
     * Disabling leaves encryptIconShown set, so the icon shows CLOSED instead of hiding.
     */
    public void setEncryptionEnabled(boolean enabled) {
        draft.setEncrypted(enabled);
        if (enabled) {
            encryptIconShown = true;
        }
    }

    /**
     * Snapshots the Draft's signing and encryption choices into a new CertificateSelection;
     * applySmimeSettings writes such a selection back field for field.
     */
    public CertificateSelection getSmimeSettings() {
        CertificateSelection cs = new CertificateSelection();

        cs.setSigning(draft.isSigned());
        cs.setSignCert(draft.getSignatureCertificate());
        cs.setSignCertName(draft.getSigner());

        cs.setEncrypting(draft.isEncrypted());
        cs.setEncryptCert(draft.getEncryptionAlgorithm());
        cs.setEncryptCertName(draft.getEncryptionKey());
        cs.setEncryptionDefault(draft.isEncrypted() && draft.getEncryptionKey() == null);
        return cs;
    }

    /**
     * Sets only this object's flag; the Draft's encryption is changed through setEncryptionEnabled
     * or applySmimeSettings.
     */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public boolean isQuoted() {
        return draft.isQuoted();
    }

    public void setQuoted(boolean quoted) {
        draft.setQuoted(quoted);
    }

    public MessageItem getOriginalMessage() {
        return draft.getSourceMessage();
    }

    public void discardDraft() {
        draft.disableKeepAttachments();
    }

    public boolean isAutoSignature() {
        return autoSignature;
    }

    public int getServerId() {
        return draft.computeContentHash();
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Sets the cached id directly, so the next refreshServerId skips saving when the hash equals
     * it.
     */
    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    /**
     * Walks the Draft's attachments and acts on inline parts only: a part whose content id is in
     * attachments gets flag 512, and any other inline part is removed and detached unless the
     * draft is quoted. Non-inline parts are kept. Example: inline parts a and b, list [a], not
     * quoted: a is flagged and b is removed.
     */
    public void pruneAttachments(List<String> attachments) {
        Iterator<Draft.Attachment> iterator = draft.getAttachments().iterator();

        while (iterator.hasNext()) {
            final EmailSummary part = iterator.next().getPart();
            if(part.isInline()) {
                if (attachments.contains(part.getContentId())) {
                    part.setFlag(512);
                } else if(!draft.isQuoted()) {
                    // Removing through the iterator rather than the list avoids a
                    // ConcurrentModificationException during the walk.
                    iterator.remove();
                    part.detach();
                }
            }
        }

    }

    /**
     * Copies all six signing and encryption fields from the selection into the Draft; this
     * object's own signed, encrypted and icon flags are left as they are.
     */
    public void applySmimeSettings(CertificateSelection result) {
        draft.setEncrypted(result.isEncrypting());
        draft.setEncryptionKey(result.getEncryptCertName());
        draft.setEncryptionAlgorithm(result.getEncryptCert());
        draft.setSigned(result.isSigning());
        draft.setSigner(result.getSignCertName());
        draft.setSignatureCertificate(result.getSignCert());
    }

    public void setPlainText(String text) {
        draft.setText(text);
    }

    public void setBodyHtml(String html) {
        draft.setSender(html);
    }

    /**
     * Creates the Draft for a ComposeIntent; the constructor rejects an invalid type before build
     * runs, and build dispatches on that type.
     */
    private static class DraftBuilder {

        private final ComposeIntent intent;

        DraftBuilder(ComposeIntent intent) {
            this.intent = intent;

            if(!ComposeArgs.isValidType(intent.mode.type)) {
                throw new IllegalArgumentException("Type " + intent.mode + " is not a legal type");
            }
        }

        /**
         * Types map as labelled: the new-message kinds start from intent fields, 2 reopens a
         * stored message, 3–4 and 5–6 quote a source message, and 7 refers to a collection item.
         */
        Draft build() {
            Draft draft;
            switch (intent.mode.type) {
                case 0: // mailto
                case 1: // new message
                case 8: // attachments
                case 9: // feedback
                case 10: // feedback with screenshot
                    draft = buildNewDraft();
                    break;
                case 2: // existing draft
                    draft = buildFromMessage();
                    break;
                case 3: // reply
                case 4: // reply all
                    draft = buildReply();
                    break;
                case 5: // forward
                case 6: // forward all
                    draft = buildForward();
                    break;
                case 7: // collection
                    draft = buildCollectionDraft();
                    break;
                default: throw new IllegalArgumentException("Type " + intent.mode + " is not a legal type");
            }
            return draft;
        }

        private Draft buildNewDraft() {
            Folder account = findSenderAccount(intent.accountId);
            Draft draft = new Draft(account);

            // Copies the intent's subject, recipients, body and signature onto the empty Draft for
            // the resolved sender.
            applyFields(draft);
            return draft;
        }

        private Draft buildForward() {
            Folder account = findSenderAccount(intent.accountId);
            MessageItem source = findMessage(intent.getSenderId());
            // The missing-source check comes first, so a missing source never reports
            // CAN_NOT_DECRYPT_SOURCE.
            if (source == null) {
                throw new ComposeException(ComposeException.ErrorType.CAN_NOT_FIND_SOURCE, "can not find source message to forward");
            }
            if (!canDecrypt(source)) {
                throw new ComposeException(ComposeException.ErrorType.CAN_NOT_DECRYPT_SOURCE, "can not decrypt the source");
            }

            // Only type 6 passes true for the forward-all argument.
            boolean forwardAll = intent.mode.type == 6;
            Draft draft = new Draft(account, Draft.DraftType.FORWARD, getQuotePrefix(source), source,
                    forwardAll);

            // The unique id comes from the source's reply header, as in buildReply.
            draft.setUniqueId(ComposeUtils.buildReplyHeader(source));
            applySignature(draft);
            return draft;
        }

        private Draft buildReply() {
            Folder account = findSenderAccount(intent.accountId);
            MessageItem source = findMessage(intent.getSenderId());
            if (source == null) {
                throw new ComposeException(ComposeException.ErrorType.CAN_NOT_FIND_SOURCE, "can not find source message to reply");
            }

            if (!canDecrypt(source)) {
                throw new ComposeException(ComposeException.ErrorType.CAN_NOT_DECRYPT_SOURCE, "can not decrypt the source");
            }

            // Type 3 builds REPLY and type 4 REPLY_ALL; replies always pass false for the last
            // constructor argument.
            Draft.DraftType draftType = (intent.mode.type == 3)? Draft.DraftType.REPLY :
                    Draft.DraftType.REPLY_ALL;
            Draft draft = new Draft(account, draftType, getQuotePrefix(source), source, false);
            draft.setUniqueId(ComposeUtils.buildReplyHeader(source));
            applySignature(draft);
            return draft;
        }

        private boolean canDecrypt(MessageItem source) {
            return !source.isEncrypted() || !MailHelper.isContentReady(source);
        }

        private Draft buildCollectionDraft() {
            Folder account = findSenderAccount(intent.accountId);

            // Both ids must be present; checkNotNull otherwise throws NullPointerException with
            // the given message.
            String collectionId = Preconditions.checkNotNull(intent.forwardCollectionId,
                    "collection id is null");
            String itemId = Preconditions.checkNotNull(intent.forwardItemId,
                    "reference item id is null");

            Draft draft = new Draft(account, collectionId, itemId);
            applySignature(draft);
            return draft;
        }

        /**
         * A null subject gives an empty prefix, as does a type matching neither branch. In each
         * branch the prefix is also empty when the subject already starts with it ignoring case,
         * so no prefix is added twice; Locale.US keeps the lowercasing the same on every device
         * locale.
         */
        private String getQuotePrefix(MessageItem source) {
            int type = intent.mode.type;
            String subject = source.getSubject();

            if (subject == null) {
                return "";
            }

            if (ComposeArgs.isEditType(type)) {
                return subject.toLowerCase(Locale.US).startsWith("fwd:")? "" :"Fwd: ";
            } else if (ComposeArgs.isForwardType(type)) {
                return subject.toLowerCase(Locale.US).startsWith("re:")? "" :"Re: ";
            }

            return "";
        }

        /**
         * Needs a real reference id; checkArgument throws IllegalArgumentException for -1. When
         * the message cannot be found, the draft is built as a new one from the intent fields.
         */
        private Draft buildFromMessage() {
            Preconditions.checkArgument(intent.getReferenceId() != -1L);
            Draft draft;
            MessageItem source = findMessage(intent.getReferenceId());
            if (source != null) {
                draft = new Draft(source);
                // The plain-text copy is derived from the HTML that getSender returns, so text and
                // HTML start in step.
                draft.setText(SpannedHtmlConverter.parseHtml(draft.getSender()).toString());
            } else {
                draft = buildNewDraft();
            }

            return draft;
        }

        /**
         * The subject is set only when non-empty, leaving the Draft's subject untouched otherwise;
         * recipients, body and signature follow in that order.
         */
        private void applyFields(Draft draft) {
            if(!TextUtils2.isEmpty(intent.subject)) {
                draft.setSubject(intent.subject);
            }
            applyRecipients(draft);
            applyBody(draft);
            applySignature(draft);
        }

        /**
         * A body that parses to nothing changes nothing; otherwise the HTML is normalized by a
         * parse and re-serialize round trip, and the plain text comes from the same Spanned.
         */
        private void applyBody(Draft draft) {
            Spanned spanned = SpannedHtmlConverter.parseHtml(intent.body);
            if(!TextUtils2.isEmpty(spanned)) {
                draft.setSender(SpannedHtmlConverter.spannedToHtml(spanned));
                draft.setText(spanned.toString());
            }
        }

        /**
         * Same normalization as setAccount; an empty signature is stored as an empty string, not
         * null.
         */
        private void applySignature(Draft draft) {
            String signature = AccountHelper.getSignature(draft.getAccount(), true);
            if (TextUtils2.isEmpty(signature)) {
                draft.setSignature("");
            } else {
                draft.setSignature(SpannedHtmlConverter.spannedToHtml(SpannedHtmlConverter.parseHtml(signature)));
            }
        }

        /**
         * Each of To, Cc and Bcc is set only when its intent string is non-empty, so a missing
         * field leaves that Draft list untouched.
         */
        private void applyRecipients(Draft draft) {
            if(!TextUtils2.isEmpty(intent.to)) {
                ServerConfig[] parsed = HostParser.parse(intent.to, true);
                draft.setToRecipients(Arrays.asList(parsed));
            }

            if(!TextUtils2.isEmpty(intent.cc)) {
                ServerConfig[] parsed = HostParser.parse(intent.cc, true);
                draft.setCcRecipients(Arrays.asList(parsed));
            }

            if(!TextUtils2.isEmpty(intent.bcc)) {
                ServerConfig[] parsed = HostParser.parse(intent.bcc, true);
                draft.setBccRecipients(Arrays.asList(parsed));
            }
        }

        /**
         * Resolution order: the account with senderId, or the default account when that lookup
         * throws EntityException; then the first selectable account if the result is null or not
         * selectable. Throws CAN_NOT_FIND_SENDER whenever there are no selectable accounts, even
         * if a lookup found an account.
         */
        private Folder findSenderAccount(long senderId) {
            Folder account;
            try {
                account = MailStore.getInstance().getAccountById(senderId);
            } catch (EntityException e) {
                account = MailStore.getInstance().getDefaultAccount();
            }
            List<Folder> selectableAccounts = AccountHelper.getSelectableAccounts();
            if (selectableAccounts.size() == 0) {
                throw new ComposeException(ComposeException.ErrorType.CAN_NOT_FIND_SENDER, "can not find any valid account");
            }
            if (account == null || !selectableAccounts.contains(account)) {
                account = selectableAccounts.iterator().next();
            }
            return account;
        }

        private MessageItem findMessage(long id) {
            // Callers treat a null result as a missing source.
            MessageItem message = null;
            try {
                message = MailStore.getInstance().getMessageById(id);
            } catch (EntityException e) {
                // a missing message is reported as null
            }
            return message;
        }

    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor's reads; a null serverId is written as the
     * sentinel 0x80000000L.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeSerializable(draft);

        dest.writeInt(signIconShown ?1: 0);
        dest.writeInt(encryptIconShown ?1: 0);
        dest.writeInt(encrypted ? 1 : 0);
        dest.writeInt(signed ? 1 : 0);
        dest.writeInt(autoSignature ? 1: 0);
        dest.writeInt(priority);
        if (serverId != null) {
            dest.writeLong(serverId);
        } else {
            dest.writeLong(0x80000000L);
        }
    }
}
