/*
 * Models a clear-signed S/MIME message whose signature state is tracked through meta flags and the
 * loaded-state value 3. setState records a new loaded state, runs the account's rules, refreshes
 * filtering and the search index, and on state 3 re-checks the signature through resetSignature.
 * resetSignature finds the single signed-type attachment and passes its file, with the meta's
 * stored algorithm and sign data, to SmimeMessages. It writes the validity and certificate chain
 * back to the meta inside a unit of work. isSynced, isBodyLoaded and getCertificates depend on
 * flag bit 67108864, which resetSignature clears when the attachments don't fit.
 */
package com.eldaren.email.model;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mailutil.AttachmentFiles;
import com.eldaren.email.mailutil.SmimeTypes;
import com.eldaren.email.model.meta.IMessageMeta;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.rule.RuleList;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.smime.SmimeMessages;
import com.eldaren.email.exception.ExchangeException;
import com.eldaren.email.worker.IndexWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClearSignedMessage extends AbstractSmimeMessage {
    ClearSignedMessage(IMessageMeta m) {
        super(m);
    }

    @Override
    public boolean isSignatureReady() {
        // Loaded state 3 is the same value on which setState runs updateInlineFlags and
        // resetSignature.
        return getFlagLoaded() == 3;
    }

    @Override
    public boolean isSynced() {
        return isDraftOnly();
    }

    public boolean isBodyLoaded() {
        return isDraftOnly();
    }

    @Override
    public X509Certificate[] getCertificates() {
        // Gives the chain only when flag bit 67108864 is set and the loaded state is 3; otherwise
        // it returns null, so callers must handle null.
        return isDraftOnly() && isSignatureReady() ? getCertificateChain() : null;
    }

    public boolean isDraftOnly() {
        return hasFlag(67108864);
    }

    @Override
    public void setState(int flag) {
        // All meta, rule and index changes below share one unit of work, and the finally block
        // commits it even when a step throws.
        UnitOfWork.begin();
        try {
            getMeta().setFlagLoaded(flag);

            // The rules run with this message as input and may change its flags before the filter
            // and index are touched.
            if (getAccount() != null && RuleList.getRuleList(getAccount()) != null) {
                RuleList.getRuleList(getAccount()).apply(this);
            }
            if (flag == 3) {
                updateInlineFlags();
            }

            if (getMailbox() != null) {
                updateFilter();
                // Messages in a mailbox of type 8 get the filter update but are kept out of the
                // index; the sign bit (Integer.MIN_VALUE) picks updating an existing index entry
                // over adding a new one.
                if (8 != getMailbox().getType()) {
                    if (hasFlag(Integer.MIN_VALUE)) {
                        IndexWorker.update(this);
                    } else {
                        IndexWorker.add(this);
                    }
                }
            }

            // Runs last, after the new state is stored, so isSignatureReady already sees 3;
            // resetSignature opens its own unit of work.
            if(flag == 3) {
                resetSignature();
            }
        } finally {
            UnitOfWork.current().commit();
        }
    }

    @Override
    public void resetSignature() {
        // Runs only when flag bit 67108864 is set and its content is downloaded.
        if (!isDraftOnly() || !hasAllAttachmentsLoaded()) {
            return;
        }

        int count = 0;
        File p7sFile = null;
        // If several attachments have a signed type, p7sFile ends as the last one's file; the
        // count below decides whether that matters.
        for (Attachment attachment : getAttachmentList()) {
            if (SmimeTypes.isSignedType(attachment.getMimeType())) {
                count++;
                p7sFile = AttachmentFiles.getFileForUri(attachment.getContentUri());
            }
        }
        // An empty attachment list gives up and clears flag bit 67108864, so isDraftOnly and the
        // getters built on it turn false.
        if (getAttachmentList().size() == 0) {
            Logger2.warn("ClearSignedMessage", "there is no p7s attachment for clear signed message : %s", getId());
            clearFlag(67108864);
            return;
        }

        // Zero signed-type attachments also clear the bit, as do two or more; only exactly one
        // lets the parse go ahead.
        if (count != 1) {
            Logger2.warn("ClearSignedMessage", "there is more than 1 p7s attachment for clear signed message : %s", getId());
            clearFlag(67108864);
            return ;
        }

        // Missing algorithm or sign data returns without clearing the bit, so a later call can try
        // again.
        if (getMeta().getSignAlgorithm() == null || getMeta().getSignData() == null) {
            Logger2.warn("ClearSignedMessage", "resolve clear signed message error there is no sign algorithm or sign data :%s", getId());
            return;
        }

        if (p7sFile != null) {
            // The digest map holds one entry, with the meta's algorithm name as the key and its
            // stored sign data bytes as the value.
            Map<String, byte[]> digests = new HashMap<String, byte[]>();
            digests.put(getMeta().getSignAlgorithm(), getMeta().getSignData());
            UnitOfWork.begin();
            // try-with-resources closes the wrapped stream; errors are logged and not rethrown,
            // and the finally block commits whatever meta fields were set before a failure.
            try (InputStream in = openDecryptedStream(p7sFile)) {
                SendContext context = SmimeMessages.parseSignedStream(in, digests);
                // The parse result gives the validity through its message's html-enabled value and
                // the chain through its plain body; a null validity or an empty body leaves the
                // stored value untouched.
                if (context.getMessage().getHtmlEnabled() != null) {
                    getMeta().setSignValid(context.getMessage().getHtmlEnabled());
                }
                if (!TextUtils2.isEmpty(context.getMessage().getPlainBody())) {
                    getMeta().setCertChainData(context.getMessage().getPlainBody());
                }
            } catch (ExchangeException e) {
                Logger2.error("ClearSignedMessage", e, "parse clear signed message error : " + e.getMessage());
            } catch (FileNotFoundException e) {
                Logger2.error("ClearSignedMessage", e, "can't find file to parse for clear signed message : " + e.getMessage());
            } catch (IOException e) {
                Logger2.error("ClearSignedMessage", e, "can't close file for clear signed message : " + e.getMessage());
            } finally {
                UnitOfWork.current().commit();
            }
        } else {
            Logger2.warn("ClearSignedMessage","can't find file to parse for clear signed message!");
        }
    }

    @Override
    public int getSize() {
        // A zero from the base class means no stored size, so one is estimated from the parts.
        int size = super.getSize();
        if (size == 0) {
            // Iterating a copy keeps changes to the live attachments list during the loop from
            // breaking the iteration.
            for (Attachment attachment : new ArrayList<Attachment>(attachments)) {
                size += attachment.getSize();
            }
            // Text size is multiplied by 30 and wins over html size, which counts as is and is
            // used only when there is no text size. For example, attachments of 2000 plus a text
            // size of 100 give 2000 + 3000 = 5000.
            if (getBodyOrNull() != null && getBodyOrNull().getTextSize() != null) {
                // estimate the body size from its text or html size
                size += getBodyOrNull().getTextSize() * 30;
            } else if (getBodyOrNull() != null && getBodyOrNull().getHtmlSize() != null) {
                size += getBodyOrNull().getHtmlSize();
            }
        }
        return size;
    }

    @Override
    public List<Attachment> getAttachmentList() {
        return super.getAttachmentList();
    }

    private static InputStream openDecryptedStream(File input) throws FileNotFoundException {
        // A missing file throws FileNotFoundException before any wrapping; the caller must close
        // the stream that comes back.
        InputStream ret = new FileInputStream(input);
        return SecurityFacade.getInstance().wrapInput(ret);
    }
}
