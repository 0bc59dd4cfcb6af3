package com.eldaren.email.ui.preview;

/**
 * Unlike the request delegate, failure carries no exception.
 */
public interface FilePreviewUploadTask$FilePreviewUploadDelegate {
    void onSuccess(int replyCode, int picCount, String picExtension);

    void onFailure();

    void onCancelled();
}
