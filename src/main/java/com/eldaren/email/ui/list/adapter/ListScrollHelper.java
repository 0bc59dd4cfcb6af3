/*
 * Remembers the ids around the visible range of the list so that a scroll position can be
 * recovered after the data changes. scheduleScrollCheck snapshots the ids and posts a task 500 ms
 * later. That task maps the ids back to current positions through the adapter and hands the first
 * hit to the callback. A helper built with an out-of-range window stays invalid and does nothing.
 */
package com.eldaren.email.ui.list.adapter;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

class ListScrollHelper {
    ListScrollHelper$ListScrollCallback callback;
    private List<Long> itemIds;
    private BaseEmailAdapter adapter;
    private int firstPosition;
    private Handler handler;
    private int lastPosition;
    private boolean valid;

    ListScrollHelper(@NonNull Handler handler, BaseEmailAdapter adapter, int firstVisiblePosition, int lastVisiblePosition) {
        itemIds = new ArrayList<>(16);
        valid = false;

        // Accepted only when 0 <= first <= last < data count; otherwise valid stays false and the
        // handler and adapter stay null.
        if (adapter != null && firstVisiblePosition <= lastVisiblePosition && firstVisiblePosition >= 0 && lastVisiblePosition < adapter.getDataCount()) {
            this.handler = handler;
            this.adapter = adapter;
            this.firstPosition = firstVisiblePosition;
            this.lastPosition = lastVisiblePosition;
            this.valid = true;
        }
    }

    ListScrollHelper setCallback(ListScrollHelper$ListScrollCallback callback) {
        this.callback = callback;
        return this;
    }

    void scheduleScrollCheck(){
        if(valid && adapter.hasHiddenItems()){
            collectItemIds();
            handler.postDelayed(new ListScrollHelper$1(this), 500);
        }
    }

    private void collectItemIds(){
        // The order sets priority: visible ids first, then neighbours walking backward from the
        // top, then forward from the bottom; with rows 5..9 visible it records 5..9, then 4 down
        // to 0, then 10 onward for up to 21 ids.
        for(int position = firstPosition; position <= lastPosition; ++position){
            itemIds.add(adapter.getItemId(position));
        }

        // 查找之前的最多21封
        for(int prevPos = firstPosition - 1, count = 0; prevPos >= 0 && count <= 20; prevPos--, count++) {
            itemIds.add(adapter.getItemId(prevPos));
        }

        // 查找之后的最多21封
        for(int nextPos = lastPosition + 1, count = 0; nextPos < adapter.getDataCount() && count <= 20; nextPos++, count++) {
            itemIds.add(adapter.getItemId(nextPos));
        }
    }

    final int findFirstValidPosition(){
        int firstPositionCandidate = -1;
        if(adapter.getDataCount() > 1){
            firstPositionCandidate = Integer.MAX_VALUE;
            boolean foundValidID = false;

            for(Long id : itemIds){
                int newPos = adapter.getPositionById(id);
                // The candidate starts at Integer.MAX_VALUE, so any found position wins, and the
                // break returns the first recorded id still present rather than the smallest
                // position; fewer than two rows gives -1.
                if(newPos >= 0 && newPos < firstPositionCandidate){
                    foundValidID = true;
                    firstPositionCandidate = newPos;
                    break;
                }
            }
            if(!foundValidID){
                firstPositionCandidate = - 1;
            }
        }

        return  firstPositionCandidate;
    }
}
