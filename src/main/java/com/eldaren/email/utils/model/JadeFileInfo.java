/*
 * Wraps a local file for sending. open takes a file: URI as it is or copies any other URI's stream
 * into the cache directory's open folder, checks that the result is a readable file within the
 * size limit, and builds the instance through fromFile, which guesses the MIME type from the name.
 * A type reported by the content resolver replaces that guess through a second instance with the
 * same file and name. getHash computes the hash on first use and keeps it in the instance, so open
 * with computeHash fills it before returning; getSize and openStream read the file as it is at
 * each call.
 */
package com.eldaren.email.utils.model;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.eldaren.email.utils.android.UIEnvironmentUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A local file sent in a request: its name, MIME type, size, content and content hash.
 */
public class JadeFileInfo {
    private final File file;
    private final String displayName;
    private final String mimeType;
    /**
     * Null until getHash succeeds; a failed read leaves it null, so the next call tries again.
     */
    private String hash;

    private JadeFileInfo(File file, String displayName, String mimeType) {
        this.file = file;
        this.displayName = displayName;
        this.mimeType = mimeType;
    }

    /**
     * The MIME type is guessed from the file name, application/octet-stream when unknown.
     */
    public static JadeFileInfo fromFile(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return new JadeFileInfo(file, file.getName(), type != null ? type : "application/octet-stream");
    }

    /**
     * Opens the file that a file: or content: URI names (the latter is copied into the cache
     * first). A file over 50 MB, the most the preview service takes, is refused; with computeHash
     * the content hash is computed at once.
     */
    public static JadeFileInfo open(Uri uri, boolean computeHash) throws IOException, NoSuchAlgorithmException {
        File file;
        String type = null;
        if ("file".equals(uri.getScheme())) {
            file = new File(uri.getPath());
        } else {
            // Every scheme other than file goes through the content resolver; a null stream means
            // the provider had nothing to open.
            InputStream in = UIEnvironmentUtils.getContext().getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            String name = queryDisplayName(uri);
            if (name == null) {
                name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "file";
            }
            // Only the last path element is kept, so a name such as a/../b.pdf becomes b.pdf and
            // the copy lands directly in the open folder.
            name = new File(name).getName();
            if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
                name = "file";
            }
            type = UIEnvironmentUtils.getContext().getContentResolver().getType(uri);
            // Copies are named only by display name, so two URIs with the same name share one
            // cache file and the later copy replaces the earlier one.
            file = new File(new File(UIEnvironmentUtils.getContext().getCacheDir(), "open"), name);
            try {
                FileUtils.copyInputStreamToFile(in, file);
            } finally {
                in.close();
            }
        }
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException(file.getPath());
        }
        // Example: 50 × 1024 × 1024 = 52,428,800 bytes passes, while 52,428,801 bytes throws
        // FileTooLargeException.
        if (file.length() > MAX_SIZE) {
            throw new FileTooLargeException(file.getName() + ": " + file.length());
        }
        JadeFileInfo info = fromFile(file);
        if (type != null) {
            // fromFile's guess is kept only for file: URIs or when the resolver reports no type.
            info = new JadeFileInfo(file, info.getDisplayName(), type);
        }
        // getHash returns null on a read error instead of throwing, so that case becomes an
        // IOException here; the hash then stays cached on the returned instance.
        if (computeHash && info.getHash() == null) {
            throw new IOException("cannot read " + file.getPath());
        }
        return info;
    }

    private static final long MAX_SIZE = 50L * 1024 * 1024;

    private static String queryDisplayName(Uri uri) {
        Cursor cursor;
        try {
            cursor = UIEnvironmentUtils.getContext().getContentResolver()
                    .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        } catch (RuntimeException e) {
            // A provider that serves the stream but not queries keeps the old name from the URI.
            return null;
        }
        if (cursor == null) {
            return null;
        }
        try {
            // A cursor with no row or a null name both give null, which makes open fall back to
            // the URI's last path segment.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static class FileTooLargeException extends IOException {
        public FileTooLargeException(String message) {
            super(message);
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return file.length();
    }

    public InputStream openStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    /**
     * The MD5 of the content in lower-case hex, computed once; null when the file cannot be read.
     */
    public synchronized String getHash() {
        // Because the method is synchronized, a second caller waits for the first computation and
        // then reuses its result.
        if (hash == null) {
            InputStream in = null;
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, n);
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest()) {
                    // b & 0xff maps the signed byte to 0 to 255, so byte -1 prints as ff; the 16
                    // digest bytes give 32 characters.
                    hex.append(String.format("%02x", b & 0xff));
                }
                hash = hex.toString();
            } catch (IOException e) {
                // The finally block still closes the stream before null is returned, and hash
                // stays unset.
                return null;
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide MD5, so this points to a broken runtime, not
                // bad input.
                throw new IllegalStateException(e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return hash;
    }
}
