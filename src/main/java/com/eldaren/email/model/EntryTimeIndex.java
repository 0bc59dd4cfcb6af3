/*
 * Keeps messages in a list that these lookups treat as ordered by timestamp from newest to oldest,
 * and answers time queries under the inherited read lock. getEntriesAfter walks from the front
 * until it reaches an entry that is not newer. getEntriesAt binary-searches for an exact timestamp
 * and gathers every neighbour with the same value.
 */
package com.eldaren.email.model;

import com.eldaren.email.mailutil.MailHelper;
import com.eldaren.email.sync.model.MessageItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
in short, this like a sorted list
 */
public class EntryTimeIndex extends SortedMessageList {
    /**
     * The base list, kept in comparator order by ItemCache.
     */
    @SuppressWarnings("unchecked")
    private final List<MailMessage> entries = itemList;

    EntryTimeIndex() {
        super(MailHelper.ASCENDING, null);
    }

    // get list of messages whose entry times are strictly after afterTime, in index order (newest first)
    List<MessageItem> getEntriesAfter(long afterTime) {
        try {
            lock.readLock().lock();
            if (entries.isEmpty()) {
                return Collections.emptyList();
            }

            // The first entry holds the largest timestamp, so nothing can be newer once afterTime
            // reaches it.
            if (afterTime >= entries.get(0).getTimestamp()) {
                return Collections.emptyList();
            }

            List<MessageItem> result = new ArrayList<MessageItem>();
            for (MailMessage message : entries) {
                // Stops at the first entry that is not newer than afterTime, which relies on
                // timestamps never increasing along the list.
                if (message.getTimestamp() > afterTime) {
                    result.add(message);
                } else {
                    return result;
                }
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    // get list of messages whose entry time equal entryTime
    List<MessageItem> getEntriesAt(long entryTime) {
        List<MessageItem> result = new ArrayList<MessageItem>();
        try {
            lock.readLock().lock();
            // An empty list gives to = -1, so collectEntries returns at once.
            collectEntries(result, entryTime, 0, entries.size() - 1);
        } finally {
            lock.readLock().unlock();
        }
        return result;
    }

    private void collectEntries(List<MessageItem> result, long entryTime, int from, int to) {
        if (from > to) {
            return;
        }

        int mid = (from + to) >>> 1;
        long midVal = entries.get(mid).getTimestamp();
        long val = midVal - entryTime;
        // A negative value means the middle entry is older than the target, so matches lie at
        // lower indexes in newest-first order.
        if (val < 0) {
            collectEntries(result, entryTime, from, mid - 1);
        } else if (val > 0) {
            collectEntries(result, entryTime, mid + 1, to);
        } else {
            // Results come in search order, not list order: timestamps 9, 7, 7, 7, 3 searched for
            // 7 give indexes 2, 1, 3.
            result.add(entries.get(mid));
            // Entry from is at least as new as mid, so if both equal entryTime every entry between
            // them does too and is added without searching. Otherwise from is known to differ and
            // is left out of the recursion.
            if (from < mid && entries.get(from).getTimestamp() == entryTime) {
                for (int i = from; i < mid; i++) {
                    result.add(entries.get(i));
                }
            } else {
                collectEntries(result, entryTime, from + 1, mid - 1);
            }

            if (to > mid && entries.get(to).getTimestamp() == entryTime) {
                for (int i = mid + 1; i <= to; i++) {
                    result.add(entries.get(i));
                }
            } else {
                collectEntries(result, entryTime, mid + 1, to - 1);
            }
        }
    }
}
