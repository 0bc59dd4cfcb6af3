/*
 * Runs paged recipient searches against a remote folder and reports results to a listener.
 * performSearch decides for each query whether to reuse the last resolved results, start a request
 * at once or post it with a 500 ms delay on a main-thread handler. At most two requests are
 * tracked, current and pending. Results are moved to the main thread and matched to a request by
 * query text in onResult, which updates lastResolvedQuery, offset and hasMore. No search runs
 * until a session is set.
 */
package com.eldaren.email.ui.writer.recipient;

import android.os.Handler;
import android.os.Looper;

import com.eldaren.email.exchange.eas.itemsearch.ItemSearchRequest;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.session.Pager;
import com.eldaren.email.sync.session.ServerConfig;

import java.util.List;

class RecipientSearcher {
    interface SearchListener {
        void onResults(String query, List<ServerConfig> results, int from, boolean refresh, boolean hasMore);

        void onNoResults();

        void onCacheHit(boolean showMore);
    }


    private final Handler handler = new Handler(Looper.getMainLooper());
    private SearchListener listener;
    private Folder.RemoteFolder remoteFolder;
    private Folder.SearchHandle currentRequest;
    private Folder.SearchHandle pendingRequest;
    private boolean hasMore;
    private String query = "";
    private int offset;

    RecipientSearcher(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Leaving a session cancels both requests and any posted search and drops the cached query;
     * query, offset and hasMore are kept.
     */
    void setSession(Folder.RemoteFolder session) {
        if (remoteFolder != session) {
            if (remoteFolder != null) {
                cancelCurrent();
                cancelPending();
                handler.removeCallbacksAndMessages(null);
                onContentChanged();
            }

            remoteFolder = session;
        }
    }

    boolean hasSession() {
        return remoteFolder != null;
    }

    /**
     * A new search starts from offset 0, while searchAgain keeps the offset set by the last result
     * so that it fetches the next page.
     */
    void startSearch(String query) {
        offset = 0;
        performSearch(query);
    }

    void searchAgain() {
        performSearch(query);
    }

    private void performSearch(String query) {
        if (hasSession()) {
            String previousQuery = this.query;
            this.query = query;

            // Recorded before any cancelling, so a request that was in flight forces the delayed
            // path even if it is cancelled here.
            boolean hasPendingWork = false;
            if (currentRequest != null) {
                hasPendingWork = true;
                // An in-flight request survives only when the new query extends its query; for
                // example current "ab" survives typing "abc" but not "ax".
                boolean currentCanDispatch = query.startsWith(currentRequest.getQuery());
                if (!currentCanDispatch) {
                    cancelCurrent();
                }

                if (pendingRequest != null) {
                    boolean canDispatch = currentCanDispatch
                                          && query.startsWith(pendingRequest.getQuery());
                    if (!canDispatch) {
                        cancelPending();
                    }
                }
            }

            cancelSearchTask();
            if (!ItemSearchRequest.isValidQuery(query)) {
                onContentChanged();
                listener.onResults(query, null, 0, true, false);
            } else if (!(lastResolvedQuery != null && (!hasMore && query.startsWith(lastResolvedQuery) || offset == 0 && query.equals(lastResolvedQuery)))) {
                boolean canDispatch = query.startsWith(previousQuery);
                // Run at once only when narrowing the query with no request in flight; otherwise debounce.
                if (canDispatch && !hasPendingWork) {
                    searchTask.run();
                } else {
                    handler.postDelayed(searchTask, 500);
                }
            } else {
                cancelCurrent();
                cancelPending();
                listener.onCacheHit(hasMore);
            }
        }
    }

    private Runnable searchTask = new Runnable() {
        @Override
        public void run() {
            // Asks for 20 items. A third request cancels and replaces the pending one, so the
            // current request is never dropped here.
            Folder.SearchHandle request = remoteFolder.search(query, offset, 20, false, resultCallback);
            if (currentRequest == null) {
                currentRequest = request;
            } else if (pendingRequest == null) {
                pendingRequest = request;
            } else {
                pendingRequest.cancel();
                pendingRequest = request;
            }
        }
    };

    private void cancelSearchTask() {
        handler.removeCallbacks(searchTask);
    }

    private Folder.FolderListener resultCallback = new Folder.FolderListener() {
        @Override
        public void onSearchResult(final String searchQuery, final Pager page) {
            // Posting to the main looper makes onResult run on the main thread, the same thread
            // the delayed searchTask uses.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onResult(searchQuery, page);
                }
            });
        }
    };

    private String lastResolvedQuery;

    private void onResult(String query, Pager page) {
        // A result that matches neither the current nor the pending query is ignored; when both
        // share a query, the current one takes the result.
        if (currentRequest != null && currentRequest.getQuery().equals(query)) {
            currentRequest = pendingRequest;
            pendingRequest = null;
            if (page != null && !page.hasNextPage()) {
                cancelCurrent();
                cancelSearchTask();
            }
        } else if (pendingRequest != null && pendingRequest.getQuery().equals(query)) {
            // An answer to the pending request supersedes the older current one, which is
            // cancelled once a page has arrived.
            pendingRequest = null;
            if (page != null) {
                cancelCurrent();
                if (!page.hasNextPage()) {
                    cancelSearchTask();
                }
            }
        } else {
            return;
        }


        boolean fresh = currentRequest == null;
        if (page != null) {
            lastResolvedQuery = query;
            // offset becomes the page index after the returned page, which searchAgain then asks
            // for.
            offset = page.getPageIndex() + 1;
            hasMore = page.hasNextPage();

            listener.onResults(query, page.getItems(), page.getOffset(), fresh, page.hasNextPage());
        } else if (fresh) {
            listener.onNoResults();
        }

    }

    private void onContentChanged() {
        lastResolvedQuery = null;
    }

    private void cancelCurrent() {
        if (currentRequest != null) {
            currentRequest.cancel();
            currentRequest = null;
        }
    }

    private void cancelPending() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }
}
