/*
 * Status row at the end of search results that offers to load more messages and shows a
 * search-specific error text on failure.
 */
package com.eldaren.email.ui.search.item;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.list.info.StatusItem;

public class SearchLoadMoreItem extends StatusItem{
    private boolean loadingMore = false;

    public SearchLoadMoreItem(){
        setState(State.IDLE);
    }

    @Override
    protected int getTextResId() {
        return R.string.message_list_load_more_messages_action;
    }

    @Override
    protected int getErrorResId() {
        return R.string.status_search_error;
    }

    public void setLoadingMore(boolean loading){
        loadingMore = loading;
    }

    @Override
    public boolean isEnabled(){
        return loadingMore;
    }
}
