/*
 * Gives an S/MIME mail message lazily parsed certificates, signature checking and signature
 * copying, leaving the rest to subclasses. getCertificateChain turns the chain stored in the
 * message meta into certificates and caches them. verifySignature passes those certificates to the
 * account's verify call and stores the callback's outcome in signValid and signChecked. The first
 * time a callback reports a valid signature, the sender's certificate is passed on to
 * SecurityFacade. copySignatureFrom copies meta, signature data and attachments from another
 * message inside one UnitOfWork, in different ways for SmimeMessage and ClearSignedMessage.
 */
package com.eldaren.email.model;

import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.SignedMessage.SignatureError;
import com.eldaren.email.convert.MetaConverter;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.meta.IMessageMeta;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.codec.Base64Codec;
import com.eldaren.email.codec.TextUtils2;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public abstract class AbstractSmimeMessage extends MailMessage {
    /**
     * Parsed chain cached by getCertificateChain; stays null until a parse succeeds, so a failed
     * parse is retried on the next call.
     */
    private X509Certificate[] certificateChain;
    /**
     * Result of the last verify callback, or null before any callback; read through
     * hasValidSignature, which treats null as false.
     */
    private Boolean signValid;
    /**
     * Null until a callback arrives with checked set; after that it holds that callback's isValid.
     */
    private Boolean signChecked;

    AbstractSmimeMessage(IMessageMeta meta) {
        super(meta);
    }

    @Override
    public SignatureError getSmimeState() {
        return null;
    }

    /**
     * The S/MIME content is resolved, so its signature state can be shown.
     */
    @Override
    public abstract boolean isSignatureReady();

    /**
     * Returns the cached array when present; otherwise returns null for empty meta data, or builds
     * the array from the stored text.
     */
    X509Certificate[] getCertificateChain() {
        if (certificateChain != null) {
            return certificateChain;
        }

        final String certificateChainString = getMeta().getCertChainData();
        if (TextUtils2.isEmpty(certificateChainString)) {
            return null;
        }

        try {
            final List<X509Certificate> certs = new ArrayList<>();
            final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // The stored text must be a JSON array of Base64 strings, each decoding to one encoded
            // X.509 certificate, kept in array order; an empty array "[]" caches a zero-length
            // chain.
            final JSONArray array = new JSONArray(certificateChainString);
            for (int i = 0; i < array.length(); i++) {
                final byte[] encodeData = Base64Codec
                        .decode(array.getString(i), 0);
                final X509Certificate x509Certificate = (X509Certificate) certificateFactory
                        .generateCertificate(new ByteArrayInputStream(encodeData));
                certs.add(x509Certificate);
            }
            certificateChain = certs.toArray(new X509Certificate[certs.size()]);
            return certificateChain;
        } catch (Exception e) {
            Logger2.warn("SmimeMessage", e, "getCertificateChain() %s ", e.getMessage());
            return null;
        }
    }

    @Override
    public boolean isSignValid() {
        // Reads the validity saved in the meta, not the signValid field set by verifySignature; a
        // missing value counts as false.
        return Defaults.firstNonNull(getMeta().getSignValid(), Boolean.valueOf(false)).booleanValue();
    }

    @Override
    public boolean verifySignature() {
        // Verification runs only with an account and at least one certificate; otherwise the
        // method just reports the current signValid.
        final X509Certificate[] certs = getCertificateChain();
        if (getAccount() != null && certs != null && certs.length > 0) {
            // The last argument is true only until a callback with checked set has stored a value
            // in signChecked.
            getAccount().verify(certs, new Folder.StateListener() {
                @Override
                public void onResult(boolean isValid, boolean checked) {
                    if (checked) {
                        signChecked = isValid;
                        notifyChanged();
                    }
                    // A checked success is kept: after signChecked becomes true, a later callback
                    // with isValid false and checked false still leaves signValid true.
                    signValid = isValid || signChecked != null && signChecked;
                    // flag 2048 marks that the sender's certificate has been handled
                    if (!hasFlag(2048)) {
                        addFlag(2048);
                        // Since flag 2048 is set first, this sender step runs at most once per
                        // message, and only certs[0] is passed, for a sender SecurityFacade does
                        // not already report as trusted.
                        if (hasValidSignature()) {
                            X509Certificate certificate = certs[0];
                            ServerConfig config = getFirstFromAddress();
                            if (config != null) {
                                String sender = config.getAddress();
                                if (!SecurityFacade.getInstance().isTrusted(sender)) {
                                    SecurityFacade.getInstance()
                                            .verifyChain(Collections.singletonList(certificate),
                                                    sender);
                                }
                            } else {
                                Logger2.error("SmimeMessage", "smime message with no sender");
                            }
                        }
                    }
                }
            }, signChecked == null);
        }
        // Returns signValid as it stands when verify returns, so it reflects the callback only if
        // that callback has already run.
        return hasValidSignature();
    }

    private boolean hasValidSignature() {
        return signValid == null ? false : signValid;
    }

    @Override
    public boolean copySignatureFrom(MailMessage message) {
        boolean copyResult = false;
        // Only a message whose content is downloaded is copied; otherwise nothing changes and false
        // is returned.
        if (message != null && message.hasAllAttachmentsLoaded()) {
            // The commit sits in the finally block, so the unit of work is committed even when a
            // copy step throws.
            UnitOfWork.begin();
            try {
                final Integer originFlags = Defaults
                        .firstNonNull(Integer.valueOf(message.getFlags()), Integer.valueOf(0));
                final ArrayList<Integer> additionFlags = new ArrayList<>();
                final ArrayList<Integer> removedFlags = new ArrayList<>();
                // copyMeta fills removedFlags and additionFlags, and copySignatureData then gets
                // the same lists, so both steps add to one set of flag changes.
                copyMeta(new SendContext(MetaConverter.toMessageModel(message.getMeta())),
                        originFlags, removedFlags, additionFlags);

                copySignatureData(message.getMeta().getSignAlgorithm(),
                        message.getMeta().getSignData(), message.getMeta().getSignValid(),
                        message.getMeta().getCertChainData(), removedFlags, additionFlags);
                // For SmimeMessage only the first signed attachment is copied, and the result is
                // true only if that copy is not null.
                if (this instanceof SmimeMessage) {
                    flushOperations();
                    for (Attachment attachment : message.getAttachmentList()) {
                        if (attachment.isSignedAttachment()) {
                            final Attachment was = attachment.copy();
                            if (was == null) {
                                break;
                            }
                            addSummary((EmailSummary) was);
                            copyResult = true;
                            break;
                        }
                    }
                } else if (this instanceof ClearSignedMessage) {
                    // For ClearSignedMessage attachments are copied only after
                    // setSourceAndReference succeeds; a null copy stops the loop with false, and
                    // copies added before it stay. Any other subclass gets meta and signature data
                    // but returns false.
                    copyResult = setSourceAndReference(message);
                    if (copyResult) {
                        flushOperations();
                        for (Attachment attachment : message.getAttachmentList()) {
                            final Attachment was = attachment.copy();
                            if (was == null) {
                                copyResult = false;
                                break;
                            }
                            addSummary((EmailSummary) was);
                        }
                    }
                }
            } finally {
                UnitOfWork.current().commit();
            }
        }
        return copyResult;
    }

    public abstract void resetSignature();

}
