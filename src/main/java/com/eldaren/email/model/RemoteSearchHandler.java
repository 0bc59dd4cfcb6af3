/*
 * Drives a remote search through a Searcher on a serial executor and records its TaskState2. The
 * volatile searcher field acts as the token for the current search: startSearch cancels and
 * replaces it, and the queued task runs only if it is still current. The handler passes itself to
 * the searcher, so onLoaded and onFinished update the status before forwarding to the stored
 * listener, and setCallback later fetches further results from the same searcher.
 */
package com.eldaren.email.model;

import com.eldaren.email.sync.model.Cancellable;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.TaskState2;
import com.eldaren.email.sync.fetch.FetchSpec;
import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.task.Task;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.search.RemoteSearcher;
import com.eldaren.email.model.search.Searcher;
import com.eldaren.email.async.TaskExecutor;

import java.util.List;

/**
 * Runs a remote search on a folder and relays results to one listener. Each call to startSearch or
 * setCallback replaces that listener.
 */
public class RemoteSearchHandler implements Cancellable, Container.ContainerCallback {
    private SearchFilter query;
    private Container search;
    private FetchSpec mailbox;
    private volatile Searcher searcher;
    private TaskState2 status;
    private Container.ContainerCallback listener;

    public RemoteSearchHandler(Container search, SearchFilter query, FetchSpec mailbox) {
        this.search = search;
        this.query = query;
        this.mailbox = mailbox;
    }

    public void startSearch(Container.ContainerCallback listener) {
        if (searcher != null) {
            searcher.cancel();
            searcher = null;
        }
        // The container must be a Folder; the cast throws ClassCastException otherwise.
        final Searcher current = new RemoteSearcher((Folder) search);
        // The local copy lets the queued task tell whether it still belongs to the latest search.
        searcher = current;
        this.listener = listener;
        TaskExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                // cancel() or a later startSearch may replace the searcher before this queued
                // task runs, and the search is then skipped.
                if (searcher != current) {
                    status = TaskState2.CANCEL;
                    return;
                }
                status = TaskState2.RUNNING;
                if (Logger2.DEBUG) {
                    Logger2.info("RemoteSearchHandler", "Remote search started. ");
                }
                if (query == null) {
                    return;
                }
                // The handler itself is the callback, so results come back through onLoaded and
                // onFinished below.
                current.search(mailbox, query.getCount(), RemoteSearchHandler.this);
            }
        }, Task.TaskPriority.UI);
    }

    @Override
    public void setCallback(Container.ContainerCallback listener) {
        // Acts only when no search is running and a searcher exists; otherwise the call does
        // nothing and the old listener stays. For example, after onFinished reports SUCCESS with
        // more results, this fetches the next batch.
        if (status != TaskState2.RUNNING && searcher != null) {
            this.listener = listener;
            TaskExecutor.executeSerial(new Runnable() {
                @Override
                public void run() {
                    // Read again inside the task because cancel may have cleared the field after
                    // the guard passed.
                    Searcher current = searcher;
                    if (current == null) {
                        return;
                    }
                    status = TaskState2.RUNNING;
                    current.fetchNext(RemoteSearchHandler.this);
                }
            }, Task.TaskPriority.UI);
        }
    }

    @Override
    public void cancel() {
        if (searcher != null) {
            searcher.cancel();
            // Clearing the field also makes a startSearch task still in the queue mark CANCEL and
            // skip its search.
            searcher = null;
        }
    }

    @Override
    public TaskState2 getStatus() {
        return status;
    }

    @Override
    public void onLoaded(List<MessageItem> messageCollection) {
        // Requires startSearch or setCallback to have set a listener first.
        listener.onLoaded(messageCollection);
    }

    @Override
    public void onFinished(Task.TaskResult raw, boolean hasMoreResult) {
        if (Logger2.DEBUG) {
            Logger2.info("RemoteSearchHandler", "Remote search finished : " + raw + " , hasMore: " + hasMoreResult);
        }
        // Status is set before forwarding, so the listener sees the final state through getStatus.
        switch (raw.getType()) {
            case SUCCESS:
                status = TaskState2.SUCCESS;
                break;
            case FAIL:
                status = TaskState2.FAIL;
                break;
            case CANCEL:
                status = TaskState2.CANCEL;
                break;
        }

        listener.onFinished(raw, hasMoreResult);
    }
}
