package com.eldaren.email.platform.contacts;

import com.eldaren.email.log.Logger2;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point to the phone's contacts for the sync jobs: the Google contacts sync target and the
 * Exchange contact state store of an account, and the reporter that user-visible sync problems go
 * to.
 */
public class ContactsProvider {
    private static final String TAG = "ContactsProvider";

    private static ContactsProvider instance = null;

    private final ContactsAdapter contactsAdapter = new ContactsAdapter();
    private final Stores stores = new Stores();
    private Reporter provider = new LogReporter();

    private ContactsProvider() {
    }

    public static synchronized ContactsProvider getInstance() {
        if (instance == null) {
            instance = new ContactsProvider();
        }
        return instance;
    }

    public ContactsAdapter getContactsAdapter() {
        return contactsAdapter;
    }

    public Stores getStores() {
        return stores;
    }

    public Reporter getProvider() {
        return provider;
    }

    public void setProvider(Reporter provider) {
        this.provider = provider;
    }

    public static class ContactsAdapter {
        /**
         * A new target each call; it reads and writes the contacts of the given account.
         */
        public ContactSyncTarget getSyncTarget(String accountName) {
            return new GoogleContactHelper(accountName);
        }
    }

    public static class Stores {
        private final Map<String, SyncStateStore> storesByAccount = new HashMap<String, SyncStateStore>();

        public synchronized SyncStateStore getStore(String accountName) {
            SyncStateStore store = storesByAccount.get(accountName);
            if (store == null) {
                store = new SyncStateStore(accountName);
                storesByAccount.put(accountName, store);
            }
            return store;
        }
    }

    /**
     * Receives problems that the user should hear about.
     */
    public interface Reporter {
        void reportUserWarning(String message);

        void reportUserError(String message);
    }

    /**
     * Writes the reports to the app log.
     */
    private static class LogReporter implements Reporter {
        @Override
        public void reportUserWarning(String message) {
            Logger2.warn(TAG, "User warning: %s", message);
        }

        @Override
        public void reportUserError(String message) {
            Logger2.error(TAG, "User error: %s", message);
        }
    }
}
