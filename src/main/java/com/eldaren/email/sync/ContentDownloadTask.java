package com.eldaren.email.sync;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.session.Pager;
import com.eldaren.email.task.Task;
import com.eldaren.email.model.Account2;
import com.eldaren.email.eas.ProtocolVersion;
import com.eldaren.email.protocol.eas.http.HttpRequest;
import com.eldaren.email.sync.eas.EasRequestJob;
import com.eldaren.email.async.TaskExecutor;

/**
 * Wraps one HttpRequest in an EasRequestJob and forwards each result to the listener given at
 * construction. The request URL doubles as the key.
 */
public class ContentDownloadTask implements Folder.FolderListener, Folder.OperationCallback{

    private HttpRequest request;
    private Account2 source;
    private Task currentTask;
    private int resultCode;
    private int bytesTransferred;
    private Folder.FolderListener callback;


    public ContentDownloadTask(Account2.EasAccount source, String requestUri, int connectionTimeout, int readTimeout,
                               boolean supportRange, Folder.FolderListener listener){
        this.source = source;
        HttpRequest.RequestOptions options = null;
        // Options stay null unless range support is requested and the parsed protocol version is
        // at least 141.
        if(supportRange && 141 <= ProtocolVersion.parse(source.getProtocolVersion())) {
            // The first argument is 100 * 1024 = 102400.
            options = HttpRequest.createOptions(100 * 1024, readTimeout);
        }
        this.request = new HttpRequest(requestUri, connectionTimeout, readTimeout, options);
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
    public String getKey() {
        return request.getUrl();
    }

    public void start(){
        // An empty URL or a page size outside 1..100 is reported to the listener as a null-pager
        // result.
        if(TextUtils2.isEmpty(request.getUrl())
                || request.getPageSize() <= 0
                || request.getPageSize() > 100){
            notifyCallback(callback);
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
     * The failure is keyed by the request URL, the same value getKey returns.
     */
    private void notifyCallback(Folder.FolderListener callback){
        if(callback != null){
            callback.onSearchResult(request.getUrl(), null);
        }
    }
}
