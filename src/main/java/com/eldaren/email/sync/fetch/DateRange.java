/*
 * Fetch spec with boxed start and end bounds; an unset bound reads as null.
 */
package com.eldaren.email.sync.fetch;

public class DateRange extends FetchSpec {
    private Long start;
    private Long end;

    public Long getStart() {
        return start;
    }

    public Long getEnd() {
        return end;
    }
}
