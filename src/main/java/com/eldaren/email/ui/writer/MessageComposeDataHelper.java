/*
 * Holds message-composition state (recipients, subject, body, attachments, signature, signing and
 * encryption choices, and view toggles) and copies it to and from a Bundle. saveState and
 * restoreState use the same "state_*" keys and must be kept in step: a field added to one needs
 * the matching key in the other.
 */
package com.eldaren.email.ui.writer;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

public class MessageComposeDataHelper {

    int composeType;
    long sourceId;
    long senderId;
    CharSequence content;
    long draftId;
    long attachmentIds[];
    String attachmentUris[];
    String to;
    String cc;
    String bcc;
    String subject;
    String signature;
    String encryptionAlias;
    String signAlias;
    boolean encryptionEnabled;
    boolean signEnabled;
    boolean encryptionWithoutCert;
    int originHashCode;
    boolean ccShown;
    boolean quotedTextShown;
    boolean disableSmartFwd = false;

    File outputImageFile;
    Uri addingAttachmentUri;
    boolean inQuickResponse;
    boolean hasQuotedText;

    void restoreState(Bundle savedInstanceState) {
        // Missing keys give composeType 4 and sourceId and senderId -1. The other numeric fields
        // read without a default come back as 0.
        composeType = savedInstanceState.getInt("state_composeType", 4);
        sourceId = savedInstanceState.getLong("state_sourceId", -1L);
        senderId = savedInstanceState.getLong("state_senderId", -1L);
        signature = savedInstanceState.getString("state_signature");
        subject = savedInstanceState.getString("state_subject");
        to = savedInstanceState.getString("state_to");
        cc = savedInstanceState.getString("state_cc");
        bcc = savedInstanceState.getString("state_bcc");
        content = savedInstanceState.getCharSequence("state_content");
        // draftId and originHashCode fall back to 0 when absent.
        draftId = savedInstanceState.getLong("state_draftId");
        // Arrays and strings read back as null when absent or when null was saved.
        attachmentIds = savedInstanceState.getLongArray("state_attachment");
        attachmentUris = savedInstanceState.getStringArray("state_attachment_uri");
        originHashCode = savedInstanceState.getInt("state_originHashCode");

        String outputImageFilePath = savedInstanceState
                .getString("state_outputImageFilePath");
        // An absent or empty path leaves outputImageFile unchanged rather than resetting it to
        // null.
        if (!TextUtils.isEmpty(outputImageFilePath)) {
            outputImageFile = new File(outputImageFilePath);
        }
        // A missing key yields a null Uri.
        addingAttachmentUri = savedInstanceState.getParcelable("state_addingAttachmentUri");
        ccShown = savedInstanceState.getBoolean("state_ccShown");
        hasQuotedText = savedInstanceState.getBoolean("state_hasQuotedText");
        quotedTextShown = savedInstanceState.getBoolean("state_quotedTextShown");

        inQuickResponse = savedInstanceState.getBoolean("state_inQuickResponse");

        // A missing key gives false, overwriting the field's initial value.
        disableSmartFwd = savedInstanceState.getBoolean("state_disableSmartFwd");
        encryptionEnabled = savedInstanceState.getBoolean("state_encryption_enabled");
        signEnabled = savedInstanceState.getBoolean("state_sign_enabled");
        encryptionAlias = savedInstanceState.getString("state_encryption_alias");
        signAlias = savedInstanceState.getString("state_sign_alias");
        encryptionWithoutCert = savedInstanceState.getBoolean("state_encryption_without_cert");
    }

    /**
     * Every field is written, nulls included, except outputImageFile, so restoreState reproduces
     * null strings and arrays as null.
     */
    void saveState(Bundle outState) {
        outState.putInt("state_composeType", composeType);
        outState.putLong("state_sourceId", sourceId);
        outState.putLong("state_senderId", senderId);
        outState.putString("state_signature", signature);
        outState.putString("state_subject", subject);
        outState.putString("state_to", to);
        outState.putString("state_cc", cc);
        outState.putString("state_bcc", bcc);
        outState.putCharSequence("state_content", content);
        outState.putLong("state_draftId", draftId);
        outState.putLongArray("state_attachment", attachmentIds);
        outState.putStringArray("state_attachment_uri", attachmentUris);
        outState.putInt("state_originHashCode", originHashCode);

        // A path is written only for a non-null file, which matches the empty check in
        // restoreState.
        if (outputImageFile != null) {
            outState.putString(
                    "state_outputImageFilePath",
                    outputImageFile.getAbsolutePath());
        }
        // Uri is Parcelable, so it is stored directly; a null value restores as null.
        outState.putParcelable(
                "state_addingAttachmentUri",
                addingAttachmentUri);
        outState.putBoolean("state_ccShown", ccShown);
        outState.putBoolean("state_hasQuotedText",
                hasQuotedText);
        outState.putBoolean("state_quotedTextShown",
                quotedTextShown);
        outState.putBoolean("state_inQuickResponse",
                inQuickResponse);
        outState.putBoolean("state_disableSmartFwd",
                disableSmartFwd);

        outState.putBoolean("state_encryption_enabled", encryptionEnabled);
        outState.putBoolean("state_sign_enabled", signEnabled);
        outState.putString("state_encryption_alias", encryptionAlias);
        outState.putString("state_sign_alias", signAlias);
        outState.putBoolean("state_encryption_without_cert", encryptionWithoutCert);
    }

}
