/*
 * Turns a file name and a declared MIME type into one lowercase MIME type. resolveMimeType first
 * asks getExtension for an extension, which comes from the name or, if the name has none, from the
 * static table keyed by MIME type. A found extension is then mapped through the platform service,
 * and the declared type is used only when that lookup is empty. The table is filled once in the
 * static initializer and is only read afterwards.
 */
package com.eldaren.email.mime2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.platform.service.PlatformServices;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class MimeTypes {
    /**
     * One wildcard pattern that matches every image subtype.
     */
    public static final String[] IMAGE_MIME_TYPES = {"image/*"};
    /**
     * Reverse table from MIME type to extension, used only when the name has no extension; keys
     * are matched exactly, so "IMAGE/PNG" finds nothing.
     */
    private static final Map<String, String> EXTENSION_BY_MIME_TYPE = Maps.newHashMap();

    static {
        EXTENSION_BY_MIME_TYPE.put("application/postscript", "ai");
        EXTENSION_BY_MIME_TYPE.put("image/bmp", "bmp");
        EXTENSION_BY_MIME_TYPE.put("application/msword", "doc");
        EXTENSION_BY_MIME_TYPE.put("message/rfc822", "eml");
        EXTENSION_BY_MIME_TYPE.put("image/gif", "gif");
        EXTENSION_BY_MIME_TYPE.put("application/x-gzip", "gz");
        EXTENSION_BY_MIME_TYPE.put("text/html", "html");
        EXTENSION_BY_MIME_TYPE.put("image/jpeg", "jpeg");
        EXTENSION_BY_MIME_TYPE.put("audio/mpeg", "mp3");
        EXTENSION_BY_MIME_TYPE.put("video/mp4", "mp4");
        EXTENSION_BY_MIME_TYPE.put("application/pdf", "pdf");
        EXTENSION_BY_MIME_TYPE.put("image/png", "png");
        EXTENSION_BY_MIME_TYPE.put("application/vnd.ms-powerpoint", "ppt");
        EXTENSION_BY_MIME_TYPE.put("image/photoshop", "psd");
        EXTENSION_BY_MIME_TYPE.put("application/rar", "rar");
        EXTENSION_BY_MIME_TYPE.put("application/rtf", "rtf");
        EXTENSION_BY_MIME_TYPE.put("application/tar", "tar");
        EXTENSION_BY_MIME_TYPE.put("image/tga", "tga");
        EXTENSION_BY_MIME_TYPE.put("image/tif", "tif");
        EXTENSION_BY_MIME_TYPE.put("text/plain", "txt");
        EXTENSION_BY_MIME_TYPE.put("audio/x-wav", "wav");
        EXTENSION_BY_MIME_TYPE.put("application/vnd.ms-excel", "xls");
        EXTENSION_BY_MIME_TYPE.put("application/zip", "zip");
    }

    /**
     * Examples: "report.PDF" with "application/octet-stream" gives the platform's type for "pdf",
     * or "application/pdf" if the platform has none. "photo" with "image/png" gets "png" from the
     * table, and "data.xyz" with "text/plain" and no platform match keeps "text/plain".
     */
    public static String resolveMimeType(String name, String mimeType) {
        Preconditions.checkNotNull(name);
        String extension = getExtension(name, mimeType);
        if(!TextUtils2.isEmpty(extension)) {
            // eml is special-cased before the platform lookup, so it always resolves to
            // "application/eml".
            if ("eml".equalsIgnoreCase(extension)) {
                mimeType = "application/eml";
            } else{
                String guessMimeType = PlatformServices.getInstance().getMimeTypeForExtension(extension);
                if (TextUtils2.isEmpty(guessMimeType)) {
                    // A declared type is replaced only when it carries nothing useful, being empty
                    // or the generic octet-stream.
                    if ("application/octet-stream".equalsIgnoreCase(mimeType) || TextUtils2.isEmpty(mimeType)) {
                        mimeType = "application/"+extension;
                    }
                } else{
                    mimeType = guessMimeType;
                }
            }
        } else if (TextUtils2.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }
        // Locale.US keeps lowercasing independent of the device locale, for example the Turkish
        // dotless i.
        return mimeType.toLowerCase(Locale.US);
    }

    /**
     * The empty declared type means only the name decides, so a name without an extension resolves
     * to "application/octet-stream".
     */
    public static String resolveMimeType(File file) {
        return resolveMimeType(file.getName(), "");
    }

    /**
     * Returns the lowercased text after the name's last dot, for example "gz" for
     * "archive.tar.gz". Otherwise it returns the table's extension, or an empty string.
     */
    public static String getExtension(String name, String mimeType) {
        String ext = FilenameUtils.getExtension(name);
        if(!TextUtils2.isEmpty(ext)) {
            ext = ext.toLowerCase(Locale.US);
        } else{
            // No extension in the name: fall back to the one mapped from the MIME type
            ext = EXTENSION_BY_MIME_TYPE.get(mimeType);
            // Unknown types map to an empty string rather than null, so callers only have to test
            // for emptiness.
            if (ext == null) {
                ext = "";
            }
        }
        return ext;
    }
}
