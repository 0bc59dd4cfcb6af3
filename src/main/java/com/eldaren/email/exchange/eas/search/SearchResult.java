/*
 * Collects the emails found by a search, together with the total count and the returned range, as
 * filled in by SearchParser.
 */
package com.eldaren.email.exchange.eas.search;

import com.eldaren.email.protocol.data.EmailBean;

import java.util.ArrayList;
import java.util.List;

public class SearchResult {
    private final List<EmailBean> results = new ArrayList<EmailBean>();
    /**
     * Stays 0 unless the response carries a total element.
     */
    private int total;
    private int rangeStart;
    private int rangeEnd;

    public SearchResult() {

    }

    public List<EmailBean> getResults() {
        return results;
    }

    public void addResult(EmailBean result) {
        results.add(result);
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
    }

    public int getRangeEnd() {
        return rangeEnd;
    }
}
