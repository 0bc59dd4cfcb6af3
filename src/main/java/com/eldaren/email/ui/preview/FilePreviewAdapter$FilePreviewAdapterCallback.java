package com.eldaren.email.ui.preview;

/**
 * Receives page events from bindPageView. The callback is optional.
 */
public interface FilePreviewAdapter$FilePreviewAdapterCallback {
    void onPageZoomed(int index);

    void onPageLoadRequested(int index);
}
