package com.eldaren.email.ui.preview;

import android.view.ScaleGestureDetector;

class FilePreviewFragment$FilePreviewScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final FilePreviewFragment fragment;

    FilePreviewFragment$FilePreviewScaleListener(FilePreviewFragment previewFragment) {
        fragment = previewFragment;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Factors within 0.01 of 1 are ignored. The new scale is clamped to [1, 4]. For example,
        // 3.5 × 1.2 = 4.2 becomes 4.
        if (Math.abs(detector.getScaleFactor() - 1) > 0.01f) {
            float newScale = fragment.currentScale * detector.getScaleFactor();
            newScale = newScale > 4 ? 4 : newScale < 1 ? 1 : newScale;
            fragment.scaleAt(newScale, detector.getFocusX(), detector.getFocusY());
            return true;
        }
        return false;
    }
}
