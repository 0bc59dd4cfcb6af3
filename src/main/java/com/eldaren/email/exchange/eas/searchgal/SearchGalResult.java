/*
 * Collects everything SearchGalParser reads from one search response. The setters are
 * package-private, so only code in this package fills it.
 */
package com.eldaren.email.exchange.eas.searchgal;

import java.util.ArrayList;
import java.util.List;

public class SearchGalResult {
    private int status;
    private int rangeStart;
    private int rangeEnd;
    private final List<GalItem> items = new ArrayList<>();

    public int getStatus() {
        return this.status;
    }

    void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns the internal list itself, so any change a caller makes to it alters this result.
     */
    public List<GalItem> getItems() {
        return this.items;
    }

    void setRange(int rangeStart, int rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    void addItem(GalItem galItem) {
        this.items.add(galItem);
    }
}
