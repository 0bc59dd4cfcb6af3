package com.eldaren.email.ui.preview;

import java.io.File;

/**
 * Receives a page task's outcome by page index, only while the activity is alive.
 */
public interface FilePreviewGetPicTask$FilePreviewGetPicDelegate {
    void onPageFailed(int index);

    void onPageDownloaded(File targetFile, int index);

    void onPageCancelled(int index);
}
