/*
 * Holds contacts in memory, indexed by id and by lowercased address, and keeps them in a list
 * sorted by ascending id. putContact makes sure a contact has an id, inserts it at its sorted
 * position, then records it in the maps. Public methods synchronize on the store, so the private
 * helpers run under that lock.
 */
package com.eldaren.email.model;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.Entity2;
import com.eldaren.email.sync.model.Identifier;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactStore {

    private final Map<Long, Contact> byId = new HashMap<Long, Contact>();
    private final ArrayList<Contact> sortedList = new ArrayList<Contact>();
    /**
     * Records each contact's list position at the time it was inserted.
     */
    private final Map<Long, Integer> indexById = new HashMap<Long, Integer>();
    private final HashMap<String, Contact> byEmail = new HashMap<String, Contact>();

    /**
     * Orders only by getId2, ascending, so contacts with equal ids compare as equal.
     */
    private final Comparator<Contact> ordering = new Comparator<Contact>() {
        @Override
        public int compare(Contact lhs, Contact rhs) {
            return compareById(lhs, rhs);
        }

        public int compareById(Contact lhs, Contact rhs) {
            long l = lhs.getId2();
            long r = rhs.getId2();
            return l < r ? -1 : (l == r ? 0 : 1);
        }
    };

    protected static void checkNotNull(Entity2 entry) {
        if (entry == null) {
            throw new InvalidParameterException("Null parameter");
        }
    }

    public synchronized boolean containsContact(Contact item) {
        long id = item.getId2();
        return byId.get(id) != null;
    }

    public synchronized List<Contact> getAll() {
        // Callers get a copy, or the shared immutable empty list, so changing it never touches the
        // store.
        return sortedList.isEmpty() ? Collections.<Contact>emptyList() : new ArrayList<Contact>(sortedList);
    }

    public synchronized void putContact(Contact contact) {
        checkNotNull(contact);
        Identifier id = contact.getIdentifier();
        // An Identifier supplies the id for a contact that has none; a contact with neither is
        // rejected.
        if (id != null) {
            if (!contact.hasId()) {
                contact.setId2(id.value());
            }
        } else {
            if (!contact.hasId()) {
                throw new InvalidParameterException("item must has a valid id, invalid id:" + contact.getId2());
            }
        }

        // Must run before byId.put, because findInsertIndex checks byId to skip an id already
        // present. For such a duplicate the list keeps the old object while both maps point at the
        // new one.
        insertSorted(contact);
        byId.put(contact.getId2(), contact);
        // The lowercased key makes getByEmail ignore case; contacts sharing an address replace
        // each other here.
        byEmail.put(contact.getKey().toLowerCase(), contact);

        if (Logger2.DEBUG) {
            Logger2.debug(Logger2.LogCategory.ENTITY, contact.getClass().getSimpleName() + "put %d",
                    contact.getId2());
        }
    }

    public synchronized int size() {
        return byId.size();
    }

    // return the index to insert at, -1 if contact is already present
    private int findInsertIndex(Contact contact) {
        // Runs under the store's lock from putContact; containsContact and size take the same lock
        // again, which Java allows.
        if (containsContact(contact)) {
            return -1;
        }

        // The first and last checks skip the search when the id belongs at either end, as it does
        // for ids that keep increasing.
        if (size() > 0) {
            Contact first = sortedList.get(0);
            if (ordering.compare(contact, first) < 0) {
                return 0;
            }

            Contact last = sortedList.get(sortedList.size() - 1);
            if (ordering.compare(last, contact) < 0) {
                return sortedList.size();
            }
        }

        int index = Collections.binarySearch(sortedList, contact, ordering);
        // A miss returns -(insertion point) - 1; for example, ids 2, 5 and 9 with a new id 7 give
        // -3, so the index is 2.
        return (index < 0 ? -index - 1 : index);
    }

    private void insertSorted(Contact contact) {
        int index = findInsertIndex(contact);
        if (index >= 0) {
            sortedList.add(index, contact);
            indexById.put(contact.getId2(), index);
        }
    }

    public synchronized Contact getByEmail(String email) {
        // A null address throws here.
        return byEmail.get(email.toLowerCase());
    }
}
