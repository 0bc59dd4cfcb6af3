/*
 * Supplies search suggestions from a content provider: filtering calls runQueryOnBackgroundThread,
 * which queries a content URI with the typed text and a limit of 10, and each row shows the
 * cursor's suggest_text_1 column. getSuggestion reads that text for a position, for example when a
 * suggestion is picked. Nothing is queried while the search view is hidden.
 */
package com.eldaren.email.ui.search.adapter;

import android.app.SearchableInfo;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.SearchView;

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.ui.search.item.SearchSuggestItemView;

public class SearchSuggestAdapter extends CursorAdapter {
    private Context context;
    private SearchView searchView;
    private SearchableInfo searchableInfo;

    public SearchSuggestAdapter(Context context, SearchView searchView, SearchableInfo searchable) {
        // Starts with no cursor; the true flag asks CursorAdapter to requery on content changes.
        super(context, null, true);
        this.context = context;
        this.searchView = searchView;
        this.searchableInfo = searchable;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.suggest_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        SearchSuggestItemView itemView = (SearchSuggestItemView) view;
        itemView.setSuggestion(getSuggestionText(cursor));
    }

    /**
     * Returns the empty string when the item at the position is not a Cursor.
     */
    public String getSuggestion(int position) {
        Cursor cursor = null;
        Object item = getItem(position);
        if (item instanceof Cursor) {
            cursor = (Cursor) item;
        }

        return getSuggestionText(cursor);
    }

    private String getSuggestionText(Cursor cursor) {
        if (cursor == null) {
            return "";
        }

        // getColumnIndexOrThrow throws if the provider leaves this column out.
        return cursor.getString(cursor.getColumnIndexOrThrow("suggest_text_1"));
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint is queried as the empty string.
        String query = constraint == null ? "" : constraint.toString();
        Cursor cursor = null;
        // While the search view is hidden, a null cursor is returned and no query runs.
        if (searchView.getVisibility() != View.VISIBLE) {
            return null;
        }
        try {
            cursor = queryProvider(query, 10);
            if (cursor != null) {
                // Fill the cursor window on this background thread.
                cursor.getCount();
                return cursor;
            }
        } catch (RuntimeException e) {
            Logger2.warn("JadeMail", "Search suggestions query threw an exception.", e);
        }

        return null;
    }

    private Cursor queryProvider(String query, int limit) {
        Cursor cursor = null;
        if (this.searchableInfo == null || "com.eldaren.email.EmailSearchSuggestionsProvider" == null) {
            return null;
        }
        // The URI path ends in search_suggest_query, after the searchable's suggest path if it has
        // one, and carries the limit as a query parameter.
        Uri.Builder uriBuilder = new Uri.Builder().scheme("content").authority("com.eldaren.email.EmailSearchSuggestionsProvider").query("").fragment("");
        String suggestPath = this.searchableInfo.getSuggestPath();
        if (suggestPath != null) {
            uriBuilder.appendEncodedPath(suggestPath);
        }
        uriBuilder.appendPath("search_suggest_query");
        String[] selArgs;
        if (" ?" != null) {
            selArgs = new String[] {query};
        } else {
            uriBuilder.appendPath(query);
            selArgs = null;
        }
        if (limit > 0) {
            uriBuilder.appendQueryParameter("limit", String.valueOf(limit));
        }
        Uri uri = uriBuilder.build();
        // The typed text is bound as the single selection argument; no projection or sort order is
        // requested.
        cursor = this.context.getContentResolver().query(uri, null, " ?", selArgs, null);

        return cursor;
    }
}
