package com.eldaren.email.search;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent-query suggestions for the mail search, under the authority
 * "com.eldaren.email.EmailSearchSuggestionsProvider" that ui.search.adapter.SearchSuggestAdapter
 * queries.
 */
public class EmailSearchSuggestionsProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.eldaren.email.EmailSearchSuggestionsProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public EmailSearchSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
