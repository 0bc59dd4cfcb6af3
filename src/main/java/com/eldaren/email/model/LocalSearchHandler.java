/*
 * Runs a local search over one Container on the serial task executor and relays loaded items and
 * the final result to a listener. startSearch cancels any earlier searcher and records the new one
 * in searchTask, and the queued job runs only if that searcher is still current. Results come back
 * through this object's own callback methods. These set status and then forward to the listener
 * given to startSearch.
 */
package com.eldaren.email.model;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.search.LocalSearcher;
import com.eldaren.email.model.search.Searcher;
import com.eldaren.email.sync.model.Cancellable;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.TaskState2;
import com.eldaren.email.sync.fetch.FetchSpec;
import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.task.Task;
import com.eldaren.email.async.TaskExecutor;

import java.util.List;

public class LocalSearchHandler implements Cancellable, Container.ContainerCallback{
    private FetchSpec searchOptions;
    private Container searchProvider;
    private Container.ContainerCallback listener;
    private SearchFilter query;
    /**
     * Volatile because the queued job reads it on the executor thread while startSearch and cancel
     * change it on the caller's thread.
     */
    private volatile Searcher searchTask;

    /**
     * Null until the first queued job runs.
     */
    private TaskState2 status;

    public LocalSearchHandler(Container searchProvider, SearchFilter query, FetchSpec searchOptions) {
        this.searchProvider = searchProvider;
        this.query = query;
        this.searchOptions = searchOptions;
    }

    public void startSearch(Container.ContainerCallback listener) {
        if (searchTask != null){
            searchTask.cancel();
            searchTask = null;
        }
        final Searcher searcher = new LocalSearcher(searchProvider);
        searchTask = searcher;
        // Set before the job is queued, so it is in place before any callback can arrive.
        this.listener = listener;
        TaskExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                // A cancel() or a newer startSearch() before this runs replaces searchTask,
                // so this search is skipped and reported as cancelled.
                if (searchTask != searcher) {
                    status = TaskState2.CANCEL;
                    return;
                }
                status = TaskState2.RUNNING;
                if (Logger2.DEBUG)
                    Logger2.log("LocalSearchHandler", "Local search started. ");
                // With a null query no search runs and status stays RUNNING.
                if (query != null) {
                    searcher.search(searchOptions, query.getCount(), LocalSearchHandler.this);
                }
            }
        }, Task.TaskPriority.UI);
    }

    @Override
    public void setCallback(Container.ContainerCallback callback) {
        // Callbacks come from the listener given to startSearch; setting one this way always
        // throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancel() {
        // Clearing searchTask also makes a job that is still queued skip its search.
        if(searchTask != null){
            searchTask.cancel();
            searchTask = null;
        }
    }

    @Override
    public TaskState2 getStatus() {
        return status;
    }

    @Override
    public void onLoaded(List<MessageItem> instanceList) {
        // listener must already have been set by startSearch.
        listener.onLoaded(instanceList);
    }

    @Override
    public void onFinished(Task.TaskResult result, boolean hasMore) {
        if(Logger2.DEBUG){
            Logger2.log("LocalSearchHandler", "Local search finished : "+result + " , hasMore: "+hasMore);
        }
        // Result types other than these three leave status unchanged.
        switch (result.getType()){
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
        listener.onFinished(result, hasMore);
    }
}
