/*
 * Holds lists of entries, deleted entries and link entries, together with an updated-at timestamp,
 * a version and a validity flag. A lazily created shared instance serves as a default that starts
 * invalid with version 0, while directly constructed states start valid. getUpdatedTimeMillis
 * turns the stored timestamp text into epoch milliseconds.
 */
package com.eldaren.email.contact.gdata;

import com.eldaren.email.codec.TextUtils2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SyncState {

    private static SyncState instance = null;
    private int version;
    private String updatedAt;

    // Lazily creates a shared default state that is marked invalid.
    public static SyncState getInstance() {
        // Later calls return this same object, including any changes made to it.
        if (instance != null) {
            return instance;
        }
        SyncState state = new SyncState();
        state.setValid(false);
        state.setVersion(0);
        instance = state;
        return instance;
    }

    private List<ContactEntry2> entries;
    private List<ContactEntry2> deletedEntries;
    
    private List<ContactEntry2> links;

    private boolean valid;

    /**
     * Starts valid with empty lists; only getInstance marks its object invalid.
     */
    public SyncState() {
        entries = new ArrayList<ContactEntry2>();
        deletedEntries = new ArrayList<ContactEntry2>();
        links = new ArrayList<ContactEntry2>();
        valid = true;
    }

    public void setUpdatedAt(String aUpdatedAt) {
        updatedAt = aUpdatedAt;
    }
    
    public long getUpdatedTimeMillis() {
        // Returns -1 when TextUtils2 reports the text empty or it does not parse. The pattern
        // needs seconds with three-digit milliseconds and a literal Z, read as GMT, so text
        // without the fraction part fails and yields -1.
        long result = -1;
        if (!TextUtils2.isEmpty(updatedAt)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            try {
                Date date = sdf.parse(updatedAt);
                result = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public List<ContactEntry2> getEntries() {
        return entries;
    }

    public void addEntry(ContactEntry2 entry) {
        entries.add(entry);
    }

    public List<ContactEntry2> getDeletedEntries() {
        return deletedEntries;
    }

    public void addDeletedEntry(ContactEntry2 deletedEntry) {
        deletedEntries.add(deletedEntry);
    }

    public List<ContactEntry2> getLinks() {
        return links;
    }

    public void addLink(ContactEntry2 aLink) {
        links.add(aLink);
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
