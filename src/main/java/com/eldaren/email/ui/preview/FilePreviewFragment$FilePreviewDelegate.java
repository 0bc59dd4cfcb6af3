package com.eldaren.email.ui.preview;

/**
 * Supplies the adapter. It is queried once, in onActivityCreated.
 */
public interface FilePreviewFragment$FilePreviewDelegate {
    FilePreviewAdapter getAdapter();
}
