package com.eldaren.email.sync;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.session.Pager;
import com.eldaren.email.task.Task;
import com.eldaren.email.model.Account2;
import com.eldaren.email.exchange.eas.itemsearch.ItemSearchRequest;
import com.eldaren.email.sync.eas.EasRequestJob;
import com.eldaren.email.async.TaskExecutor;

/**
 * Wraps one directory search request in an EasRequestJob and forwards each result to the listener
 * given at construction. The query doubles as the request id.
 */
public class ContentDownloadTask implements Folder.FolderListener, Folder.SearchHandle{

    private ItemSearchRequest request;
    private Account2 source;
    private Task currentTask;
    private int resultCode;
    private int bytesTransferred;
    private Folder.FolderListener callback;


    public ContentDownloadTask(Account2.EasAccount source, String query, int pageIndex, int pageSize,
                               boolean isRefresh, Folder.FolderListener listener){
        this.source = source;
        this.request = new ItemSearchRequest(query, query, pageIndex, pageSize);
        this.resultCode = 0;
        this.bytesTransferred = 0;
        this.callback = listener;
    }

    @Override
    public void cancel() {
        if(null != currentTask){
            currentTask.cancel();
        }
    }

    @Override
    public String getQuery() {
        return request.getQuery();
    }

    public void start(){
        // An empty query or a page size outside 1..100 is reported to the listener as a
        // null-pager result.
        if(TextUtils2.isEmpty(request.getQuery())
                || request.getPageSize() <= 0
                || request.getPageSize() > 100){
            notifyCallback(callback);
            return;
        }
        currentTask = new EasRequestJob(source, request, this);
        TaskExecutor.executeSerial(currentTask, Task.TaskPriority.EMERGENCY);
    }

    @Override
    public void onSearchResult(String folderKey, Pager pager) {
        // A null pager leaves both counters unchanged but is still forwarded.
        if( pager != null) {
            resultCode = pager.getTotalCount();
            // Grows by one page size per non-null page; three pages of size 50 give 150.
            bytesTransferred += request.getPageSize();
        }

        if(callback != null) {
            callback.onSearchResult(folderKey, pager);
        }

    }

    /**
     * The failure is keyed by the query, the same value getQuery returns.
     */
    private void notifyCallback(Folder.FolderListener callback){
        if(callback != null){
            callback.onSearchResult(request.getQuery(), null);
        }
    }
}
