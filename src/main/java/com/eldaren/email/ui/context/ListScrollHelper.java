/*
 * Picks where a list should scroll after its contents change, keeping previously seen items in
 * view. The constructor accepts only a valid visible range. scheduleScrollReport snapshots item
 * ids by position, then 500 ms later, on a Timer thread, searches the adapter's current items and
 * reports the position to the delegate.
 */
package com.eldaren.email.ui.context;

import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.item.EmailItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class ListScrollHelper {
    ListScrollDelegate delegate;
    private BaseEmailAdapter adapter;
    private int firstPosition;
    private int lastPosition;
    private Map visiblePositions;
    private Long[] itemIds;
    private boolean active;

    interface ListScrollDelegate {
        void onScrollTargetResolved(int i);
    }

    ListScrollHelper(ListScrollDelegate scrollDelegate, BaseEmailAdapter baseEmailAdapter, int first, int last) {
        this.visiblePositions = new HashMap(16);
        this.active = false;
        // Stays inactive on a null delegate or adapter or a range outside 0..count-1, making
        // scheduleScrollReport a no-op.
        if (scrollDelegate != null && baseEmailAdapter != null && first <= last && first >= 0 && last < baseEmailAdapter.getCount()) {
            this.delegate = scrollDelegate;
            this.adapter = baseEmailAdapter;
            this.firstPosition = first;
            this.lastPosition = last;
            this.active = true;
        }
    }

    void scheduleScrollReport() {
        if (this.active) {
            cacheVisibleItems();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling first ends the timer thread even if the search or the delegate
                    // throws; the delegate is called on that thread.
                    timer.cancel();
                    int position = ListScrollHelper.this.findScrollTargetPosition();
                    ListScrollHelper.this.delegate.onScrollTargetResolved(position);
                }
            }, 500L);
        }
    }

    private void cacheVisibleItems() {
        // itemIds is indexed by the old position, with null where the adapter had no item.
        this.itemIds = new Long[this.adapter.getCount()];
        for (int i = 0; i < this.adapter.getCount(); i++) {
            EmailItem item = this.adapter.getEmailItem(i);
            if (item != null) {
                this.itemIds[i] = item.getId();
                if (i >= this.firstPosition && i <= this.lastPosition) {
                    this.visiblePositions.put(item.getId(), Integer.valueOf(i));
                }
            }
        }
    }

    // Prefers a previously visible item, then the nearest surviving item above the old first position.
    final int findScrollTargetPosition() {
        List currentList = this.adapter.getEmailItems();
        int index;
        if (currentList != null) {
            index = 0;
            for (EmailItem item : (List<EmailItem>) currentList) {
                if (item != null && this.visiblePositions.containsKey(item.getId())) {
                    // Returns the new position of the first current item that was visible before.
                    return index;
                }
                index++;
            }
            for (index = this.firstPosition - 1; index >= 0; index--) {
                // The length check matters because the count may have shrunk between construction
                // and the snapshot; for example, with old range 3..5 all gone and the item
                // formerly at 2 still present, 2 is returned.
                if (index < this.itemIds.length && this.itemIds[index] != null
                        && this.adapter.findItemById(this.itemIds[index].longValue()) != null) {
                    return index;
                }
            }
            return this.adapter.getCount() <= 0 ? -1 : 0;
        } else {
            return -1;
        }
    }
}
