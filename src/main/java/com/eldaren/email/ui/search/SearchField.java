package com.eldaren.email.ui.search;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.fetch.SearchKey;

/**
 * The fields the search screen offers in its spinner, in display order. Each names the string
 * shown and the SearchKey the search runs on.
 */
public enum SearchField {
    ALL(R.string.search_field_all, SearchKey.ALL),
    SUBJECT(R.string.search_field_subject, SearchKey.SUBJECT),
    FROM(R.string.search_field_from, SearchKey.FROM),
    TO(R.string.search_field_to, SearchKey.TO),
    BODY(R.string.search_field_body, SearchKey.BODY),
    ATTACHMENT(R.string.search_field_attachment, SearchKey.ATTACHMENT);

    private final int label;
    private final SearchKey key;

    SearchField(int label, SearchKey key) {
        this.label = label;
        this.key = key;
    }

    public int getLabel() {
        return label;
    }

    public SearchKey getKey() {
        return key;
    }
}
