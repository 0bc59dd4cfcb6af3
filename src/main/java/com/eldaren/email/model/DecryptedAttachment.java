/*
 * Represents an attachment whose decrypted content lives in a local file and cannot be downloaded.
 * fromDetail takes the detail's content id as a temp file path. commitTmpFile moves that file to
 * the per-account location and sets the content URI, and deleteContent removes the stored file.
 * The attachment never asks to be saved and drops change notifications.
 */
package com.eldaren.email.model;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.meta.IAttachmentMeta;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.convert.MetaConverter;
import com.eldaren.email.mailutil.AttachmentFiles;

import java.io.File;

class DecryptedAttachment extends Attachment {
    /**
     * Message the attachment came from; its account id, together with the attachment id, names the
     * stored file.
     */
    private MailMessage origin;
    /**
     * The temp file of the decrypted content until commitTmpFile moves it into storage.
     */
    private String filePath;

    public static DecryptedAttachment fromDetail(MessageDetail detail, MailMessage message) {
        final IAttachmentMeta meta = MetaConverter.toAttachmentMeta(detail);
        DecryptedAttachment ret = new DecryptedAttachment(meta, message);
        // A non-empty content id becomes the temp file path that commitTmpFile later reads.
        if(!TextUtils2.isEmpty(detail.getContentId())) {
            ret.filePath = detail.getContentId();
        }
        return ret;
    }

    private DecryptedAttachment(IAttachmentMeta interceptor, MailMessage message) {
        super(interceptor);
        this.origin = message;
    }

    @Override
    public boolean isDecrypted() {
        return true;
    }

    @Override
    public boolean isInline() {
        // A null inline value becomes -1, so only stored values 1 and 3 count as inline.
        short inlineValue = Defaults.firstNonNull(this.getAttachmentMeta().getInline(), Short.valueOf((short) -1)).shortValue();
        return inlineValue == 1 || inlineValue == 3;
    }

    @Override
    public boolean canDownload() {
        return false;
    }

    @Override
    public void deleteContent() {
        // Without an account there is no path, so nothing is deleted; a failed delete is only
        // logged.
        if (origin.getAccount() != null) {
            File attachmentFile = AttachmentFiles.getDecryptedAttachmentFile(origin.getAccount().getId2(), getId2());
            if (attachmentFile != null && attachmentFile.exists()) {
                if (!attachmentFile.delete()) {
                    Logger2.d("DecryptedAttachment", "delete decrypted attachment file failed!");
                }
            }
        }
    }

    @Override
    protected void notifyChanged() {
    }

    @Override
    protected boolean needsSave() {
        return false;
    }

    @Override
    public MessageItem getMessageItem() {
        return this.getMailMessage();
    }

    @Override
    public MailMessage getMailMessage() {
        return origin;
    }

    /**
     * filePath must be set, as fromDetail does; a missing temp file is logged and leaves the
     * content URI unset.
     */
    @Override
    public void commitTmpFile() {
        File attachmentFile = new File(filePath);
        if (!attachmentFile.exists()) {
            Logger2.d("DecryptedAttachment", "temp file not exists! " + filePath);
        } else {
            // An id is assigned first because getId2 names the destination file.
            if (!hasId()) {
                ensureVersion();
            }

            if (origin.getAccount() == null) {
                throw new IllegalStateException("origin message's account is null. can't save file for decrypted attachment.");
            } else {
                File fileDir = AttachmentFiles.getDecryptedAttachmentFile(origin.getAccount().getId2(), getId2());
                boolean succeeded = fileDir != null && attachmentFile.renameTo(fileDir);
                // filePath is cleared only after a successful rename, but the content URI is set
                // either way.
                if (succeeded) {
                    filePath = null;
                } else {
                    Logger2.d("DecryptedAttachment", "temp file rename failed: %s ",
                            fileDir != null ? fileDir.getAbsolutePath() : null);
                }
                setContentUri(AttachmentFiles.buildDecryptedUri(origin.getAccount().getId2(), getId2()));
            }
        }
    }
}
