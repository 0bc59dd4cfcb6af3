/*
 * Maps account and attachment ids to files on disk and to "eldaren:" URIs, and maps such URIs back
 * to files. Persisted attachments sit directly in the account's attachment directory. Decrypted
 * ones sit under its "dec" subdirectory, and the file getters create missing directories on the
 * way. getFileForUri checks the scheme, parses the path /v1/<kind>/<account>/<attachment> and
 * resolves through those same getters. Also fills in missing download locations on model
 * attachments by matching name and MIME type against message details.
 */
package com.eldaren.email.mailutil;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.platform.storage.PathProvider;
import com.eldaren.email.sync.model.EmailSummary;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class AttachmentFiles {
    public static File getAttachmentDir(long accountId) {
        return new File(PathProvider.getInstance().getAttachmentPath(accountId));
    }

    /**
     * Only the directory may be created; the returned file itself is not. Result is null when the
     * path exists as a non-directory or mkdirs fails.
     */
    public static File getAttachmentFile(long accountId, long attachmentId) {
        File folder = getAttachmentDir(accountId);
        if(folder.exists()){
            if(folder.isDirectory()){
                return new File(folder, Long.toString(attachmentId));
            }else{
                Logger2.error(Logger2.LogCategory.ATTACHMENT, "Attachment directory is not a directory");
                return null;
            }
        }else{
            if(folder.mkdirs()){
                return new File(folder, Long.toString(attachmentId));
            }else{
                Logger2.error(Logger2.LogCategory.ATTACHMENT, "Create attachment directory failed!");
                return null;
            }
        }
    }

    /**
     * Same rules as getAttachmentFile, one level down in "dec"; mkdirs also creates the account
     * directory when it is missing.
     */
    public static File getDecryptedAttachmentFile(long accountId, long attachmentId) {
        final File folder = getAttachmentDir(accountId);
        final File decryptedFolder = new File(folder, "dec");
        if(decryptedFolder.exists()){
            if(decryptedFolder.isDirectory()){
                return new File(decryptedFolder, Long.toString(attachmentId));
            }else{
                Logger2.error(Logger2.LogCategory.ATTACHMENT, "Decrypted attachment directory is not a directory");
                return null;
            }
        }else{
            if(decryptedFolder.mkdirs()){
                return new File(decryptedFolder, Long.toString(attachmentId));
            }else{
                Logger2.error(Logger2.LogCategory.ATTACHMENT, "Create decrypted attachment directory failed!");
                return null;
            }
        }
    }

    public static String buildPersistUri(long accountId, long attachmentId) {
        // Account 3 and attachment 42 give "eldaren:/v1/persist/3/42". parseUri maps this back to
        // getAttachmentFile.
        String persistUri = "/v1/persist/" + accountId + "/" + attachmentId;
        try {
            // With a null authority the URI has a single slash after the scheme, so its path
            // begins with "/" and parseUri sees a leading empty segment.
            URI uri = new URI("eldaren", null, persistUri, null, null);
            return uri.toString();
        } catch (URISyntaxException e) {
            Logger2.error(Logger2.LogCategory.ATTACHMENT, "create attachment uri error: %s", e.getMessage());
        }

        return null;
    }

    /**
     * Same shape as buildPersistUri with kind "dec": account 3 and attachment 42 give
     * "eldaren:/v1/dec/3/42", which getFileForUri resolves through getDecryptedAttachmentFile.
     */
    public static String buildDecryptedUri(long accountId, long attachmentId) {
        String persistUri = "/v1/dec/" + accountId + "/" + attachmentId;
        try {
            URI uri = new URI("eldaren", null, persistUri, null, null);
            return uri.toString();
        } catch (URISyntaxException e) {
            Logger2.error(Logger2.LogCategory.ATTACHMENT, "create attachment uri error: %s", e.getMessage());
        }

        return null;
    }

    /**
     * The scheme check is case-sensitive. Strings that do not parse as URIs give false instead of
     * throwing.
     */
    public static boolean isEldarenUri(final String uri) {
        try {
            if(TextUtils2.isEmpty(uri)) return false;
            final URI eldarenUri = new URI(uri);
            return "eldaren".equals(eldarenUri.getScheme());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Inverse of buildPersistUri and buildDecryptedUri. Null for blank, non-eldaren, malformed or
     * non-numeric URIs.
     */
    public static File getFileForUri(final String uri){
        if(TextUtils2.isEmpty(uri)) return null;
        if(!isEldarenUri(uri)) {
            return null;
        }

        try {
            final AttachmentUri uriToParse = parseUri(uri);
            final long accountId = uriToParse.ownerId;
            final long attachmentId = uriToParse.fileId;
            if ("persist".equals(uriToParse.kind)) {
                return getAttachmentFile(accountId, attachmentId);

            } else if ("dec".equals(uriToParse.kind)) {
                return getDecryptedAttachmentFile(accountId, attachmentId);
            } else {
                Logger2.error(Logger2.LogCategory.ATTACHMENT, "Unknown uri type: %s", uri);
            }
        }
        catch (URISyntaxException | NumberFormatException e) {
            // Non-numeric ids in the path surface as NumberFormatException from parseUri and end
            // here, so the result is null.
            Logger2.error(Logger2.LogCategory.ATTACHMENT, "create attachment uri error: %s", e.getMessage());
        }

        return null;
    }

    /**
     * "/v1/persist/3/42" splits into "", "v1", "persist", "3", "42", hence indexes 2 to 4 and the
     * length of at least 5. The "v1" segment is not checked, and trailing segments are ignored.
     */
    private static AttachmentUri parseUri(final String uri) throws URISyntaxException {
        final URI uriToParse = new URI(uri);
        final String[] path = uriToParse.getPath().split("/");
        if(path.length >= 5) {
            final String kind = path[2];
            if ("persist".equals(kind) || "dec".equals(kind)) {
                final long accountId = Long.parseLong(path[3]);
                final long attachmentId = Long.parseLong(path[4]);
                return new AttachmentUri(kind,accountId,attachmentId);
            }
        }
        // Short paths and unknown kinds are reported as URISyntaxException, so getFileForUri logs
        // them and returns null.
        throw new URISyntaxException(uri,"not a legal eldaren uri: ");
    }

    private static class AttachmentUri {
        final String kind;
        final long ownerId;
        final long fileId;

        AttachmentUri(final String kind, final long ownerId, final long fileId) {
            this.kind = kind;
            this.ownerId = ownerId;
            this.fileId = fileId;
        }
    }

    /**
     * 对没有fid的附件, 根据附件的文件名称和文件类型，匹配出唯一对应的fid
     */
    public static void matchAttachmentsByName(List<? extends EmailSummary> tagAttachments,
                                              List<MessageDetail> messageAttachments) {
        // Only attachments whose location is empty get one, and the whole detail list is scanned
        // for each.
        for (EmailSummary attachment : tagAttachments) {
            // Every element must be a model Attachment, or the cast throws. Its file id is the
            // location the attachment is downloaded by.
            Attachment attachModel = (Attachment) attachment;
            boolean needMatch = TextUtils2.isEmpty(attachModel.getLocationRef());
            if (!needMatch) {
                continue;
            }
            // Counting all matches instead of stopping at the first exposes ambiguity. Two details
            // that both match "a.pdf" with the same type give a count of 2, and nothing is set.
            int matchCount = 0;
            MessageDetail matchedAttach = null;
            for (MessageDetail msgDetailAttach : messageAttachments) {
                if (isSameAttachment(attachment, msgDetailAttach)) {
                    matchCount++;
                    matchedAttach = msgDetailAttach;
                }
            }
            // A file id is copied only on exactly one match. Ambiguous or missing matches leave
            // the id empty. matchedAttach is non-null whenever the count is 1.
            // A detail holds the name in itemKey, the type in parentKey and the location in
            // mimeType, as MetaConverter.toAttachmentMeta reads them.
            if (1 == matchCount && !TextUtils2.isEmpty(matchedAttach.getMimeType())) {
                attachModel.setLocation(matchedAttach.getMimeType());
            }
        }
    }

    /**
     * Name and type are compared separately. Each counts as matching when both sides are empty by
     * TextUtils2.isEmpty, or when contentEquals holds, and both must match.
     */
    public static boolean isSameAttachment(EmailSummary attachment, MessageDetail msgDetailAttach) {
        String attachName = attachment.getFileName();
        String attachType = attachment.getMimeType();
        boolean nameMatch = (TextUtils2.isEmpty(attachName) && TextUtils2.isEmpty(msgDetailAttach.getItemKey())) ||
                            TextUtils2.contentEquals(attachName, msgDetailAttach.getItemKey());

        boolean typeMatch = (TextUtils2.isEmpty(attachType) && TextUtils2.isEmpty(msgDetailAttach.getParentKey())) ||
                            TextUtils2.contentEquals(attachType, msgDetailAttach.getParentKey());
        return nameMatch && typeMatch;
    }
}
