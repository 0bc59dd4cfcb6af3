/*
 * Grid-style reader tile that, after the base scaling, sizes its whole view as a square from the
 * observer's multi-view size.
 */
package com.eldaren.email.widget.attachment;

import android.content.Context;
import android.view.ViewGroup;

public class AttachmentListMultiView extends AttachmentReaderView {
    public AttachmentListMultiView(Context context, AttachmentView.AttachmentViewParams params) {
        super(context, params, false);
    }

    @Override
    boolean isEditable() {
        return true;
    }

    @Override
    boolean isClickEnabled() {
        return true;
    }

    @Override
    protected void applyScaleToLayout() {
        super.applyScaleToLayout();

        if (scaleEnabled) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            // Layout params stay null until the view is given some or added to a parent, so
            // scaling is skipped then.
            if (lp == null) {
                return;
            }
            int size = AttachmentViewScaleObserver.getInstance().getMultiViewSize();
            lp.width = lp.height = size;
            setLayoutParams(lp);
        }
    }
}
