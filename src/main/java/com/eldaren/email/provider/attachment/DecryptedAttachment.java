/*
 * Rebuilds an attachment description from a dec uri made by AttachmentUris. fromUri reads the six
 * path segments by position and decodes the Base64 name and mime type. It keeps the result only
 * when AttachmentFiles returns a decrypted file for the first two ids. The instance holds these
 * values in final fields and builds a summary model from them on demand.
 */
package com.eldaren.email.provider.attachment;

import android.net.Uri;
import android.util.Base64;

import com.eldaren.email.codec.Base64Codec;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.mailutil.AttachmentFiles;

import java.io.File;
import java.util.List;

class DecryptedAttachment implements AttachmentInfo {

    static DecryptedAttachment fromUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Fewer than six segments cannot hold the type, three ids, the name and the mime type.
        if (segments == null || segments.size() < 6) {
            return null;
        }

        DecryptedAttachment result = null;
        // Any parse, decode or lookup failure is logged and yields null instead of being thrown.
        try{
            // Segment 1 holds the value AttachmentUris writes from folder.getId(). Here it is
            // passed as the first id of the file lookup.
            long accountId = Long.valueOf(segments.get(1));
            long attachmentId = Long.valueOf(segments.get(2));
            long messageId = Long.valueOf(segments.get(3));
            String fileName = new String(Base64Codec.decode(segments.get(4), Base64.URL_SAFE));
            String mimeType = new String(Base64Codec.decode(segments.get(5), Base64.URL_SAFE));
            File file = AttachmentFiles.getDecryptedAttachmentFile(accountId, attachmentId);
            if (file != null) {
                result = new DecryptedAttachment(attachmentId, messageId, fileName, mimeType, file,
                        uri.toString());
            }
        } catch (Exception e){
            Logger2.e(LogCategory.ATTACHMENT, "Fail to find attachment: %s", e.getMessage());
        }

        return result;
    }

    private final long attachmentId;
    private final long messageId;
    private final String fileName;
    private final String mimeType;
    private final File file;
    /**
     * Kept so getMessage can pass the full uri to ModelFactory.
     */
    private final String uriString;

    private DecryptedAttachment(long attachmentId, long messageId, String fileName,
            String mimeType, File file, String uriString) {
        this.attachmentId = attachmentId;
        this.messageId = messageId;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.file = file;
        this.uriString = uriString;
    }

    @Override
    public long getAttachmentId() {
        return attachmentId;
    }

    @Override
    public long getMessageId() {
        return messageId;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public EmailSummary getMessage() {
        return ModelFactory.getInstance().createAttachment(getMimeType(), uriString, getMessageId(),
                getFileName(), null, false);
    }

}
