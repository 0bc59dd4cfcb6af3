/*
 * Maps email addresses to contact display names through a process-wide cache, filled lazily from
 * ContactUtils.loadEmailContacts, and builds Android intents for adding a contact. The first
 * getDisplayName or resolveDisplayName call loads the cache. refreshCache does nothing until that
 * load has happened; after it, refreshCache reloads the cache and copies each changed name onto
 * the matching Tag, creating and storing a Tag when the lookup throws. resolveDisplayName falls
 * back from the cached name to the tag's own name, then to its key.
 */
package com.eldaren.email.contact;

import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.eldaren.email.mailutil.AccountLookup;
import com.eldaren.email.model.Contact;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.sync.model.Tag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ContactNames {

    /**
     * entries stays null until the first getEntries call, which is how isLoaded tells whether a
     * load has happened.
     */
    private static class ContactCache {
        private Map<String, ContactUtils.ContactEntry> entries;

        /**
         * The map is assigned before reloadEntries runs, so the nested getEntries calls inside
         * reloadEntries return it instead of starting another load.
         */
        synchronized Map<String, ContactUtils.ContactEntry> getEntries() {
            if (entries == null) {
                entries = new ConcurrentHashMap<>();
                reloadEntries();
            }
            return entries;
        }

        /**
         * Updates the same map in place: keys absent from the fresh load are removed first, then
         * each loaded entry with a non-null, non-empty key is put, which keeps null keys out of
         * the ConcurrentHashMap.
         */
        void reloadEntries() {
            Map<String, ContactUtils.ContactEntry> loadList = ContactUtils.loadEmailContacts();
            for (String email : getEntries().keySet()) {
                if (!loadList.containsKey(email)) {
                    getEntries().remove(email);
                }
            }
            for (Map.Entry<String, ContactUtils.ContactEntry> entry : loadList.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey())) {
                    getEntries().put(entry.getKey(), entry.getValue());
                }
            }
        }

        synchronized boolean isLoaded() {
            return entries != null;
        }
    }

    private final static ContactCache cache = new ContactCache();

    private static Map<String, ContactUtils.ContactEntry> getEntries() {
        return cache.getEntries();
    }

    public static Intent createInsertContactIntent(String name, String email) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(email);
        Intent intent;
        intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        return intent;
    }

    public static Intent createInsertOrEditIntent(String email) {
        Preconditions.checkNotNull(email);
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        return intent;
    }

    public static String getDisplayName(String emailAddress) {
        // Returns null for a null or empty address or an address with no cached entry; the lookup
        // performs the first load if none has happened.
        ContactUtils.ContactEntry entry = TextUtils.isEmpty(emailAddress) ? null : getEntries().get(emailAddress);
        return entry == null ? null : entry.displayName;
    }

    public static String resolveDisplayName(Tag tag) {
        if (tag == null) {
            return "";
        }
        final String emailAddress = tag.getKey();
        if (TextUtils.isEmpty(emailAddress)) {
            return "";
        }
        ContactUtils.ContactEntry entry = getEntries().get(emailAddress);
        String localName = entry == null ? null : entry.displayName;

        // Example: with no cached entry for the key and an empty tag display name, the key itself
        // is returned if AccountLookup.hasText accepts it, otherwise an empty string.
        return firstValidEmail(localName, tag.getDisplayName(), tag.getKey());
    }

    public static void refreshCache() {
        if (!cache.isLoaded()) {
            // Only refresh a cache that has already been loaded.
            return;
        }
        cache.reloadEntries();
        for (String key : getEntries().keySet()) {
            ContactUtils.ContactEntry entry = getEntries().get(key);
            String displayName = entry == null ? null : entry.displayName;
            Tag tag;
            try {
                // When the lookup throws, a new Tag is made for the address and added to the
                // MailStore, so the address still gets a tag to update.
                tag = AccountLookup.getAccount(key);
            } catch (EntityException e) {
                tag = ModelFactory.getInstance().createTag(key);
                MailStore.getInstance().addContact(tag);
            }

            // A cached name of null still replaces a non-null tag name, because TextUtils.equals
            // treats null and a string as different. The cast throws ClassCastException if the tag
            // is not a Contact.
            if (!TextUtils.equals(displayName, tag.getDisplayName())) {
                ((Contact) tag).setDisplayName(displayName);
                tag.refresh();
            }
        }
    }

    /**
     * Returns the first argument, in argument order, that AccountLookup.hasText accepts, or an
     * empty string when none does.
     */
    private static String firstValidEmail(String... array) {
        for (String emailAddress : array) {
            if (AccountLookup.hasText(emailAddress)) {
                return emailAddress;
            }
        }
        return "";
    }
}
