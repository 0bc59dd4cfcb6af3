package com.eldaren.email.model;

import android.net.Uri;
import android.provider.ContactsContract;

import com.eldaren.email.accountsetup.AppRuntime;

/**
 * Removes the contacts that an account synced into the phone's contacts provider, once the
 * account stops syncing contacts. The sync jobs file them under the app's account type and the
 * account's address.
 */
class ProviderAccounts {
    private static final String ACCOUNT_TYPE = "cn.eldaren.himail";

    /**
     * Google contacts come with their groups, which go too.
     */
    static void removeGoogleContacts(String accountName) {
        removeContacts(accountName);
        delete(ContactsContract.Groups.CONTENT_URI, accountName);
    }

    static void removeContacts(String accountName) {
        delete(ContactsContract.RawContacts.CONTENT_URI, accountName);
    }

    private static void delete(Uri uri, String accountName) {
        Uri syncAdapterUri = uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        AppRuntime.getContext().getContentResolver().delete(syncAdapterUri,
                ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?",
                new String[]{accountName, ACCOUNT_TYPE});
    }
}
