/*
 * Builds and parses content uris for the attachment provider authority. getAttachmentUri turns an
 * app-owned attachment summary into a provider uri whose first segment is persist or dec, and
 * parses any other uri as given. fromUri reads that first segment and hands off to
 * PersistedAttachment or DecryptedAttachment, which read the remaining segments by position. The
 * segment order written here must therefore match the indexes those classes read.
 */
package com.eldaren.email.provider.attachment;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.eldaren.email.codec.Base64Codec;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.mailutil.AttachmentFiles;

import java.util.List;

public class AttachmentUris {
    /**
     * Returns the uri for this attachment (either an external or a content uri), or null if there
     * isn't one.
     */
    public static Uri getAttachmentUri(EmailSummary summary) {
        final String uriString = summary == null ? null : summary.getContentUri();
        if (TextUtils.isEmpty(uriString)) {
            return null;
        } else if (AttachmentFiles.isEldarenUri(uriString)) {
            MessageItem message = summary.getMessage();
            Folder folder = summary.getFolder();

            // Both path layouts need ids from the message and the folder, so if either is missing
            // there is no uri.
            if (message == null || folder == null){
                return null;
            }

            final Uri.Builder builder = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority("cn.eldaren.himail.attachmentprovider");

            // The layout is dec/folderId/attachmentId/messageId/name/mime, six segments that
            // DecryptedAttachment.fromUri reads by position.
            if (message.isEncrypted() && !summary.isDecrypted()) {
                // Encrypted attachments are served through the decrypting path.
                builder.appendPath("dec")
                        .appendPath(Long.toString(folder.getId()))
                        .appendPath(Long.toString(summary.getId()))
                        .appendPath(Long.toString(message.getId()))
                        .appendEncodedPath(encodePath(summary.getFileName()))
                        .appendEncodedPath(encodePath(summary.getMimeType()));
            } else {
                // The layout is persist/messageId/attachmentId, and PersistedAttachment.fromUri
                // reads segment 1 as the message and segment 2 as the attachment.
                builder.appendPath("persist")
                        .appendPath(Long.toString(message.getId()))
                        .appendPath(Long.toString(summary.getId()));
            }
            return builder.build();
        } else {
            return Uri.parse(uriString);
        }
    }

    /**
     * Tries the fallback attachment only when the primary summary yields no uri. attach must not
     * be null, because getFallbackAttachment is called on it directly in that case.
     */
    public static Uri getAttachmentUriWithFallback(EmailSummary attach){
        Uri uri = AttachmentUris.getAttachmentUri(attach);
        if (uri == null) {
            EmailSummary fallback = attach.getFallbackAttachment();
            if (fallback != null) {
                uri = AttachmentUris.getAttachmentUri(fallback);
            }
        }
        return uri;
    }

    private static String encodePath(String name) {
        // URL_SAFE with NO_WRAP keeps '/', '+' and line breaks out of the text, so it fits in one
        // path segment appended as already encoded. getBytes uses the default charset, as does the
        // new String decode in DecryptedAttachment.
        return Base64Codec.encodeToString(name.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Logs and returns null for a foreign authority, an empty path or an unknown first segment.
     */
    public static AttachmentInfo fromUri(Uri uri) {
        if ("cn.eldaren.himail.attachmentprovider".equals(uri.getAuthority())) {
            List<String> segments = uri.getPathSegments();
            if (segments != null && segments.size() > 0) {
                final String uriType = segments.get(0);
                if ("persist".equals(uriType)) {
                    return PersistedAttachment.fromUri(uri);
                } else if ("dec".equals(uriType)) {
                    return DecryptedAttachment.fromUri(uri);
                } else {
                    Logger2.e(LogCategory.ATTACHMENT, "Unknown uri type: %s", uri);
                }
            } else {
                Logger2.e(LogCategory.ATTACHMENT, "Segments length is 0: %s", uri);
            }
        } else {
            Logger2.e(LogCategory.ATTACHMENT, "Unknown authority: %s", uri);
        }
        return null;
    }
}
