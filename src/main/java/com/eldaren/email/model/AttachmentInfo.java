/*
 * Decides once, at construction, whether an attachment may be viewed inline or saved. The checks
 * cover blocked extensions, the account policy, the installable-package setting, a large
 * undownloaded size off wifi, and whether any activity can open the file. Each blocking reason
 * sets a bit in flags, which hasFlag tests later. getViewIntent builds the ACTION_VIEW intent used
 * both for that last check and for opening the file; for HTML content with a positive account id
 * it first copies the content into a preview file. Equality and hash depend only on the attachment
 * id.
 */
package com.eldaren.email.model;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.eldaren.email.app.Email;
import com.eldaren.email.protocol.mime.MimeUtility;
import com.eldaren.email.utils.common.ConnectivityUtils;
import com.eldaren.email.utils.common.Utility;
import com.eldaren.email.utils.email.AttachmentUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class AttachmentInfo {
    private final String mimeType;
    private final long size;
    private final String fileName;
    private final long attachmentId;
    private final int accountKey;
    private final boolean canView;
    private final boolean canSave;
    private final boolean isApk;

    private final int flags;

    public AttachmentInfo(Context context, Attachment attachment) {
        size = attachment.getSize();

        // The inferred MIME type, not the declared one, drives the view-type checks and the
        // intent's type.
        mimeType = AttachmentUtilities.inferMimeType(attachment.getFileName(), attachment.getMimeType());
        fileName = attachment.getFileName();
        attachmentId = attachment.getId();
        accountKey = attachment.getAccountKey();

        // Saving starts out allowed only if external storage is mounted; each check below can only
        // turn canSave or canView off, never back on.
        boolean canSave = Utility.isExternalStorageMounted();

        // A type counts as viewable only if it matches an acceptable view type and matches no
        // unacceptable one.
        boolean canView = MimeUtility.mimeTypeMatches(mimeType, AttachmentUtilities.ACCEPTABLE_ATTACHMENT_VIEW_TYPES) &&
                !MimeUtility.mimeTypeMatches(mimeType, AttachmentUtilities.UNACCEPTABLE_ATTACHMENT_VIEW_TYPES);

        String extension = AttachmentUtilities.getExtension(fileName, attachment.getMimeType());

        int flags = 0;

        // Blocked file extension
        if (!TextUtils.isEmpty(extension) && Utility.arrayContains(AttachmentUtilities.UNACCEPTABLE_ATTACHMENT_EXTENSIONS, extension)) {
            canSave = false;
            canView = false;
            flags |= 1;
        }

        Policy policy = null;

        if (attachment.getAccount() != null) {
            policy = attachment.getAccount().getPolicy();
        }

        // Blocked by the account policy
        if (policy != null && (policy.isAttachmentsDisallowed() ||
                ((policy.getMaxAttachmentSize() > 0) && size > policy.getMaxAttachmentSize()))) {
            // Reached when attachments are disallowed outright or a positive size limit is
            // exceeded; a limit of 0 or less means no limit, so limit 0 with size 1500 does not
            // block, while limit 1000 with size 1500 sets bit 0x20.
            canSave = false;
            canView = false;
            flags |= 0x20;
        }

        boolean isApk = false;
        extension = AttachmentUtilities.getExtension(fileName, attachment.getMimeType());

        if (!TextUtils.isEmpty(extension) && Utility.arrayContains(AttachmentUtilities.INSTALLABLE_ATTACHMENT_EXTENSIONS, extension)) {
            // The non-market install setting defaults to 0 (not allowed) when absent; it gates
            // only viewing, and saving stays as computed above.
            boolean apkAllowed = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS, 0) != 0;

            canView &= apkAllowed;
            if (!apkAllowed) {
                flags |= 8;
            }

            // isApk is true for any installable extension, whether or not installing is allowed.
            isApk = true;
        }

        // Large attachment not yet downloaded and not on wifi
        if (attachment.getContentUri() == null && size > 5242880L &&
                ConnectivityUtils.getActiveNetworkType() != ConnectivityManager.TYPE_WIFI) {
            // Applies only when the content is not downloaded yet (no content URI), size is above
            // 5242880 bytes and the active network is not wifi; for example, 6000000 bytes on
            // mobile data blocks both actions and sets bit 2.
            canSave = false;
            canView = false;
            flags |= 2;
        }

        // Account id 0 makes getViewIntent skip the HTML preview copy and return the unresolved
        // attachment URI, so this check does no I/O.
        Intent intent = getViewIntent(context, 0L);

        // No app can handle the attachment
        if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            // With no activity to handle the intent, only viewing is blocked; saving is
            // unaffected.
            canView = false;
            flags |= 4;
        }

        this.canView = canView;
        this.canSave = canSave;
        this.isApk = isApk;
        this.flags = flags;
    }

    /**
     * Builds an ACTION_VIEW intent for the attachment URI with the inferred MIME type and read-URI
     * permission granted.
     */
    public Intent getViewIntent(Context context, long accountId) {
        Uri uri = getContentUri(context, accountId);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // HTML behind a content URI is copied to preview.html in the external cache directory, and
        // the intent points at that file instead; if the copy throws, the original URI is kept.
        if (accountId > 0 && mimeType.equalsIgnoreCase("text/html") && uri.getScheme().equalsIgnoreCase("content")) {
            byte[] buffer = Email.obtainBuffer();
            InputStream in = null;
            OutputStream out = null;
            try {
                File previewFile = new File(context.getExternalCacheDir(), "preview.html");
                in = AttachmentUtilities.openInputStream(context, uri);
                out = new FileOutputStream(previewFile);
                IOUtils.copyLarge(in, out, buffer);

                out.flush();
                out.close();
                in.close();

                uri = Uri.parse("file://" + previewFile.getAbsolutePath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(in);
                // The shared buffer is returned in finally, so it is released whether or not the
                // copy succeeded.
                Email.releaseBuffer(buffer);
            }
        }

        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intent;
    }

    protected Uri getContentUri(Context context, long accountId) {
        Uri attachmentUri = AttachmentUtilities.getAttachmentUri(accountId, attachmentId);
        // Only a positive account id resolves the URI through the content resolver; otherwise the
        // raw attachment URI is returned.
        Uri contentUri = accountId > 0 ?AttachmentUtilities.resolveContentUri(context.getContentResolver(), attachmentUri) :
                attachmentUri;
        return contentUri;
    }

    public boolean canOpen() {
        // True if either action survived every check in the constructor.
        return canView || canSave;
    }

    public boolean canViewInline() {
        return canView;
    }

    public boolean canSave() {
        return canSave;
    }

    public boolean isApk() {
        return isApk;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does, which fits equals comparing
        // only the id.
        return (int) (attachmentId ^ (attachmentId >>> 32));
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The exact class comparison means a subclass instance never equals an AttachmentInfo with
        // the same id.
        boolean result = o != null && o.getClass() == this.getClass();
        if (result) {
            AttachmentInfo other = (AttachmentInfo) o;
            result = other.attachmentId == attachmentId;
        }

        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{Attachment ").append(attachmentId).append(":").append(fileName)
                .append(",").append(mimeType).append(",")
                .append(size).append("}");

        return builder.toString();
    }
}
