package com.eldaren.email.ui.preview;

import android.graphics.Bitmap;

/**
 * Notified by the adapter of data, page-load and page-invalidation events.
 */
public interface FilePreviewAdapter$FilePreviewDataObserver {
    void onDataChanged();

    void onPageLoaded(int index, Bitmap bitmap);

    void onPageInvalidated(int index);
}
