/*
 * Shows the search hits for one mailbox container in a gesture-enabled list, with an empty-state
 * view and a footer that either loads more or retries. The host activity, through Callback,
 * supplies the keyword, an image cache and the load-more, retry and scroll hooks. The host runs
 * the search and reports back through resetSearch, addResult, onSearchDone, onSearchError and
 * onSearchCancel. A query set before the activity exists is held in pendingLoad and built in
 * onActivityCreated. The finished, succeeded and first-show flags survive recreation through the
 * saved-state bundle; stopped does not.
 */
package com.eldaren.email.ui.search;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.cache.AttachmentBitmapWorker;
import com.eldaren.email.ui.gesture.GestureLinearView;
import com.eldaren.email.ui.gesture.quickscroll.QuickScrollView;
import com.eldaren.email.ui.list.view.MessageListEmptyView;
import com.eldaren.email.ui.message.ListenerFragment;
import com.eldaren.email.ui.search.adapter.SearchResultAdapter;
import com.eldaren.email.attachment.ViewUtils;

import java.util.Collection;
import java.util.Collections;

public class SearchResultFragment extends ListenerFragment<SearchResultFragment.Callback> implements GestureLinearView.SectionTitleProvider {
    private Container query;
    /**
     * Set when setQuery runs before the activity is created; onActivityCreated builds the adapter
     * once and clears it.
     */
    private boolean pendingLoad;
    private SearchResultAdapter adapter;
    private GestureLinearView listView;
    private MessageListEmptyView emptyView;
    private boolean searchFinished;
    /**
     * Chooses what a footer click means: true after onSearchDone (load more), false after
     * onSearchError (retry).
     */
    private boolean searchSucceeded = false;
    private boolean firstShowDone = false;
    /**
     * Set by onSearchCancel and cleared by resetSearch; while set, a late onSearchDone empties the
     * list instead of showing results.
     */
    private boolean stopped;

    public SearchResultFragment() {
        super();
        className = "RET";
    }

    public SearchResultAdapter getAdapter() {
        return adapter;
    }

    /**
     * Each call throws away the current adapter and builds a new one for the container, so refresh
     * is just this call with the same query.
     */
    public void setQuery(Container query) {
        if (adapter != null) {
            adapter.release();
        }

        this.query = query;

        // setupAdapter needs the host and the list view, so until the activity is created the
        // build is only flagged.
        if (!isActivityCreated()) {
            pendingLoad = true;
        } else {
            setupAdapter();
        }
    }

    public void refresh() {
        if (query != null) {
            setQuery(query);
        }
    }

    /**
     * Only releases the adapter; query is kept so refresh can rebuild it later.
     */
    public void pause() {
        if (adapter != null) {
            adapter.release();
        }
    }

    /**
     * Both parts are null-checked because a cancel can arrive before the adapter or views exist.
     */
    private void clearResults() {
        if (adapter != null) {
            showResults(Collections.<MessageItem>emptyList());
            adapter.hideFooter();
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void setupAdapter() {
        // The hosting activity must be a SearchActivity or this cast fails.
        adapter = new SearchResultAdapter((SearchActivity) activity, query);
        adapter.setKeyword(host.getKeyword());
        adapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Footer click: load more after a successful search, otherwise retry.
                if (searchSucceeded) {
                    host.onLoadMore();
                } else {
                    host.onRetry();
                }
            }
        });
        adapter.setGestureView(listView);
        adapter.refresh();
        listView.setAdapter(adapter);
    }

    /**
     * The empty view follows the size of the collection passed in, e.g. an empty list shows it;
     * the adapter applies the results later on the UI thread.
     */
    public void showResults(Collection<MessageItem> results) {
        adapter.setResults(results);
        emptyView.setVisibility(results.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // For a finishing host no view is built, and onActivityCreated also returns early, so
        // adapter and listView stay null.
        if (isHostFinishing()) {
            return null;
        }

        View layout = inflater.inflate(R.layout.fragment_search_result, container, false);
        listView = (GestureLinearView) ViewUtils.findChildView(layout, R.id.list);
        QuickScrollView quickScroll = (QuickScrollView) ViewUtils.findChildView(layout, R.id.list_quick_scroll_view);
        // This fragment supplies the quick-scroll section titles through getSectionTitle.
        listView.setupQuickScroll(quickScroll, this, true);
        emptyView = (MessageListEmptyView) ViewUtils.findChildView(layout, R.id.empty_view);
        emptyView.setState(8);
        emptyView.setVisibility(View.GONE);

        final AttachmentBitmapWorker cache = host.getCache();
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Pause cache work while the list is settling.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    cache.setPauseWork(true);
                } else {
                    // Idle and dragging both let the cache resume work.
                    cache.setPauseWork(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Zero-distance callbacks, such as those after a layout pass, are not reported to
                // the host as scrolling.
                if (dx != 0 || dy != 0) {
                    host.onScrolled();
                }
            }
        });
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isHostFinishing()) {
            return;
        }

        // The deferred build has to run before the saved-state block below, which reads the
        // adapter's item count.
        if (pendingLoad) {
            setupAdapter();
            pendingLoad = false;
        }
        // Reads back the same keys onSaveInstanceState writes, defaulting each flag to false.
        if (savedInstanceState != null) {
            searchFinished = savedInstanceState.getBoolean("EXTRA_SEARCH_FINISHED", false);
            searchSucceeded = savedInstanceState.getBoolean("EXTRA_SEARCH_SUCCESS", false);
            firstShowDone = savedInstanceState.getBoolean("EXTRA_SEARCH_FIRST_SHOW", false);

            boolean empty = adapter.getItemCount() == 0;
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void initViews(View fragmentView) {
        // listView is null when onCreateView stopped early for a finishing host, so no listener is
        // set then.
        if (listView != null) {
            // The list stops scrolling and hides its quick-scroll thumb when the host pauses.
            setListener(new LifecycleListener() {
                @Override
                public void onResumed() {
                    // The thumb shows again with the next scroll, so resuming needs no step.
                }

                @Override
                public void onPaused() {
                    listView.onPaused();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.onPageStart(getContext(), "SearchResult");
    }

    @Override
    public void onPause() {
        super.onPause();

        AnalyticsTracker.onPageStop(getContext(), "SearchResult");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("EXTRA_SEARCH_FINISHED", searchFinished);
        outState.putBoolean("EXTRA_SEARCH_SUCCESS", searchSucceeded);
        outState.putBoolean("EXTRA_SEARCH_FIRST_SHOW", firstShowDone);
    }

    public void addResult(MessageItem itemDetails) {
        adapter.addResult(itemDetails);
    }

    public void onSubmit(String keyword) {
        adapter.setKeyword(keyword);
    }

    /**
     * Starts a new search round: cancel is lifted, the empty view hidden and the footer put in its
     * syncing state.
     */
    public void resetSearch() {
        stopped = false;
        emptyView.setVisibility(View.GONE);
        searchFinished = false;
        adapter.captureVisibleIds();
   }

    /**
     * Example: visible=true and hasMore=false shows the empty view; any other pair hides it.
     * hasMore also decides whether the footer stays for loading more.
     */
    public void onSearchDone(boolean hasMore, boolean visible) {
        if (stopped) {
            clearResults();
        } else {
            searchFinished = true;
            searchSucceeded = true;
            adapter.notifyDataSetChanged(hasMore);
            if (visible && !hasMore) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The footer turns to its error state, and searchSucceeded=false makes its click call onRetry.
     */
    public void onSearchError() {
        searchFinished = true;
        adapter.clearEntityListeners();
        searchSucceeded = false;
    }

    /**
     * stopped makes a later onSearchDone clear the list too rather than show results.
     */
    public void onSearchCancel() {
        stopped = true;
        clearResults();
     }

    @Override
    public String getSectionTitle(int position) {
        return adapter.getItemLabel(position);
    }

    /**
     * Implemented by the host the fragment attaches to; the fragment reaches it through host.
     */
    interface Callback {
        AttachmentBitmapWorker getCache();

        String getKeyword();

        void onLoadMore();

        void onScrolled();

        void onRetry();
    }
}
