/*
 * Immutable search request made of a query string plus a paging offset and limit, which rejects a
 * null or empty query at construction.
 */
package com.eldaren.email.api.protocol;

import java.io.Serializable;
import java.security.InvalidParameterException;

public class SearchParams implements Serializable {
    private final String query;
    private final int offset;
    private final int limit;
    
    public SearchParams(String query) {
        // Defaults to offset 0 and a page size of 25.
        this(query, 0, 25);
    }
    
    public SearchParams(String query, int offset) {
        this(query, offset, 25);
    }

    /**
     * Only the query is checked; offset and limit are stored as given, so zero or negative values
     * pass through.
     */
    public SearchParams(String query, int offset, int limit) {
        if (query == null || query.length() == 0) {
            throw new InvalidParameterException("Empty search filter");
        }
        this.query = query;
        this.offset = offset;
        this.limit = limit;
    }
    
    public int getOffset() {
        return offset;
    }
    
    public int getLimit() {
        return limit;
    }
    
    public String getQuery() {
        return query;
    }
}
