/*
 * Static helpers used across the app: text-field validation, JSON and URI building, bitmap
 * compression to PNG bytes, and exporting messages as a zip. The cursor getters adapt typed Cursor
 * reads to AttachmentUtils.CursorGetter. The helpers are independent, and the class holds no state
 * beyond its constant fields.
 */
package com.eldaren.email.utils.common;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.platform.environment.DirectoryUtils;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.utils.email.ZipUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
    /**
     * Reads a column as a long, boxed to fit the generic getter interface; the integer and blob
     * getters below follow the same pattern.
     */
    private static final AttachmentUtils.CursorGetter<Long> LONG_GETTER =
            new AttachmentUtils.CursorGetter<Long>() {
                @Override
                public Long read(Cursor cursor, int col) {
                    return cursor.getLong(col);
                }
            };

    private static final AttachmentUtils.CursorGetter<Integer> INTEGER_GETTER =
            new AttachmentUtils.CursorGetter<Integer>() {
                @Override
                public Integer read(Cursor cursor, int col) {
                    return cursor.getInt(col);
                }
            };

    private static final AttachmentUtils.CursorGetter<byte[]> BLOB_GETTER =
            new AttachmentUtils.CursorGetter<byte[]>() {
                @Override
                public byte[] read(Cursor cursor, int col) {
                    return cursor.getBlob(col);
                }
            };

    public static boolean hasText(TextView textView) {
        return !TextUtils.isEmpty(textView.getText());
    }

    /**
     * Accepts only decimal text that parses to 1 through 65535. Empty text, non-numbers such as
     * "80a" and values too large for an int all return false, as do "0" and "65536".
     */
    public static boolean isValidPort(TextView textView) {
        CharSequence text = textView.getText();
        boolean valid = false;
        if (!TextUtils.isEmpty(text)) {
            Integer port = null;
            try {
                port = Integer.parseInt(text.toString());
            } catch (NumberFormatException e) {
                return valid;
            }
            if (port > 0 && port < 65536) {
                valid = true;
            }
        }
        return valid;
    }

    public static boolean isValidUrlView(TextView textView) {
        String value = textView.getText().toString();
        return isValidUrl(value);
    }

    public static boolean isValidUrl(String value) {
        value = value.trim();
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            URI uri = new URI("http", null, value, -1, null, null, null);
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Returns the default whenever getString throws, such as for a missing key.
     */
    public static String optString(JSONObject object, String name, String defaultValue) {
        try {
            return object.getString(name);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * PNG is lossless, so the quality argument has no effect. When recycle is true the bitmap can
     * no longer be used, and the caller must not draw it again.
     */
    public static byte[] compressBitmap(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        byte[] bytes = out.toByteArray();
        try {
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bytes;
    }

    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    public static final Long[] EMPTY_LONG_ARRAY = new Long[0];

    /**
     * Writes each message into a temporary cache folder named after the current time, as 0.eml,
     * 1.eml and so on. It then zips the folder into a timestamp-named file in the external
     * directory, deletes the folder and returns ZipUtility's result. It returns null when the
     * folder cannot be created.
     */
    public static File zipMessages(Context context, List<? extends MessageItem> messages) {
        File tmpDir = new File(context.getCacheDir(), "" + System.currentTimeMillis());
        if (tmpDir.isDirectory() || tmpDir.mkdir()) {
            int i = 0;
            for (MessageItem msg : messages) {
                msg.saveAttachment(tmpDir, i + ".eml", false);
                i++;
            }
            File outZip = new File(DirectoryUtils.getInstance().getExternalDir(),
                    System.currentTimeMillis() + ".zip");
            File ret = ZipUtility.zip(tmpDir, outZip);
            FileUtils.deleteQuietly(tmpDir);
            return ret;
        }
        return null;
    }

    static final class ScrollRunnable implements Runnable {
        Activity activity;
        ListView listView;
        int position;

        @Override
        public void run() {
            // Skips the scroll once the activity is finishing, because the runnable may run after
            // the screen has started closing.
            if (!activity.isFinishing()) {
                listView.smoothScrollToPosition(position);
            }
        }
    }

    /**
     * Matches a trailing GMT offset such as "GMT+0530" and captures the sign and four digits.
     */
    private static final Pattern GMT_OFFSET_PATTERN = Pattern.compile("GMT([-+]\\d{4})$");

    /**
     * Appends each map entry as a query parameter, which Uri.Builder encodes. A null map returns
     * the parsed base unchanged.
     */
    public static Uri buildUri(String base, Map<String, String> params) {
        final Uri.Builder authenticationUriBuilder = Uri.parse(base).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                authenticationUriBuilder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        return authenticationUriBuilder.build();
    }
}
