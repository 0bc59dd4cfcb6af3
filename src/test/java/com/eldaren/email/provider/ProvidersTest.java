/*
 * Both tests open content through the ContentResolver, which routes each URI by its authority to
 * the provider that serves it. The first test parses a fixed multipart message into an IMAP inbox
 * and stores its attachment's bytes. It then reads them back through the URI AttachmentUris builds
 * and checks both the stream and the OpenableColumns row. The second test writes a cache file and
 * opens it through the URI ShareFileProvider hands out.
 */
package com.eldaren.email.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.eldaren.email.accountsetup.LoggedInAccount;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.provider.attachment.AttachmentUris;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The file providers of the manifest serve what the program hands out through them: a
 * downloaded attachment's bytes (AttachmentProvider, from AttachmentUris) and a file shared with
 * another app (ShareFileProvider.getUriForFile).
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    /**
     * One plain body part and one attachment named figures.txt, whose content is the five bytes
     * 1,2,3.
     */
    private static final String EML = "From: Alice <alice@localhost>\r\nTo: user@localhost\r\n"
            + "Subject: Figures\r\nMessage-ID: <figures@localhost>\r\nMIME-Version: 1.0\r\n"
            + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
            + "--b1\r\nContent-Type: text/plain\r\n\r\nSee the figures.\r\n"
            + "--b1\r\nContent-Type: text/plain; name=\"figures.txt\"\r\n"
            + "Content-Disposition: attachment; filename=\"figures.txt\"\r\n\r\n1,2,3\r\n--b1--\r\n";

    @Test
    public void attachmentProviderServesADownloadedAttachment() throws Exception {
        Account2 account = LoggedInAccount.imapWithInbox();
        MessageItem message = ModelFactory.getInstance().parseEml(
                new ByteArrayInputStream(EML.getBytes(StandardCharsets.US_ASCII)), account.findInbox());
        assertNotNull(message);
        // Index 0 is the figures.txt part; the first plain-text part is the body, not an
        // attachment.
        Attachment attachment = (Attachment) message.getAttachments().get(0);
        // as AttachmentDownloadJob stores the fetched part (onPart, then accept)
        attachment.save();
        // Stores the same five bytes the message carried, so the provider serves stored data
        // rather than the parsed MIME.
        attachment.saveFromStream(new ByteArrayInputStream("1,2,3".getBytes(StandardCharsets.US_ASCII)), null, false);

        Uri uri = AttachmentUris.getAttachmentUri(attachment);
        assertEquals(AttachmentProvider.AUTHORITY, uri.getAuthority());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertEquals("1,2,3", IOUtils.toString(in, StandardCharsets.US_ASCII));
        }
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("figures.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 5 is the byte length of "1,2,3", so SIZE reflects the stored content.
            assertEquals(5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void shareFileProviderGivesAContentUriThatOpensTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "shared.txt");
        Files.write(file.toPath(), "shared".getBytes(StandardCharsets.US_ASCII));

        // The file lives in the cache dir, which the provider must be configured to expose or no
        // URI is given.
        Uri uri = ShareFileProvider.getUriForFile(app, file);
        assertEquals("content", uri.getScheme());
        assertEquals("cn.eldaren.himail.fileprovider", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("shared", IOUtils.toString(in, StandardCharsets.US_ASCII));
        }
    }
}
