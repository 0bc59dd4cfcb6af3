package com.eldaren.email.ui.preview;

import com.eldaren.email.widget.CustomScrollView;
import com.eldaren.email.widget.CustomScrollView.OnScrollListener;

class FilePreviewFragment$FilePreviewScrollListener implements CustomScrollView.OnScrollListener {
    final FilePreviewFragment fragment;

    FilePreviewFragment$FilePreviewScrollListener(FilePreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // A scroll caused by scaling has already been applied to the matrix.
        if (this.fragment.skipNextScroll) {
            this.fragment.skipNextScroll = false;
            this.fragment.previewLayout.updateShowRect(this.fragment.matrixValues, false);
        } else {
            // The translation moves opposite to the scroll. Scrolling 10 px right shifts it by
            // -10.
            this.fragment.matrix.postTranslate(oldl - l, oldt - t);
            this.fragment.matrix.getValues(this.fragment.matrixValues);
            this.fragment.previewLayout.updateShowRect(this.fragment.matrixValues, true);
        }
        // Taps toggle the action bar only when a scroll change happened while not scrolling.
        this.fragment.showActionBarOnTap = !this.fragment.scrollView.isScrolling();
    }
}
