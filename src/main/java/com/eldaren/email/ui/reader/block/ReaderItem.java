/*
 * Contract every reader row meets: a view type that carries its layout, a fold state, an optional
 * thread, a position, disposal and change listeners. ItemType picks which layout a row inflates.
 */
package com.eldaren.email.ui.reader.block;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.MessageItem;

public interface ReaderItem {
    public enum ItemType {
        CONVERSATION_HEADER(R.layout.conversation_header_view),
        CONVERSATION_FOOTER(R.layout.conversation_footer_view),
        MESSAGE_SNIPPET(R.layout.message_snippet_view),
        SUPER_COLLAPSED_BLOCK(R.layout.conversation_super_collapsed_block),
        MESSAGE(R.layout.message_view);

        private int layoutResId;
        ItemType(int layoutResId) {
            this.layoutResId = layoutResId;
        }

        /**
         * attachToRoot is false, so the caller, such as a RecyclerView, adds the returned view to
         * the parent.
         */
        public View inflateView(LayoutInflater inflater, ViewGroup parent) {
            return inflater.inflate(layoutResId, parent, false);
        }
    }

    /**
     * BaseItem starts rows at HIDE, and MessageItem.Builder defaults to FOLD.
     */
    enum FoldState {
        HIDE, FOLD, EXPAND
    }

    interface ItemChangeListener {
        void onItemChanged();
    }

    public ItemType getType();

    public FoldState getState();
    public void setState(FoldState state);

    /**
     * Rows that stand for no single thread may return null, as the conversation header does.
     */
    public MessageItem getThread();

    public int getPosition();

    public void dispose();

    public void addListener(ItemChangeListener listener);

    public void notifyListeners();
}
