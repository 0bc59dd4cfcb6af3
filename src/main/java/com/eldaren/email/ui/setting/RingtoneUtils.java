/*
 * Static helpers that read the notification ringtone choice from AppSettings and list notification
 * sounds from MediaStore. getCurrentSetting turns a stored type and uri into a RingtoneSetting. It
 * checks that a custom uri still opens and, if not, stores a replacement through
 * resolveMissingRingtone. queryRingtones builds the internal and external lists that the ringtone
 * screen shows and that the title and path lookups search. RingtoneItem carries one row and orders
 * rows by a cached key built from its title.
 */
package com.eldaren.email.ui.setting;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.android.PlatformConstants;
import com.eldaren.email.d.sort.PinyinConverter;
import com.eldaren.email.accountsetup.AppRuntime;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RingtoneUtils {
    // Ringtone type: 0 = none, 1 = same as the normal ringtone, 2 = system default, other = custom
    public static RingtoneSetting getCurrentSetting(boolean vipSetting) {
        int type = AppSettings.getInstance().getNotificationRingtoneType(vipSetting);
        String uri;
        switch (type) {
            default:
                uri = AppSettings.getInstance().getNotificationRingtoneUri(vipSetting);
                // Custom types land here: an empty stored uri, or one whose stream cannot be
                // opened, is replaced and the replacement saved; for example a uri for a deleted
                // file fails isRingtoneAvailable and is swapped for the configured or system
                // default sound.
                if (TextUtils.isEmpty(uri) || !TextUtils.isEmpty(uri) && !isRingtoneAvailable(uri)) {
                    uri = resolveMissingRingtone(vipSetting, uri);
                }
                break;

            case 2:
                uri = getDefaultRingtoneUri().toString();
                break;

            case 0:
                uri = null;
                break;

            case 1:
                // For VIP, type 1 takes the normal setting's uri; for the normal setting it gives
                // null, the same as type 0.
                if (vipSetting) {
                    uri = getCurrentSetting(false).getUri();
                } else {
                    uri = null;
                }
                break;
        }

        // The type is read again instead of reusing type, so a type rewritten by
        // resolveMissingRingtone (3 or 2) is returned alongside the new uri.
        return new RingtoneSetting(uri, AppSettings.getInstance().getNotificationRingtoneType(vipSetting));
    }

    /**
     * Prefers the internal sound whose title matches
     * PlatformConstants.customizedNotificationRingtone, saved as type 3 with its uri; otherwise
     * saves type 2 with no uri and returns the system default uri string. Only a non-empty missing
     * uri is logged.
     */
    private static String resolveMissingRingtone(boolean vipSetting, String uri) {
        if (!TextUtils.isEmpty(uri)) {
            Logger2.e(Logger2.Category.NOTIFICATION, "ringtone not found: " + uri);
        }

        Uri defaultUri = findConfiguredRingtoneUri();
        String ringtoneUri;
        if (defaultUri != null) {
            ringtoneUri = defaultUri.toString();
            AppSettings.getInstance().setNotificationRingtone(vipSetting,
                    3, ringtoneUri);
        } else {
            ringtoneUri = getDefaultRingtoneUri().toString();
            AppSettings.getInstance().setNotificationRingtone(vipSetting,
                    2, null);
        }

        return ringtoneUri;
    }

    /**
     * A uri counts as available only when the content resolver returns a non-null stream for it;
     * empty input and any thrown error give false, and the stream is closed in every case.
     */
    public static boolean isRingtoneAvailable(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            InputStream is = null;
            try {
                is = AppRuntime.getContext().getContentResolver()
                        .openInputStream(Uri.parse(uri));
                return is != null ? true : false;
            } catch (Throwable t) {
                // ignore
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        return false;
    }

    static List<RingtoneItem> getInternalRingtones(Context context) {
        Uri uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        return queryRingtones(context, uri);
    }

    static List<RingtoneItem> getExternalRingtones(Context context) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        return queryRingtones(context, uri);
    }

    /**
     * Returns notification sounds (IS_NOTIFICATION=1) from one MediaStore audio collection and
     * never returns null. _ID and DATA are required; titles fall back from TITLE to DISPLAY_NAME
     * to the file's base name. Each uri is the collection uri with the row id appended. Any
     * exception is logged and the rows read so far are returned, so a missing required column
     * yields an empty list.
     */
    private static List<RingtoneItem> queryRingtones(Context context, final Uri uri) {
        List<RingtoneItem> ringtones = new ArrayList<>();
        Cursor c = null;
        try {
            String[] cursorColumns = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DISPLAY_NAME
            };
            c = context.getContentResolver().query(
                    uri,
                    cursorColumns,
                    MediaStore.Audio.Media.IS_NOTIFICATION + "=1",
                    null,
                    null);

            if (c != null && c.getCount() > 0) {
                int colIdIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int colDataIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                int colTitleIndex = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int colDisplayName = c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                while (c.moveToNext()) {
                    RingtoneItem item = new RingtoneItem();
                    item.path = c.getString(colDataIndex);
                    if (colTitleIndex >= 0) {
                        item.title = c.getString(colTitleIndex);
                    } else if (colDisplayName >= 0) {
                        item.title = c.getString(colDisplayName);
                    } else {
                        item.title = org.apache.commons.io.FilenameUtils.getBaseName(item.path);
                    }
                    item.uri = ContentUris.withAppendedId(uri, c.getLong(colIdIndex));
                    ringtones.add(item);
                }
            }
        } catch (Exception e) {
            Logger2.logException(Logger2.Category.NOTIFICATION, e, "get ringtone list error!");
        } finally {
            IOUtils.closeQuietly(c);
        }
        return ringtones;
    }

    /**
     * Searches internal sounds only, matching the configured title case-insensitively and
     * requiring the uri to open; returns null when the title is empty or nothing matches.
     */
    private static Uri findConfiguredRingtoneUri() {
        String defaultTitle = PlatformConstants.customizedNotificationRingtone;
        if (!TextUtils.isEmpty(defaultTitle)) {
            List<RingtoneItem> ringtones = getInternalRingtones(AppRuntime.getContext());
            for (RingtoneItem item : ringtones) {
                if (defaultTitle.equalsIgnoreCase(item.title) &&
                        item.uri != null && isRingtoneAvailable(item.uri.toString())) {
                    return item.uri;
                }
            }
        }
        return null;
    }

    public static Uri getDefaultRingtoneUri() {
        return Settings.System.DEFAULT_NOTIFICATION_URI;
    }

    /**
     * Reads the first row at the given uri, preferring TITLE, then DISPLAY_NAME, then the base
     * name of DATA; returns null for an empty uri, no row or any error.
     */
    static String getRingtoneDisplayName(Context context, String uri) {
        Cursor cursor = null;
        try {
            if (!TextUtils.isEmpty(uri)) {
                String[] cursorColumns = {
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DISPLAY_NAME
                };
                cursor = context.getContentResolver().query(
                        Uri.parse(uri),
                        cursorColumns,
                        null,
                        null,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    int colTitleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    if (colTitleIndex >= 0) {
                        return cursor.getString(colTitleIndex);
                    }
                    int colDisplayName = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                    if (colDisplayName >= 0) {
                        return cursor.getString(colDisplayName);
                    }
                    int colDataIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                    String path = cursor.getString(colDataIndex);
                    return org.apache.commons.io.FilenameUtils.getBaseName(path);
                }
            }

        } catch (Exception e) {
            Logger2.logException(Logger2.Category.NOTIFICATION, e, "get ringtone displayName error!");
        } finally {
            IOUtils.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * Matches name case-insensitively against each sound's file path from DATA, internal sounds
     * first, then external; returns null if neither list has it.
     */
    public static Uri findRingtoneUriByName(Context context, String name) {
        List<RingtoneItem> listRintoneItem = getInternalRingtones(context);
        for (RingtoneItem item : listRintoneItem) {
            if (name.equalsIgnoreCase(item.path)) {
                return item.uri;
            }
        }
        listRintoneItem = getExternalRingtones(context);
        for (RingtoneItem item : listRintoneItem) {
            if (name.equalsIgnoreCase(item.path)) {
                return item.uri;
            }
        }
        return null;
    }

    /**
     * Result of getCurrentSetting with no setters; the private constructor means only
     * RingtoneUtils creates it.
     */
    public static class RingtoneSetting {
        private String uri;
        private int type;

        private RingtoneSetting(String uri, int type) {
            this.uri = uri;
            this.type = type;
        }

        public String getUri() {
            return uri;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * One list row; ordering compares sort keys with String.compareTo, so rows with an empty title
     * get the key "" and sort first.
     */
    static class RingtoneItem implements Comparable {
        String title;
        String path;
        Uri uri;
        private String sortKey;

        @Override
        public int compareTo(Object object) {
            return compareSortKey((RingtoneItem)object);
        }

        public int compareSortKey(RingtoneItem comparedItem) {
            return sortKey().compareTo(comparedItem.sortKey());
        }

        /**
         * The key is computed once, as PinyinConverter.toPinyin of the upper-cased title, and
         * cached in sortKey for later comparisons while sorting.
         */
        private String sortKey() {
            if (sortKey == null) {
                if (TextUtils.isEmpty(title)) {
                    sortKey = "";
                } else {
                    sortKey = PinyinConverter.toPinyin(title.toUpperCase());
                }
            }
            return sortKey;
        }
    }

}
