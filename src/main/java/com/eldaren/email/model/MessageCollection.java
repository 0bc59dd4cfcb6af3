/*
 * Adds timestamp queries to an EntityCollection of messages whose list is expected to run from
 * newest to oldest. getMessagesAfter walks from the front and stops at the first message that is
 * not newer than the given time. getMessagesAt binary-searches for an exact timestamp and then
 * widens to the neighbours that share it. Both build their results while holding the inherited
 * read lock.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.EntityCollection;
import com.eldaren.email.api.model.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageCollection extends EntityCollection<Message> {
    public MessageCollection(Comparator<Message> comparator) {
        super(comparator);
    }

    public List<IMessage> getMessagesAfter(long timestamp) {
        try {
            lock.readLock().lock();
            if (itemList.isEmpty()) {
                return Collections.emptyList();
            }
            Message lastButOne = itemList.get(0);
            // If even the first, newest message is not newer than the timestamp, none can be; a
            // first timestamp of 100 and a query of 100 return empty.
            if (timestamp >= lastButOne.getTimestamp()) {
                return Collections.emptyList();
            }
            List<IMessage> res = new ArrayList<IMessage>();
            // Relies on descending order: for [100, 90, 80] and a query of 85 it adds 100 and 90
            // and stops at 80.
            for (Message item : itemList) {
                if (item.getTimestamp() > timestamp) {
                    res.add(item);
                } else {
                    break;
                }
            }
            return res;
        } finally {
            lock.readLock().unlock();
        }
    }

    public List<IMessage> getMessagesAt(long timestamp) {
        List<IMessage> res = new ArrayList<IMessage>();
        try {
            lock.readLock().lock();
            // An empty list gives a high of -1, so findRange adds nothing.
            findRange(res, timestamp, 0, itemList.size() - 1);
        } finally {
            lock.readLock().unlock();
        }
        return res;
    }

    private void findRange(List<IMessage> res, final long timestamp, int low, int high) {
        if (low <= high) {
            int mid = (low + high) >>> 1;
            long diff = itemList.get(mid).getTimestamp() - timestamp;
            // A negative diff means mid is older than the target, and with newest-first order the
            // target lies at lower indices.
            if (diff < 0) {
                findRange(res, timestamp, low, mid - 1);
            } else if (diff > 0) {
                findRange(res, timestamp, mid + 1, high);
            } else {
                // Matches are added mid first, then the left side, then the right, so the result
                // is not in list order; for [9, 7, 7, 7, 3] and 7 it holds indices 2, 1, 3.
                res.add(itemList.get(mid));
                if (low < mid && itemList.get(low).getTimestamp() == timestamp) {
                    // every entry from low to mid shares the timestamp
                    while (low < mid) {
                        res.add(itemList.get(low++));
                    }
                } else {
                    // low itself is known not to match, so the search continues just inside it.
                    findRange(res, timestamp, low + 1, mid - 1);
                }

                if (high > mid && itemList.get(high).getTimestamp() == timestamp) {
                    // every entry from mid to high shares the timestamp
                    mid += 1;
                    while (mid <= high) {
                        res.add(itemList.get(mid++));
                    }
                } else {
                    findRange(res, timestamp, mid + 1, high - 1);
                }
            }
        }
    }
}
