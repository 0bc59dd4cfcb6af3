/*
 * Vertical RecyclerView for the mail list that answers quick-scroll queries by forwarding them to
 * its ListAdapter and LinearLayoutManager. setAdapter keeps a typed reference when the adapter is
 * a ListAdapter, and the data queries rely on that reference. They must therefore not be called
 * before such an adapter is set. A LoadingHeaderView is drawn as an item decoration until
 * removeLoadingHeader detaches it. The remaining methods walk the attached children and push
 * refresh or animation values into each ItemView.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.View;

import com.eldaren.email.core.model.ListItem;
import com.eldaren.email.log.AppLogger;
import com.eldaren.email.ui.gesture.quickscroll.QuickScrollable;
import com.eldaren.email.ui.list.adapter.ListAdapter;
import com.eldaren.email.ui.list.adapter.SelectableListAdapter;

import java.util.List;

public class EmailLinearView extends QuickScrollable.QuickScrollRecyclerView {
    private LoadingHeaderView loadingHeader;
    private ListAdapter listAdapter;
    private LinearLayoutManager layoutManager;

    public EmailLinearView(Context context) {
        this(context, null);
    }

    public EmailLinearView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmailLinearView(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);

        // Kept in a field so the position and scroll methods can call its
        // LinearLayoutManager-specific methods directly.
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setMeasurementCacheEnabled(true);
        setLayoutManager(layoutManager);

        loadingHeader = new LoadingHeaderView(context);
        // The loading header is an item decoration, not an adapter item, so it does not change
        // adapter positions.
        addItemDecoration(loadingHeader);
        // Turning off change animations means an item updated in place is redrawn instead of
        // cross-faded between old and new views.
        if (getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) getItemAnimator()).setSupportsChangeAnimations(false);
        }
    }

    @Override
    public int findFirstVisiblePosition(){
        // -1 is the same value as RecyclerView.NO_POSITION, so callers can treat both alike.
        return  layoutManager != null? layoutManager.findFirstVisibleItemPosition():-1;
    }

    @Override
    public int findLastVisiblePosition() {
        return  layoutManager != null? layoutManager.findLastVisibleItemPosition():-1;
    }

    public void removeLoadingHeader() {
        if (loadingHeader != null) {
            removeItemDecoration(loadingHeader);
        }
    }

    public int findFirstCompletelyVisiblePosition() {
        return layoutManager != null? layoutManager.findFirstCompletelyVisibleItemPosition():-1;
    }

    /**
     * Only attached children that are ItemViews are refreshed; other child views are skipped.
     */
    public void refreshItemViews() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ItemView) {
                ((ItemView) child).refresh();
            }
        }
    }

    public boolean isCheckModeEnabled() {
        // False when no adapter is set or it is not a SelectableListAdapter, since instanceof is
        // false for null.
        return listAdapter instanceof SelectableListAdapter && ((SelectableListAdapter) listAdapter)
                .isCheckModeEnabled();
    }

    @Override
    public boolean hasHeader() {
        // Like the other adapter queries below, this throws if no ListAdapter has been set yet.
        return listAdapter.hasHeader();
    }

    @Override
    public int getDataCount() {
        return listAdapter.getDataCount();
    }

    @Override
    public List<Integer> getDistinctPositions(){
        return listAdapter.getDistinctPositions();
    }

    @Override
    public int getItemCount() {
        return listAdapter.getItemCount();
    }

    @Override
    public String getItemTitle(int adapterPosition) {
        // With a header, the position is increased by one before lookup: position 4 reads
        // getTitle(5). Without a header, it reads getTitle(4).
        int firstPosition = listAdapter.hasHeader() ? adapterPosition + 1 : adapterPosition;
        return listAdapter.getTitle(firstPosition);
    }

    public ListItem getItem(int adapterPosition) {
        // Same one-step offset as getItemTitle when the adapter has a header.
        int firstPosition = listAdapter.hasHeader() ? adapterPosition + 1 : adapterPosition;
        return listAdapter.getListItem(firstPosition);
    }

    public void setChildrenAnimationValue(int value) {
        for (int i = 0; i < getChildCount(); i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof ItemView) {
                ((ItemView) childAt).setAnimationValue(value);
            }
        }
    }

    public void setCheckAnimationValue(int value) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ItemView) {
                ((ItemView) child).setCheckAnimationValue(value);
            }
        }
    }

    @Override
    public void scrollToPosition(int position) {
        if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
        }
    }

    @Override
    public void scrollToPositionWithOffset(int position, int offset) {
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(position, offset);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Absolute scrolling is logged and ignored; callers should use scrollToPosition or
        // scrollToPositionWithOffset instead.
        AppLogger.e(AppLogger.LogModule.APP, "RecyclerView does not support scrolling to an absolute position.");
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter type leaves listAdapter at its previous value, so the queries keep
        // reading the earlier ListAdapter.
        if (adapter instanceof ListAdapter) {
            this.listAdapter = (ListAdapter) adapter;
        }
    }
}
