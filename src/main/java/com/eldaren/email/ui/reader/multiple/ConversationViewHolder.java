/*
 * Holds one conversation row. The constructor rejects any item view that is not an
 * IConversationOverlayView by throwing IllegalArgumentException, and bind hands the item to that
 * view.
 */
package com.eldaren.email.ui.reader.multiple;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.View;

import com.eldaren.email.ui.reader.item.IConversationItem;
import com.eldaren.email.ui.reader.widget.IConversationOverlayView;

public class ConversationViewHolder extends RecyclerView.ViewHolder {
    IConversationOverlayView overlayView;
    public ConversationViewHolder(View itemView) {
        super(itemView);
        if(itemView instanceof IConversationOverlayView){
            this.overlayView = (IConversationOverlayView) itemView;
        } else{
            throw new IllegalArgumentException("The itemView is not a IConversationOverlayView");
        }
    }

    public void bind(IConversationItem conversationItem) {
        // A ClassCastException from setItem is printed and swallowed, so a mismatched item does
        // not crash the list.
        try {
            overlayView.setItem(conversationItem);
        } catch (ClassCastException classCast) {
            classCast.printStackTrace();
        }
    }
}
