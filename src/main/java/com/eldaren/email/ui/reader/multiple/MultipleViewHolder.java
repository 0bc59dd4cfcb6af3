package com.eldaren.email.ui.reader.multiple;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.eldaren.email.ui.reader.block.ReaderItem;
import com.eldaren.email.ui.reader.widget.ConversationOverlayView;

/**
 * Item views must be ConversationOverlayView instances; any other view is rejected at
 * construction.
 */
public class MultipleViewHolder extends RecyclerView.ViewHolder {

    ConversationOverlayView overlayView;

    public MultipleViewHolder(View itemView) {
        super(itemView);
        if (!(itemView instanceof ConversationOverlayView)) {
            throw new IllegalArgumentException("The itemView is not a IConversationOverlayView");
        }
        this.overlayView = (ConversationOverlayView) itemView;
    }

    public void bind(ReaderItem item) {
        // A ClassCastException from onItem is printed and swallowed, so the view keeps its
        // previous content.
        try {
            this.overlayView.onItem(item);
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }

    }
}
