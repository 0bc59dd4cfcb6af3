/*
 * Grid variant of AttachmentMenuView. In compact mode, applySizes turns the whole view, not an
 * inner container, into a square of the thumbnail size.
 */
package com.eldaren.email.widget.attachment;

import android.content.Context;
import android.view.ViewGroup;

public class SquareAttachmentView extends AttachmentMenuView {
    public SquareAttachmentView(Context context, ViewSpec spec) {
        super(context, spec, false);
    }

    @Override
    boolean isAsync() {
        return true;
    }

    @Override
    boolean isInRecyclerView() {
        return true;
    }

    @Override
    protected void applySizes() {
        super.applySizes();
        if(compact){
            // This is null before the view has layout params, in which case the resize is skipped.
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if(layoutParams != null){
                layoutParams.height = layoutParams.width = AttachmentSizes.getInstance().getThumbnailSize();
                setLayoutParams(layoutParams);
            }
        }
    }
}
