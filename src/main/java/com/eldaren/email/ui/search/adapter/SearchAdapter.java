/*
 * Shows message search results in a RecyclerView and turns each IMessage into a SearchItem that
 * highlights the query in the theme's highlight color. updateResults replaces all results: it
 * moves to the UI thread, stores the collection and rebuilds the display list in showResults.
 * appendMessage adds one message at a time instead. One SearchFooterItem reports paging and sync
 * state through showSyncing, showError and setHasMore, and footer clicks go to whatever listener
 * is set when the click happens.
 */
package com.eldaren.email.ui.search.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.EmailActivity;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter.FooterViewHolder;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter.UpdateItemCommand;
import com.eldaren.email.ui.list.item.DisplayItem;
import com.eldaren.email.ui.list.item.ListFooterItem.LoadState;
import com.eldaren.email.ui.list.view.EmailItemView;
import com.eldaren.email.ui.list.view.ListFooterView;
import com.eldaren.email.ui.search.item.SearchFooterItem;
import com.eldaren.email.ui.search.item.SearchItem;

import java.util.ArrayList;
import java.util.Collection;

public class SearchAdapter extends BaseEmailAdapter<Object, SearchFooterItem> {
    public SearchAdapter(EmailActivity activity, IBaseAccount account) {
        super(activity, account);
        this.account = account;
        highlightColor = resolveHighlightColor(this.activity);
        selectMode = false;
        // Only EmailItemView clicks log the statistics event and open the reader; clicks on any
        // other view are ignored.
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof EmailItemView) {
                    UmengStatistics.trackEvent(SearchAdapter.this.activity, "search_result", "open_result_mail");
                    SearchAdapter.this.activity.openReader(((EmailItemView) v).getEntity());
                }
            }
        };
        setFooterItem(new SearchFooterItem());
    }

    public void setFooterClickListener(View.OnClickListener listener) {
        footerClickListener = listener;
    }

    private int resolveHighlightColor(Context context) {
        TypedValue typedValue = new TypedValue();
        // Reads the snippet_highlight theme attribute and falls back to red when the theme leaves
        // it unset; the array is recycled once the color is read.
        TypedArray array = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.snippet_highlight});
        int color = array.getColor(0, Color.RED);
        array.recycle();
        return color;
    }

    /**
     * The query is read only when items are created, so set it before results are shown or items
     * built earlier keep the old highlight.
     */
    public void setSearchQuery(String query) {
        this.searchQuery = query;
    }

    public void updateResults(final Collection<IMessage> results) {
        // Running on the UI thread keeps pendingResults and the display list from changing off the
        // main thread, so callers on any thread may use this method.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pendingResults = results;
                showResults();
            }
        });
    }

    public void appendMessage(IMessage result) {
        super.addEntity(result);
    }

    @Override
    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        ListFooterView footerView = new ListFooterView(activity);
        // The listener field is read on each click rather than captured here, so
        // setFooterClickListener may be called after the footer view exists; while the field is
        // null, the click does nothing.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (footerClickListener != null) {
                    footerClickListener.onClick(v);
                }
            }
        });
        return new FooterViewHolder(footerView);
    }

    @Override
    protected void onBindViewHolder2(RecyclerView.ViewHolder holder, int position) {
        ((ListFooterView) holder.itemView).bindItem(getFooterItem());
    }

    @Override
    protected IMessage getMessageOf(IEntityBase entity) {
        return (IMessage) entity;
    }

    @Override
    protected void loadItems() {
    }

    @UiThread
    public void showResults() {
        // A fresh collection is built each time, so earlier results are dropped rather than
        // merged; pendingResults starts empty, so calling this before any update shows no rows.
        displayCollection = createDisplayCollection();
        for (IMessage message : pendingResults) {
            displayCollection.add(message);
        }
        notifyDataChanged();
    }

    @Override
    protected void clearDisplayItems() {
    }

    public void showSyncing() {
        addFooterItem();
        getFooterItem().setLoadState(LoadState.SYNCING);
        notifyFooterChanged();
    }

    public void showError() {
        addFooterItem();
        getFooterItem().setLoadState(LoadState.ERROR);
        notifyFooterChanged();
    }

    /**
     * The flag is stored on the footer item, where hasMore reads it; true adds the footer if it is
     * absent and false removes it, and in both cases the load state goes back to IDLE before the
     * footer is redrawn.
     */
    public void setHasMore(boolean hasMore) {
        getFooterItem().setLoading(hasMore);
        if (!hasFooterItem() && hasMore) {
            addFooterItem();
        } else if (!hasMore) {
            removeFooterItem();
        }
        getFooterItem().setLoadState(LoadState.IDLE);
        notifyFooterChanged();
    }

    @Override
    protected void applyToEntities(Collection<IEntityBase> entities, UpdateItemCommand command, boolean single) {
        // The single flag is ignored, and the command runs on each entity given.
        for (IEntityBase entity : entities) {
            command.apply(entity);
        }
    }

    @Override
    protected DisplayItem createItem(IEntityBase entity) {
        return new SearchItem(account, (IMessage) entity, searchQuery, highlightColor);
    }

    @Override
    public boolean accept(IEntityBase entity) {
        return true;
    }

    private final int highlightColor;
    private String searchQuery;
    Collection<IMessage> pendingResults = new ArrayList<>();
    View.OnClickListener footerClickListener;
}
