/*
 * Records the ids of a visible row range and its neighbours, then waits 500 ms on the given
 * handler and reports the position of the first recorded id still present, so the list can return
 * to where it was. The constructor validates the range, and an invalid one leaves the prefetcher
 * disabled, so start does nothing. The intended call order is constructor, setListener, then
 * start.
 */
package com.eldaren.email.ui.list.adapter;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

class PagePrefetcher {
    private List<Long> prefetchIds = new ArrayList<>(16);
    private Handler handler;
    private BaseEmailAdapter source;
    /**
     * Stays false when the constructor rejects its arguments.
     */
    private boolean enabled = false;
    private int startPosition;
    private int endPosition;
    private PositionListener listener;

    PagePrefetcher(Handler handler, BaseEmailAdapter source, int startPosition, int endPosition) {
        // Rejects a null source, reversed bounds, a negative start or an end past the data; for
        // example, start 3 and end 2 leaves it disabled.
        if (source == null || startPosition > endPosition || startPosition < 0 ||
                endPosition >= source.getDataCount()) {
            return;
        }

        this.handler = handler;
        this.source = source;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        enabled = true;
    }

    PagePrefetcher setListener(PositionListener listener) {
        this.listener = listener;
        return this;
    }

    void start() {
        // Also requires the source to report that it is scrollable.
        if (enabled && source.isScrollable()) {
            // Ids are taken now, before the delay, so later data changes can be matched against
            // them.
            collectIds();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final int pos = findFirstPosition();
                    if (listener != null) {
                        listener.onPositionFound(pos);
                    }
                }
            }, 500);
        }
    }

    private void collectIds() {
        for (int i = startPosition; i <= endPosition; i++) {
            prefetchIds.add(source.getIdAt(i));
        }

        // count runs from 0 to 20 inclusive, so up to 21 rows above the range are taken, nearest
        // first; the loop below does the same for rows below it.
        for (int i = startPosition - 1, count = 0; i >= 0 && count <= 20; i--, count++) {
            prefetchIds.add(source.getIdAt(i));
        }

        for (int i = endPosition + 1, count = 0; i < source.getDataCount() && count <= 20;
             i++, count++) {
            prefetchIds.add(source.getIdAt(i));
        }
    }

    private int findFirstPosition() {
        int firstPos = -1;
        // With one row or none, the result is -1 without searching.
        if (source.getDataCount() > 1) {
            firstPos = Integer.MAX_VALUE;
            boolean found = false;

            // Ids are checked in insertion order (visible rows, then rows above, then rows below),
            // and the search stops at the first one still found. The result is that id's position,
            // not the smallest position.
            for (Long id : prefetchIds) {
                final int position = source.indexOfId(id);
                if (position >= 0 && position < firstPos) {
                    firstPos = position;
                    found = true;
                    break;
                }
            }

            // -1 when no recorded id is still in the source; the listener is called with it
            // anyway.
            firstPos = found ? firstPos : -1;
        }
        return firstPos;
    }

    interface PositionListener {
        void onPositionFound(int position);
    }
}
