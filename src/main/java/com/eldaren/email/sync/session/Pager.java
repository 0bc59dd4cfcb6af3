/*
 * One page of ServerConfig results, with its offset, page index and total count. Items only
 * accumulate through addItem and are never cleared.
 */
package com.eldaren.email.sync.session;

import java.util.ArrayList;
import java.util.List;

public class Pager {
    private int offset;
    private int pageIndex;
    private int totalCount;
    private final List<ServerConfig> items = new ArrayList<>();

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getOffset() {
        return offset;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public List<ServerConfig> getItems() {
        return items;
    }

    /**
     * Compares the next index with totalCount: with a total of 3, index 1 gives true and index 2
     * gives false.
     */
    public boolean hasNextPage() {
        return pageIndex + 1 < totalCount;
    }

    public void setPage(int offset, int pageIndex) {
        this.offset = offset;
        this.pageIndex = pageIndex;
    }

    public void addItem(ServerConfig item) {
        items.add(item);
    }
}
