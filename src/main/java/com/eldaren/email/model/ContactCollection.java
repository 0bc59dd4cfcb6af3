package com.eldaren.email.model;

import com.eldaren.email.api.model.IId;
import com.eldaren.email.api.model.IIdGenerator;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps three indexes of the same contacts: by id, sorted by id, and by lowercased address.
 * All public methods are synchronized.
 */
public class ContactCollection {
    private final Map<Long, Contact> contactsById = new HashMap<Long, Contact>();
    private final ArrayList<Contact> sortedContacts = new ArrayList<Contact>();
    private final Map<Long, Integer> positionsById = new HashMap<Long, Integer>();
    private final HashMap<String, Contact> contactsByName;

    private final Comparator<Contact> comparator = new Comparator<Contact>() {
        @Override
        public int compare(Contact lhs, Contact rhs) {
            return lhs.getId() < rhs.getId() ? -1 : (lhs.getId() == rhs.getId() ? 0 : 1);
        }
    };

    public ContactCollection() {
        contactsByName = new HashMap<String, Contact>();
    }

    protected static void checkId(IId item) {
        if (item == null) {
            throw new InvalidParameterException("Null parameter");
        }
    }

    public synchronized boolean containsContact(Contact contact) {
        long id = contact.getId();
        return contactsById.get(id) != null;
    }

    public synchronized List<Contact> getContacts() {
        // Returns a copy, so callers cannot change the internal list. An empty collection gives
        // the shared immutable empty list.
        return sortedContacts.isEmpty() ? Collections.<Contact>emptyList() : new ArrayList<Contact>(sortedContacts);
    }

    public synchronized void addContact(Contact item) {
        checkId(item);

        IIdGenerator generator = item.getIdGenerator();
        if (generator != null) {
            // A generator fills in a missing id. Without a generator, a missing id throws.
            if (!item.hasId()) {
                item.setId(generator.nextId());
            }
        } else if (!item.hasId()) {
            throw new InvalidParameterException("item must has a valid id, invalid id:" + item.getId());
        }

        // This must run before contactsById.put. findInsertPosition treats an id already in the
        // map as a duplicate and skips the list insert.
        insertSorted(item);
        contactsById.put(item.getId(), item);
        contactsByName.put(item.getAddress().toLowerCase(), item);

        if (LogUtils.DEBUG) {
            LogUtils.log(LogCategory.ENTITY, item.getClass().getSimpleName() + "put %d", item.getId());
        }
    }

    public synchronized int size() {
        return contactsById.size();
    }

    private int findInsertPosition(Contact item) {
        int index;
        if (containsContact(item)) {
            index = -1;
        } else if (size() > 0 && comparator.compare(item, sortedContacts.get(0)) < 0) {
            index = 0;
        } else if (size() > 0 && comparator.compare(sortedContacts.get(sortedContacts.size() - 1), item) < 0) {
            index = sortedContacts.size();
        } else {
            index = Collections.binarySearch(sortedContacts, item, comparator);
            if (index < 0) {
                // binarySearch returns -(insertion point) - 1 when not found. For example, -3
                // becomes position 2.
                index = -index - 1;
            }
        }
        return index;
    }

    private void insertSorted(Contact item) {
        int position = findInsertPosition(item);
        if (position >= 0) {
            sortedContacts.add(position, item);
            positionsById.put(item.getId(), position);
        }
    }

    public synchronized Contact getContactByName(String address) {
        return contactsByName.get(address.toLowerCase());
    }
}
