/*
 * Item-change listener that also receives items of one ReaderItem subtype.
 */
package com.eldaren.email.ui.reader.widget;

import com.eldaren.email.ui.reader.block.ReaderItem;

public interface TypedItemCallback<T extends ReaderItem> extends ReaderItem.ItemChangeListener {
    public void onItem(T item);
}
