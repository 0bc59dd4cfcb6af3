package com.eldaren.email.eas.search;

import com.eldaren.email.send.dto.SendContext;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of search results: the messages found, the total the server counts, and the index of
 * the last result in this page (the end of the returned range).
 */
public class SearchResponse {
    private final List<SendContext> items = new ArrayList<SendContext>();
    private int total;
    private int offset;

    public List<SendContext> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }

    void setTotal(int total) {
        this.total = total;
    }

    public int getOffset() {
        return offset;
    }

    void setOffset(int offset) {
        this.offset = offset;
    }
}
