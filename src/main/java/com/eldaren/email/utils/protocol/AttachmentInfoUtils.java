/*
 * Works out a lowercase MIME type for an attachment from its file name and any declared type.
 * getExtension takes the extension from the name, or from MIME_TO_EXTENSION when the name has
 * none. resolveMimeType then maps that extension through the eml special case, a Configurations
 * setting keyed by the extension, or an application/<extension> fallback. The File overload runs
 * the same path with an empty declared type.
 */
package com.eldaren.email.utils.protocol;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import android.text.TextUtils;
import com.eldaren.email.platform.environment.Configurations;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttachmentInfoUtils {
    /**
     * Consulted only when the name has no extension; the lookup is an exact, case-sensitive match
     * on the declared type, so "image/JPEG" finds nothing.
     */
    public static final Map<String, String> MIME_TO_EXTENSION = Maps.newHashMap();
    /**
     * Captures the word characters after the last dot at the very end of the name:
     * "archive.tar.gz" gives "gz", while "notes" or "file." give no match.
     */
    public static final Pattern EXTENSION_PATTERN = Pattern.compile("\\.(\\w+)$");
    public static final String[] ACCEPTED_IMAGE_TYPES = new String[] { "image/*" };

    static {
        MIME_TO_EXTENSION.put("application/postscript", "ai");
        MIME_TO_EXTENSION.put("image/bmp", "bmp");
        MIME_TO_EXTENSION.put("application/msword", "doc");
        MIME_TO_EXTENSION.put("message/rfc822", "eml");
        MIME_TO_EXTENSION.put("image/gif", "gif");
        MIME_TO_EXTENSION.put("application/x-gzip", "gz");
        MIME_TO_EXTENSION.put("text/html", "html");
        MIME_TO_EXTENSION.put("image/jpeg", "jpeg");
        MIME_TO_EXTENSION.put("audio/mpeg", "mp3");
        MIME_TO_EXTENSION.put("video/mp4", "mp4");
        MIME_TO_EXTENSION.put("application/pdf", "pdf");
        MIME_TO_EXTENSION.put("image/png", "png");
        MIME_TO_EXTENSION.put("application/vnd.ms-powerpoint", "ppt");
        MIME_TO_EXTENSION.put("image/photoshop", "psd");
        MIME_TO_EXTENSION.put("application/rar", "rar");
        MIME_TO_EXTENSION.put("application/rtf", "rtf");
        MIME_TO_EXTENSION.put("application/tar", "tar");
        MIME_TO_EXTENSION.put("image/tga", "tga");
        MIME_TO_EXTENSION.put("image/tif", "tif");
        MIME_TO_EXTENSION.put("text/plain", "txt");
        MIME_TO_EXTENSION.put("audio/x-wav", "wav");
        MIME_TO_EXTENSION.put("application/vnd.ms-excel", "xls");
        MIME_TO_EXTENSION.put("application/zip", "zip");
    }

    /**
     * Resolves the MIME type from the file name's extension, falling back to the given type.
     */
    public static @NotNull String resolveMimeType(@NotNull String fileName,
            @Nullable String mimeType) {
        Preconditions.checkNotNull(fileName);

        final String extension = getExtension(fileName, mimeType);
        // An extension beats the declared type: a configured mapping replaces it, and otherwise a
        // generic or missing type becomes application/<extension>, e.g. "Report.PDF" with
        // "application/octet-stream" and no setting gives "application/pdf".
        if (!TextUtils.isEmpty(extension)) {
            if ("eml".equalsIgnoreCase(extension)) {
                mimeType = "application/eml";
            } else {
                final Configurations config = Configurations.getInstance();
                final String settingMimeType = config.getSetting(extension);
                if (TextUtils.isEmpty(settingMimeType)) {
                    // A specific declared type is kept when no setting exists, so "a.jpg" with
                    // "image/jpeg" stays "image/jpeg".
                    if ("application/octet-stream".equalsIgnoreCase(mimeType)
                            || TextUtils.isEmpty(mimeType)) {
                        mimeType = "application/" + extension;
                    }
                } else {
                    mimeType = settingMimeType;
                }
            }
        } else if (TextUtils.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        } else {
            mimeType = "";
        }

        // Every branch leaves mimeType non-null, and Locale.US keeps the lowercasing independent
        // of the device locale.
        return mimeType.toLowerCase(Locale.US);
    }

    public static @NotNull String resolveMimeType(@NotNull File file) {
        // With an empty declared type, a name without an extension always resolves to
        // application/octet-stream.
        return resolveMimeType(file.getName(), "");
    }

    @NotNull
    public static String getExtension(@NotNull String name, @Nullable String mimeType) {
        final Matcher matcher = EXTENSION_PATTERN.matcher(name);
        String extension = "";
        if (matcher.find()) {
            extension = matcher.group(1).toLowerCase();
        } else if (MIME_TO_EXTENSION.containsKey(mimeType)) {
            extension = MIME_TO_EXTENSION.get(mimeType);
        }

        return extension;
    }
}
