/*
 * Searches messages already held on the device, for a Container that is either a MailStore or a
 * Folder. A DateRange is answered in memory: messages are gathered, sorted newest first, cut to
 * the range and delivered in batches of fetchCount. A FetchRequest goes to an index searcher
 * opened through IndexProxy, read in pages of 200 and regrouped into batches of fetchCount. Each
 * of the two paths reports its end through onFinished, and paging on with fetchNext is not
 * supported.
 */
package com.eldaren.email.model.search;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.index.IndexProxy;
import com.eldaren.email.platform.index.MessageSearcher;
import com.eldaren.email.task.Task.TaskResult;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Container.ContainerCallback;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.fetch.DateRange;
import com.eldaren.email.sync.fetch.FetchRequest;
import com.eldaren.email.sync.fetch.FetchSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalSearcher extends CancelableSearcher {
    /**
     * Rows requested from the index per query; a page shorter than this ends the loop.
     */
    private static final int SEARCH_PAGE_SIZE = 200;
    /**
     * Status of the latest in-memory search; only searchInMemory writes it.
     */
    private TaskResult lastStatus;
    private Container source;

    public LocalSearcher(Container source) {
        this.source = source;
    }

    @Override
    public void search(FetchSpec keywords, int fetchCount, ContainerCallback callback) {
        try {
            // A FetchSpec of any other type gets neither onLoaded nor onFinished.
            if (keywords instanceof DateRange) {
                searchInMemory((DateRange) keywords, fetchCount, callback);
            }
            else if (keywords instanceof FetchRequest) {
                searchDatabase((FetchRequest) keywords, fetchCount, callback);
            }
        } catch (Throwable t) {
            // Errors from either path, including ones thrown by the callback, are reported as a
            // failure.
            callback.onFinished(TaskResult.failure(), false);
        }
    }

    @Override
    public void fetchNext(ContainerCallback callback) {
        // A search here delivers every match before returning, so there is no next page to fetch.
        throw new UnsupportedOperationException();
    }

    private void searchInMemory(final DateRange dateRange, int fetchCount, final ContainerCallback callback) {
        final List<MessageItem> msgList = new ArrayList<MessageItem>();
        // A MailStore is filtered message by message through each message's folder, while any
        // other source must be a Folder or the cast fails; folders whose getAttempts() is 1 or 2
        // are skipped.
        if (source instanceof MailStore) {
            for (MessageItem e: ((MailStore)source).getAllMessages()) {
                if (e.getFolder().getAttempts() != 1 && e.getFolder().getAttempts() != 2) {
                    msgList.add(e);
                }
            }
        }
        else {
            Folder folder = (Folder) source;
            if (folder.getAttempts() != 1 && folder.getAttempts() != 2) {
                msgList.addAll(folder.getMessageList());
            }
        }
        // newest first
        Collections.sort(msgList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByTimestamp((MessageItem) o1, (MessageItem) o2);
            }

            public int compareByTimestamp(MessageItem e1, MessageItem e2) {
                long order = e1.getTimestamp() - e2.getTimestamp();
                // Returns -1 when e1 is newer so it sorts first; timestamps 40 and 30 give order
                // 10 and result -1.
                return order > 0 ? -1 : (order == 0 ? 0 : 1);
            }
        });
        int startIndex = 0, endIndex = -1;
        Long start = dateRange.getStart();
        final Long end = dateRange.getEnd();
        // startIndex becomes the first, newest, message not after end; with timestamps 50, 40, 30,
        // 20, 10 and end 35 it is 2.
        if (end != null) {
            startIndex = -1;
            for (int i = 0; i < msgList.size(); ++i) {
                if (msgList.get(i).getTimestamp() <= end) {
                    startIndex = i;
                    break;
                }
            }
        }
        // No message lies at or before end, which includes an empty list, so the search finishes
        // with nothing loaded.
        if (startIndex == -1) {
            lastStatus = TaskResult.SUCCESS;
            callback.onFinished(TaskResult.SUCCESS, false);
            return;
        }
        if (start == null) {
            endIndex = msgList.size()-1;
        }
        else {
            // Scans from the oldest back to startIndex for the last message not before start;
            // continuing the example, start 15 gives endIndex 3, so 30 and 20 are returned.
            for (int i = msgList.size()-1; i>=startIndex; --i) {
                if (msgList.get(i).getTimestamp() >= start) {
                    endIndex = i;
                    break;
                }
            }
        }

        // Nothing falls in the range, or the list is empty with no start bound, since size minus
        // one is then -1.
        if (endIndex == -1) {
            lastStatus = TaskResult.SUCCESS;
            callback.onFinished(lastStatus, false);
            return;
        }

        List<MessageItem> res = new ArrayList<MessageItem>();
        for (int i = startIndex; i <= endIndex; ++i) {
            MessageItem msg = msgList.get(i);
            res.add(msg);
            // A fresh list replaces the sent one rather than clearing it, so a list handed to
            // onLoaded is not changed afterward; a fetchCount of zero or less never matches, so
            // everything arrives in the final batch.
            if (res.size() == fetchCount) {
                callback.onLoaded(res);
                res = new ArrayList<MessageItem>();
            }
        }

        if (res.size() > 0) {
            callback.onLoaded(res);
        }

        lastStatus = TaskResult.SUCCESS;
        callback.onFinished(lastStatus, false);
    }


    private void searchDatabase(FetchRequest keywords, int fetchCount, ContainerCallback callback) {
        MessageSearcher searcher = null;
        try {
            // The searcher stays open for the whole loop and is closed in finally, with close
            // errors ignored.
            searcher = IndexProxy.getInstance().openSearcher(source);
            boolean isStillResult = true;
            List<MessageItem> pendingList = new ArrayList<MessageItem>();
            int offset = 0;
            // Cancellation is checked only between pages, so a page already fetched is still
            // delivered.
            while (isStillResult && !isCancelled()) {
                int end = offset + SEARCH_PAGE_SIZE;
                // The third argument is an end offset, not a count: queries cover 0 to 200, 200 to
                // 400, and so on.
                List<MessageItem> list = searcher.search(keywords, offset, end);
                for (MessageItem message : list) {
                    pendingList.add(message);
                    if (pendingList.size() == fetchCount) {
                        callback.onLoaded(pendingList);
                        pendingList = new ArrayList<MessageItem>();
                    }
                }
                // With 450 matches the third page returns 50 and ends the loop; exactly 400
                // matches cost one more query that returns none.
                if (list.size() < SEARCH_PAGE_SIZE) {
                    isStillResult = false;
                }
                offset = end;
            }

            // Leftovers are dropped once cancelled; 450 matches with fetchCount 100 give four full
            // batches and then 50 here.
            if (!isCancelled() && pendingList.size() > 0) {
                callback.onLoaded(pendingList);
            }
            if (isCancelled()) {
                callback.onFinished(TaskResult.CANCEL, false);
            } else {
                callback.onFinished(TaskResult.SUCCESS, false);
            }
        } catch (Throwable t) {
            Logger2.logException("LocalSearcher", t, "Error occurred when search for account : " + source.getId());
            callback.onFinished(TaskResult.failure(), false);

        } finally {
            if (searcher != null) {
                try {
                    searcher.close();
                } catch (Exception e) {
                    //NoOps
                }
            }
        }
    }
}
