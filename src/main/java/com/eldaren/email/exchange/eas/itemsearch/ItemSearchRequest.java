package com.eldaren.email.exchange.eas.itemsearch;

import com.eldaren.email.utils.common.TextUtilities;

/**
 * One page of a directory (GAL) search: the query text, the page asked for and its size. The
 * request id lets the caller match the answer to its request.
 */
public class ItemSearchRequest {
    private final String requestId;
    private final String query;
    private final int pageIndex;
    private final int pageSize;

    public ItemSearchRequest(String requestId, String query, int pageIndex, int pageSize) {
        this.requestId = requestId;
        this.query = query;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getQuery() {
        return query;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * A directory query needs four or more characters, or a shorter key that isSearchableText
     * allows. It rejects null.
     */
    public static boolean isValidQuery(String query) {
        return query != null && (query.length() >= 4 || TextUtilities.isSearchableText(query));
    }
}
