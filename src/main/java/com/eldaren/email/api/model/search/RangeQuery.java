/*
 * Query exposing nullable Long from and to bounds through getters only.
 */
package com.eldaren.email.api.model.search;

public class RangeQuery extends Query {
    private Long from;
    private Long to;

    public Long getFrom() {
        return from;
    }

    public Long getTo() {
        return to;
    }
}
