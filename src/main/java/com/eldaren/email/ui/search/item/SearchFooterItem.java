/*
 * Footer for search results: its idle text says more pages remain, its error text reports no
 * connection, and hasMore returns the flag set through setLoading.
 */
package com.eldaren.email.ui.search.item;

import com.eldaren.email.R;
import com.eldaren.email.ui.list.item.ListFooterItem;
import com.eldaren.email.ui.list.item.ListFooterItem.LoadState;

public class SearchFooterItem extends ListFooterItem {

    /**
     * Starts IDLE, so the footer shows the more-pages text until it is told otherwise.
     */
    public SearchFooterItem() {
        setLoadState(LoadState.IDLE);
    }

    @Override
    protected int getIdleTextResId() {
        return R.string.more_pages_remain;
    }

    @Override
    protected int getErrorTextResId() {
        return R.string.list_error_text_no_connection;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public boolean hasMore() {
        return loading;
    }

    private boolean loading = false;
}
