/*
 * SEARCH reply holding its results as a list of strings, set and read through a plain getter and
 * setter.
 */
package com.eldaren.email.imap.response;

import java.util.List;

public class SearchResponse extends ImapResponse {
    private List<String> results;

    @Override
    public ResponseType getType() {
        return ResponseType.SEARCH;
    }

    public List<String> getResults() {
        return this.results;
    }

    public void setResults(List<String> results) {
        this.results = results;
    }
}
