/*
 * Remembers the last selected pager position and the paging direction, so a caller can ask for the
 * neighbouring page in that direction.
 */
package com.eldaren.email.ui.reader;

import android.support.v4.view.PagerAdapter;

class PagerNavigateHelper {
    private final int forwardStep = 1;
    private final int backwardStep = -1;
    private PagerAdapter adapter;
    private int position;
    private int direction;

    PagerNavigateHelper(PagerAdapter adapter) {
        this.adapter = adapter;
        this.position = 0;
        this.direction = 1;
    }

    /**
     * The first page turns the direction forward and the last page turns it backward. Otherwise
     * the direction follows the move from the previous position, and it is kept when the position
     * repeats.
     */
    void onPageSelected(int position) {
        if(position == 0) {
            this.direction = 1;
        } else if(position == this.adapter.getCount() - 1) {
            this.direction = -1;
        } else if(position > this.position) {
            this.direction = 1;
        } else if(position < this.position) {
            this.direction = -1;
        }

        this.position = position;
    }

    // Next page in the current direction, or -1 if there is none
    int nextPosition() {
        int next = -1;
        if(this.position > -1) {
            int count = this.adapter.getCount();
            int candidate;
            if(count == 0) {
                candidate = -1;
            } else {
                // With count 5, position 2 moving forward gives 3. At position 4 the direction is
                // backward, so the result is 3. With count 1 at position 0, the candidate 1 is
                // clamped to 0, which equals the position, so -1 is returned.
                candidate = this.position + this.direction;
                if(candidate >= count) {
                    candidate = count - 1;
                } else if(candidate < 0) {
                    candidate = 0;
                }
            }

            if(this.position != candidate) {
                next = candidate;
            }
        }

        return next;
    }
}
