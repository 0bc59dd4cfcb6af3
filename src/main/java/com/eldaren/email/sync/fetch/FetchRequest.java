/*
 * Fetch spec pairing one SearchKey with the text to match; both are fixed when constructed.
 */
package com.eldaren.email.sync.fetch;

public class FetchRequest extends FetchSpec {
    private SearchKey key;
    private String value;

    public FetchRequest(SearchKey key, String value) {
        this.key = key;
        this.value = value;
    }

    public SearchKey getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
