/*
 * Runs a search on the server through the account's worker, collecting hits in a search mailbox
 * found through getMessageAt(8). search resets the paging state and reuses or replaces that
 * mailbox; fetchNext then asks for further pages using the saved query, offset and pageSize, so it
 * must follow a search. searchRemote keeps issuing follow-up requests while the worker reports
 * more results and no cancel has happened. cancel stops the worker's download and deletes the
 * search mailbox.
 */
package com.eldaren.email.model.search;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.task.Task.TaskResult;
import com.eldaren.email.sync.model.Container.ContainerCallback;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.fetch.FetchRequest;
import com.eldaren.email.sync.fetch.FetchSpec;
import com.eldaren.email.d.protocol.SearchFilter;

import java.util.List;

public class RemoteSearcher extends CancelableSearcher {
    /**
     * Results per request for the first page and for each follow-up chained inside searchRemote.
     */
    private static final int SEARCH_PAGE_SIZE = 25;

    /**
     * offset and pageSize, together with searchFolder and searchQuery, carry state from search to
     * later fetchNext calls.
     */
    private int offset;
    private int pageSize;
    private Mailbox searchFolder;
    private FetchRequest searchQuery;
    private Folder account;

    public RemoteSearcher(Folder account) {
        this.account = account;
    }

    @Override
    public void search(final FetchSpec keywords, int fetchCount, final ContainerCallback callback) {
        // An invalid account finishes at once with SUCCESS and nothing loaded; callback may be
        // null here.
        if (!account.isValid()) {
            if (callback != null) {
                callback.onFinished(TaskResult.SUCCESS, false);
            }
            return;
        }
        try {
            if (keywords instanceof FetchRequest) {
                offset = 0;
                pageSize = fetchCount;
                searchQuery = (FetchRequest) keywords;
                SearchFilter filter = new SearchFilter(searchQuery.getValue(), offset, SEARCH_PAGE_SIZE, searchQuery.getKey());
                String query = filter.getQuery();
                searchFolder = (Mailbox) account.getMessageAt(8);
                boolean valid = false;
                if (searchFolder != null) {
                    // The folder is reused only when the filter's start is not 0 and its name
                    // after the 19-character prefix, taken by substring(19), equals the query
                    // ignoring case.
                    if (filter.getStart() != 0 && searchFolder.getName().startsWith("__search_mailbox___")) {
                        int plen = "__search_mailbox__".length()+1;
                        String oldquery = searchFolder.getName().substring(plen);
                        if (oldquery.equalsIgnoreCase(query)) {
                            valid = true;
                        }
                    }
                    // Any other existing search folder is deleted so the query gets a fresh one.
                    if (!valid){
                        searchFolder.delete();
                        searchFolder = null;
                    }
                }

                if (searchFolder == null) {
                    // The new folder is named after the query and is attached through Account2, so
                    // account must be an Account2.
                    searchFolder = Mailbox.createSearch(query);
                    ((Account2) account).addMailbox(searchFolder);
                }

                searchRemote(filter, callback, searchFolder);
            }
            else if (callback != null) {
                callback.onFinished(TaskResult.SUCCESS, false);
            }
        } catch (Throwable t) {
            Logger2.logException("RemoteSearcher", t, "Got error when doing remote search for account : " + account.getRemoteId() );
            if (callback != null) {
                callback.onFinished(TaskResult.failure(), false);
            }
        }
    }

    @Override
    public void fetchNext(final ContainerCallback callback) {
        if (!account.isValid()) {
            if (callback != null) {
                callback.onFinished(TaskResult.SUCCESS, false);
            }
            return;
        }
        // Requires an earlier search to have set searchQuery. The first call advances past the
        // SEARCH_PAGE_SIZE results of the search, later calls by pageSize, so with pageSize 10 the
        // offsets go 0, 25, 35.
        offset += (offset == 0) ? SEARCH_PAGE_SIZE : pageSize;
        SearchFilter filter = new SearchFilter(searchQuery.getValue(), offset, pageSize, searchQuery.getKey());

        searchRemote(filter, callback, searchFolder);
    }


    /**
     * Chains requests on the worker, forwarding every loaded batch; failures pass through with
     * hasMore false, and a cancel in mid-chain ends with CANCEL.
     */
    private void searchRemote(final SearchFilter filter, final ContainerCallback callback, final Mailbox folder) {
        ((Account2)account).getWorker().startSearch(filter, new ContainerCallback() {
            @Override
            public void onLoaded(List<MessageItem> items) {
                callback.onLoaded(items);
            }

            @Override
            public void onFinished(TaskResult status, boolean hasMore) {
                if (status.getType() != TaskResult.JobResultCode.SUCCESS) {
                    callback.onFinished(status, false);
                } else if (hasMore && !isCancelled()) {
                    // The next page starts where this one ended; a filter with start 0 and count
                    // 25 leads to start 25.
                    SearchFilter nextQuery = new SearchFilter(filter.getQuery(),
                            filter.getStart() + filter.getCount(),
                            SEARCH_PAGE_SIZE,
                            filter.getType()
                    );
                    searchRemote(nextQuery, callback, folder);
                } else if (!hasMore) {
                    callback.onFinished(status, false);
                } else {
                    callback.onFinished(TaskResult.CANCEL, false);
                }
            }
        }, folder);
    }

    @Override
    public void cancel() {
        // The flag is set first so an onFinished still in flight stops chaining; then the download
        // is stopped and the search mailbox deleted.
        super.cancel();
        ((Account2)account).getWorker().cancelDownload();
        Message2 searchMailbox = account.getMessageAt(8);
        if (null != searchMailbox) {
            ((Mailbox) searchMailbox).delete();
        }
    }
}
