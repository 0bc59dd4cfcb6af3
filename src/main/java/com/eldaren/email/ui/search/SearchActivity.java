/*
 * Runs a search over the chosen container and feeds the hits to the result fragment. loadData
 * picks the container from the account id, then builds the field spinner and the SearchView. A
 * submitted query goes to startSearch, which cancels any running request, resets the counters and
 * the fragment, and starts a local search. The fragment's onLoadMore leads to searchServer, which
 * asks the server for the next page at offset loadedCount. Each request gets a ResultCallback
 * stamped with a fresh searchGeneration. The callback changes searchTask, loadedCount and the
 * fragment only on the UI thread, and only while its stamp still matches.
 */
package com.eldaren.email.ui.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.Spinner;

import cn.eldaren.himail.R;

import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.search.EmailSearchSuggestionsProvider;
import com.eldaren.email.sync.model.Cancellable;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.task.Task;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.cache.AttachmentBitmapWorker;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.message.BaseMessageActivity;
import com.eldaren.email.ui.search.adapter.SearchFieldAdapter;
import com.eldaren.email.ui.search.adapter.SearchSuggestAdapter;

import java.util.List;

/**
 * The search screen of one account, or of all accounts when no account id is given. The typed
 * query runs first on the local messages; "load more" in the result list then asks the server for
 * the next page. Results are shown by SearchResultFragment, which reaches this screen through
 * SearchResultFragment.Callback.
 */
public class SearchActivity extends BaseMessageActivity implements SearchResultFragment.Callback {
    /**
     * Serves both as the intent extra key and as the saved-state key for the account id.
     */
    private static final String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";
    private static final String EXTRA_KEYWORD = "EXTRA_KEYWORD";
    private static final String EXTRA_FIELD = "EXTRA_FIELD";
    /**
     * The tag lets loadData find the fragment again after the fragment manager has recreated it.
     */
    private static final String RESULT_FRAGMENT_TAG = "search_result";
    /**
     * Results asked for per search request.
     */
    private static final int PAGE_SIZE = 25;

    /**
     * INVALID_ID makes loadData keep the whole store as the search scope.
     */
    private long accountId = MailStore.INVALID_ID;
    private Container container;
    private String keyword;
    private SearchField field = SearchField.ALL;
    private Spinner fieldSpinner;
    private SearchView searchView;
    private SearchResultFragment resultFragment;
    /**
     * Null when no request runs; cancelSearch relies on this to skip both the cancel and the
     * fragment's cancel notice.
     */
    private Cancellable searchTask;
    /**
     * Results received for the current keyword; the next server page starts here.
     */
    private int loadedCount;
    /**
     * Counts the search requests, so results of a replaced request can be told apart and dropped.
     */
    private int searchGeneration;

    public SearchActivity() {
        className = "SRH";
    }

    /**
     * Passing MailStore.INVALID_ID as accountId gives the all-accounts screen, because loadData
     * then keeps the whole store.
     */
    public static void start(Activity activity, long accountId) {
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        intent.putExtra("activityTrack", Breadcrumb.forContext(activity));
        activity.startActivity(intent);
    }

    @Override
    protected void resolveIntent(Intent intent) {
        // A missing extra also yields INVALID_ID, so the screen then searches all accounts.
        accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, MailStore.INVALID_ID);
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_search);
    }

    @Override
    protected void initFragment() {
        resultFragment = new SearchResultFragment();
        commitFragment(R.id.fragment_placeholder, resultFragment, RESULT_FRAGMENT_TAG, false);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // An unknown account falls back to the whole store, so the search still has a scope.
        container = MailStore.getInstance();
        if (accountId != MailStore.INVALID_ID) {
            try {
                container = MailStore.getInstance().getFolderById(accountId);
            } catch (EntityException e) {
                container = MailStore.getInstance();
            }
        }
        // After a restore the fragment manager has brought the result fragment back itself.
        if (resultFragment == null) {
            resultFragment = (SearchResultFragment) getSupportFragmentManager().findFragmentByTag(RESULT_FRAGMENT_TAG);
        }
        // Runs after restoreState has set keyword and field, so the restored query and field show
        // in the views again.
        setupSearchViews();
    }

    @Override
    public BaseEmailAdapter getSelectionState() {
        // The results' adapter: opening a hit reads its folder.
        return resultFragment != null ? resultFragment.getAdapter() : null;
    }

    private void setupSearchViews() {
        fieldSpinner = (Spinner) findViewById(R.id.search_field_spinner);
        final SearchFieldAdapter fieldAdapter = new SearchFieldAdapter(this, fieldSpinner);
        fieldSpinner.setAdapter(fieldAdapter);
        // Selects by the field's ordinal, so a restored field is preselected.
        fieldSpinner.setSelection(field.ordinal());
        fieldSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SearchField selected = fieldAdapter.getSearchItem(position);
                // Changing the field reruns the current keyword on the new field.
                if (selected != field) {
                    field = selected;
                    // With no keyword yet there is nothing to rerun; the new field applies from
                    // the next submit on.
                    if (!TextUtils.isEmpty(keyword)) {
                        startSearch(keyword);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        searchView = (SearchView) findViewById(R.id.search_view);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchSuggestAdapter suggestAdapter = new SearchSuggestAdapter(this, searchView,
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setSuggestionsAdapter(suggestAdapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning false leaves keyboard navigation through the suggestions to
                // SearchView's default handling.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // Submitting through setQuery sends a clicked suggestion down the same trim,
                // tracking and startSearch path as a typed query.
                searchView.setQuery(suggestAdapter.getSuggestion(position), true);
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Example: "  invoice " becomes "invoice"; a blank or null query starts nothing.
                // Returning true marks the submit as handled by this listener.
                String trimmed = query == null ? "" : query.trim();
                if (trimmed.length() == 0) {
                    return true;
                }
                // The event name carries the field, e.g. "submit_subject" when SUBJECT is
                // selected.
                AnalyticsTracker.trackEvent(SearchActivity.this, "search", "submit_" + field.name().toLowerCase());
                startSearch(trimmed);
                hideKeyboard();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Nothing is searched while typing; only a submit runs a search.
                return false;
            }
        });
        if (!TextUtils.isEmpty(keyword)) {
            // Passing false only puts the text back and does not submit, so the search is not
            // rerun here.
            searchView.setQuery(keyword, false);
        }
    }

    /**
     * Starts a new local search for the keyword; a search still running is cancelled first. The
     * keyword is kept as a recent query for the suggestions.
     */
    private void startSearch(String query) {
        // Cancelling first also tells the fragment that the old request stopped, before its
        // results are reset.
        cancelSearch();
        keyword = query;
        // Local hits count toward this too, so a later server page starts after them. Example: 10
        // local hits lead to a server request with offset 10.
        loadedCount = 0;
        new SearchRecentSuggestions(this, EmailSearchSuggestionsProvider.AUTHORITY,
                EmailSearchSuggestionsProvider.MODE).saveRecentQuery(query, null);
        resultFragment.setQuery(container);
        resultFragment.resetSearch();
        // The pre-increment makes every older ResultCallback fail isCurrent, so late results of a
        // replaced request are dropped.
        searchTask = container.startSearch(new SearchFilter(query, 0, PAGE_SIZE, field.getKey()),
                new ResultCallback(++searchGeneration, false));
    }

    /**
     * Asks the server for the page after the results shown so far.
     */
    private void searchServer() {
        // Nothing to page through before the first search.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        cancelSearch();
        resultFragment.resetSearch();
        // loadedCount is not reset here, so pages follow one another. Example: after 10 local hits
        // and one full server page, the next request starts at 35.
        searchTask = container.startServerSearch(new SearchFilter(keyword, loadedCount, PAGE_SIZE, field.getKey()),
                new ResultCallback(++searchGeneration, true));
    }

    private void cancelSearch() {
        if (searchTask != null) {
            searchTask.cancel();
            searchTask = null;
            // Also checked for null because the fragment field can be unset when this runs.
            if (resultFragment != null) {
                resultFragment.onSearchCancel();
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token is needed to hide the keyboard; clearing focus afterwards stops the
        // SearchView from bringing it back.
        if (imm != null && searchView != null) {
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    @Override
    public AttachmentBitmapWorker getCache() {
        return getImageCache();
    }

    @Override
    public String getKeyword() {
        return keyword;
    }

    @Override
    public void onLoadMore() {
        // Loading more always goes to the server; the local search runs only from startSearch.
        searchServer();
    }

    @Override
    public void onScrolled() {
        hideKeyboard();
    }

    @Override
    public void onRetry() {
        // A retry starts again from the local search with loadedCount back at 0.
        if (!TextUtils.isEmpty(keyword)) {
            startSearch(keyword);
        }
    }

    @Override
    protected void saveState(Bundle outState) {
        super.saveState(outState);
        outState.putLong(EXTRA_ACCOUNT_ID, accountId);
        // Can be null when nothing has been searched yet.
        outState.putString(EXTRA_KEYWORD, keyword);
        // The field is stored as its ordinal and mapped back through SearchField.values() in
        // restoreState.
        outState.putInt(EXTRA_FIELD, field.ordinal());
    }

    @Override
    protected void restoreState(Bundle savedState) {
        super.restoreState(savedState);
        accountId = savedState.getLong(EXTRA_ACCOUNT_ID, MailStore.INVALID_ID);
        keyword = savedState.getString(EXTRA_KEYWORD);
        // If the key is missing, ALL's ordinal is used.
        field = SearchField.values()[savedState.getInt(EXTRA_FIELD, SearchField.ALL.ordinal())];
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (resultFragment != null) {
            resultFragment.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling before super stops the request; any callback that still arrives fails
        // isCurrent through isFinishing.
        cancelSearch();
        super.onDestroy();
    }

    /**
     * Hands the results of one search request to the result fragment on the UI thread. Results of
     * a request that a newer one has replaced are dropped. A local search always leaves the
     * server to ask; a server page shorter than PAGE_SIZE means the server has no more.
     */
    private class ResultCallback implements Container.ContainerCallback {
        private final int generation;
        private final boolean fromServer;
        /**
         * Counts only this request's messages, while loadedCount adds up across the local search
         * and every server page.
         */
        private int received;

        ResultCallback(int generation, boolean fromServer) {
            this.generation = generation;
            this.fromServer = fromServer;
        }

        private boolean isCurrent() {
            // All three must hold: the screen is not finishing, the fragment exists, and no newer
            // request has started.
            return !isFinishing() && resultFragment != null && generation == searchGeneration;
        }

        @Override
        public void onLoaded(final List<MessageItem> messages) {
            // The work is handed to the UI thread so that the fragment and the counters are
            // changed only there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isCurrent()) {
                        return;
                    }
                    for (MessageItem message : messages) {
                        resultFragment.addResult(message);
                    }
                    // Moves the offset that the next server page starts from.
                    loadedCount += messages.size();
                    received += messages.size();
                }
            });
        }

        @Override
        public void onFinished(final Task.TaskResult result, final boolean fail) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isCurrent()) {
                        return;
                    }
                    // Clears the handle so a later cancelSearch does not cancel the finished
                    // request or notify the fragment.
                    searchTask = null;
                    // Either the fail flag or an unsuccessful result counts as an error; a null
                    // result with fail false counts as success.
                    if (fail || (result != null && !result.isSuccess())) {
                        resultFragment.onSearchError();
                    } else {
                        // Example: a server page of 25 gives hasMore true and one of 12 gives
                        // false; a local search always gives true. The second argument is true
                        // only when no request has added any hit since startSearch.
                        boolean hasMore = !fromServer || received >= PAGE_SIZE;
                        resultFragment.onSearchDone(hasMore, loadedCount == 0);
                    }
                }
            });
        }
    }
}
