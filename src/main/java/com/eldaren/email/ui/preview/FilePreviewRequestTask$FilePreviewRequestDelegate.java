package com.eldaren.email.ui.preview;

/**
 * Called from onPostExecuteUi or onCancelUi. The exception may be null, for example when the file is
 * over the size limit.
 */
public interface FilePreviewRequestTask$FilePreviewRequestDelegate {
    void onSuccess(int replyCode, int picCount, String picExtension);

    void onFailure(Exception exception);

    void onCancelled();
}
