/*
 * Wraps each reader item view for the conversation RecyclerView and forwards every bound
 * ReaderItem to the view's own onItem.
 */
package com.eldaren.email.ui.reader.multiple;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.eldaren.email.ui.reader.block.ReaderItem;
import com.eldaren.email.ui.reader.widget.TypedItemCallback;

/**
 * Item views must be TypedItemCallback instances; any other view is rejected at
 * construction.
 */
public class MultipleViewHolder extends RecyclerView.ViewHolder {

    TypedItemCallback overlayView;

    public MultipleViewHolder(View itemView) {
        super(itemView);
        if (!(itemView instanceof TypedItemCallback)) {
            throw new IllegalArgumentException("The itemView is not a IConversationOverlayView");
        }
        this.overlayView = (TypedItemCallback) itemView;
    }

    /**
     * A ClassCastException from onItem is printed and swallowed, so a mismatched item does not
     * propagate to the adapter's binding.
     */
    public void bind(ReaderItem item) {
        try {
            this.overlayView.onItem(item);
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }

    }
}
