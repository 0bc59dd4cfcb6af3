package com.eldaren.email.platform.calendar;

import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Builds calendar provider URIs that act as the sync adapter of an account, so that writes are
 * not marked dirty again and deleted rows are removed outright.
 */
public class CalendarUris {
    /**
     * The account type that the app's calendars are created under.
     */
    public static final String ACCOUNT_TYPE = "cn.eldaren.himail";

    private CalendarUris() {
    }

    public static Uri asSyncAdapter(Uri uri, String accountName) {
        return asSyncAdapterOfType(uri, accountName, ACCOUNT_TYPE);
    }

    public static Uri asSyncAdapter(Uri uri, String accountName, String accountType) {
        return asSyncAdapterOfType(uri, accountName, accountType);
    }

    public static Uri asSyncAdapterOfType(Uri uri, String accountName, String accountType) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
                .build();
    }
}
