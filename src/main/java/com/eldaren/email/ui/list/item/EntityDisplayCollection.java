/*
 * Keeps a comparator-sorted list of entities for a list adapter, with id-keyed lookups and cached
 * date-header positions. Insertion goes through lastIndexOf, which finds the slot by comparator
 * and updates the list, the id map and the position cache; findPosition removes an item. The
 * id-to-position cache can go stale when other items shift, so indexOf validates it by reference
 * and repairs it lazily. Header positions are recomputed only after a change or once a minute,
 * sampling very long lists; methods are marked @UiThread and nothing is synchronized.
 */
package com.eldaren.email.ui.list.item;

import android.support.annotation.UiThread;
import android.util.LongSparseArray;

import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IFormatDate;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.list.adapter.IDisplayCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class EntityDisplayCollection<T extends IEntityBase> implements IDisplayCollection<T> {
    private static final String TAG = EntityDisplayCollection.class.getSimpleName();

    /**
     * Id to item; serves as the membership test, so two items with the same id are treated as one.
     */
    private final LongSparseArray<T> itemsById = new LongSparseArray<>();
    /**
     * Id to position hint; entries are not shifted when items are inserted or removed before them,
     * so a value is only trusted after indexOf checks it.
     */
    private final LongSparseArray<Integer> indexById = new LongSparseArray<>();
    /**
     * Stays sorted by comparator because insertItem is the only place that adds to it.
     */
    private final ArrayList<T> items = new ArrayList<>();
    private ArrayList<Integer> dateHeaderIndexes = new ArrayList<>();
    /**
     * Set by every insertion or removal so the next getPositions rebuilds the header list.
     */
    private boolean dateHeadersDirty = true;
    private long lastDateCalcTime;

    private final Comparator<T> comparator;

    private final IBaseMailbox mailbox;

    @UiThread
    public EntityDisplayCollection(IBaseMailbox mailbox, Comparator<T> comparator) {
        this.mailbox = mailbox;
        this.comparator = comparator;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(TAG)
               .append(" >>> ").append(items.size()).append("\n");
        for (int i = 0; i<items.size(); i++) {
            out.append("[").append(i).append("]").append(getItem(i)).append("\n");
        }
        return out.toString();
    }

    @Override
    @UiThread
    public T getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }

        return null;
    }

    @Override
    @UiThread
    public T getItemById(Long id) {
        if (id == null) {
            return null;
        }

        T item = itemsById.get(id);
        return item;
    }

    @Override
    @UiThread
    public int indexOf(T item) {
        int position;
        // Example: an item cached at 0 sits at 1 after another item is inserted at 0; items.get(0)
        // is then the other object, so the linear search runs and the cache is rewritten to 1.
        Integer idxPosition = indexById.get(item.getId());
        if (idxPosition != null && idxPosition >= 0 && idxPosition < items.size() && item == items.get(idxPosition)) {
            position = idxPosition;
        } else if (containsItem(item)) {
            position = items.indexOf(item);
        } else {
            position = -1;
        }
        // A miss drops any stale cache entry for the id; a hit rewrites it only when it changed.
        if (-1 == position) {
            indexById.remove(item.getId());
        } else {
            if (idxPosition == null || idxPosition != position) {
                indexById.put(item.getId(), position);
            }
        }

        return position;
    }

    @Override
    @UiThread
    public Set<Long> getAllIds() {
        Set<Long> eids = new HashSet<>();
        for (T item : items) {
            eids.add(item.getId());
        }
        return eids;
    }

    /**
     * Returns the positions where a new date label first appears, labels coming from
     * formatMailboxLabel(mailbox); items not implementing IFormatDate contribute nothing. The list
     * is rebuilt when dirty or older than one minute and otherwise reused.
     */
    @Override
    @UiThread
    public List<Integer> getPositions() {
        long now = System.currentTimeMillis();
        final long ONE_MINUTE = TimeUnit.MINUTES.toMillis(1);
        final boolean expired = now - lastDateCalcTime > ONE_MINUTE;

        if (dateHeadersDirty || expired) {
            dateHeaderIndexes = new ArrayList<>();

            Set<String> seen = new HashSet<>();
            int nItems = items.size();
            int step = 1;
            // restrict look up for long list.
            for (int sampled = nItems; !expired && sampled > 1000; sampled = nItems / step) {
                step = step + 1;
            }

            // Runs one stride past the end so the last item is examined when the stride would skip
            // it. Example: with 2501 items and step 3, i reaches 2502 and the previous sample 2499
            // is below 2500, so position 2500 is checked; with step 1 the extra round breaks, and
            // an empty list breaks at once.
            for (int i = 0; i < nItems + step; i += step) {
                int realPosition = i;
                if (i >= nItems) {
                    // prevent missing header of the last item.
                    if (i - step >= nItems -1) {
                        break;
                    }
                    realPosition = nItems - 1;
                }
                IEntityBase emailBase = items.get(realPosition);
                if (emailBase instanceof IFormatDate) {
                    String dateLabel = ((IFormatDate) emailBase).formatMailboxLabel(mailbox);

                    // Only the first position seen per label is kept; with sampling it can be
                    // later than the label's true first item.
                    if (!seen.contains(dateLabel)) {
                        dateHeaderIndexes.add(realPosition);
                        seen.add(dateLabel);
                    }
                }
            }
            dateHeadersDirty = false;
            lastDateCalcTime = now;
        }

        if (LogUtils.DEBUG) {
            LogUtils.debug(TAG, "distinct dates time: %s, size: %d", lastDateCalcTime, dateHeaderIndexes.size());
        }
        return dateHeaderIndexes;
    }

    @Override
    @UiThread
    public int getCount() {
        return items.size();
    }

    @Override
    @UiThread
    public void clear() {
        indexById.clear();
        itemsById.clear();
        items.clear();
        dateHeaderIndexes.clear();
    }

    /**
     * Inserts the item at its sorted position and returns that position, or returns -1 without
     * change when an item with the same id is already present.
     */
    @Override
    @UiThread
    public int lastIndexOf(T item) {
        return containsItem(item) ? -1 : insertItem(item);
    }

    /**
     * Removes the item if its id is present and returns the position it held, or -1; positions
     * cached for later items are left unchanged and fixed by indexOf when next used.
     */
    @Override
    @UiThread
    public int findPosition(T item) {
        int pos = -1;
        if (containsItem(item) && (pos = indexOf(item)) >= 0) {
            items.remove(pos);
            indexById.remove(item.getId());
            itemsById.remove(item.getId());
            dateHeadersDirty = true;
        }
        return pos;
    }

    private boolean containsItem(T item) {
        return itemsById.get(item.getId()) != null;
    }

    private int insertItem(T item) {
        int position = findInsertPosition(item);

        if (position >= 0) {
            items.add(position, item);
            itemsById.put(item.getId(), item);
            indexById.put(item.getId(), position);
            dateHeadersDirty = true;
        } else {
            position = -1;
        }

        return position;
    }

    /**
     * Checks both ends first so prepending or appending costs one comparison each; otherwise a
     * binary search over the sorted list gives the slot. An equal-comparing element puts the new
     * item at the index binarySearch returned; otherwise the insertion point is decoded from
     * -(point)-1. Example: keys 1, 3, 5 and new key 4 give -3, so pos 2.
     */
    private int findInsertPosition(T item) {
        int pos = -1;
        if (containsItem(item)) {
            return pos;
        }
        // A non-empty position cache stands in for a non-empty list here.
        if (indexById.size() > 0) {
            IEntityBase firstItem = items.get(0);
            int cmp = comparator.compare(item, (T) firstItem);
            if (cmp < 0) {
                return 0;
            }
            IEntityBase lastItem = items.get(items.size() - 1);
            cmp = comparator.compare((T) lastItem, item);
            if (cmp < 0) {
                return items.size();
            }
        }
        pos = Collections.binarySearch(items, item, comparator);
        if (pos < 0) {
            pos = -pos - 1;
        }

        return pos;
    }

}
