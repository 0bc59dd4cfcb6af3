/*
 * Adds an optional header row at position 0 and an optional footer row at the last position to a
 * RecyclerView adapter, each with its own negative view type. Create, bind and recycle calls are
 * routed to header, footer or item hooks. Create and recycle route by view type, and bind routes
 * by position. The header exists when getHeader is non-null. The footer needs both a non-null
 * footer item and the footerVisible flag, which showFooter and hideFooter toggle while notifying
 * the RecyclerView of the insert or removal. Subclasses supply getItemCount, and it must count the
 * header and footer rows, because the footer position is derived as getItemCount() - 1.
 */
package com.eldaren.email.ui.list.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class HeaderFooterAdapter<VH extends RecyclerView.ViewHolder, HeaderItem, T,
        FooterItem> extends RecyclerView.Adapter<VH> {
    /**
     * Negative constants stay distinct from -1, which getItemViewType returns for ordinary rows
     * unless a subclass overrides it.
     */
    private static final int HEADER_TYPE = -2;
    private static final int FOOTER_TYPE = -3;
    private HeaderItem header;
    private FooterItem footer;
    /**
     * Lets the footer be hidden and shown again without discarding the footer item.
     */
    private boolean footerVisible;

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        final VH vh;
        if (isHeaderViewType(viewType)) {
            vh = createHeaderViewHolder(parent, viewType);
        } else if (isFooterViewType(viewType)) {
            vh = createFooterViewHolder(parent, viewType);
        } else {
            vh = createItemViewHolder(parent, viewType);
        }
        return vh;
    }

    /**
     * The default returns no holder, so a subclass that has a header must override this.
     */
    protected VH createHeaderViewHolder(final ViewGroup parent, final int viewType) {
        return null;
    }

    protected VH createFooterViewHolder(final ViewGroup parent, final int viewType) {
        return null;
    }

    protected abstract VH createItemViewHolder(final ViewGroup parent, final int viewType);

    /**
     * Binding dispatches by position, unlike creation and recycling, which use the view type.
     */
    @Override
    public final void onBindViewHolder(VH holder, int position) {
        if (isHeaderPosition(position)) {
            bindHeaderViewHolder(holder, position);
        } else if (isFooterPosition(position)) {
            bindFooterViewHolder(holder, position);
        } else {
            bindItemViewHolder(holder, position);
        }
    }

    protected void bindHeaderViewHolder(VH holder, int position) {

    }

    protected void bindFooterViewHolder(VH holder, int position) {

    }

    protected abstract void bindItemViewHolder(VH holder, int position);

    /**
     * The holder's stored view type is used here because a holder being recycled may no longer
     * have a valid adapter position.
     */
    @Override
    public final void onViewRecycled(VH holder) {
        final int viewType = holder.getItemViewType();
        if (isHeaderViewType(viewType)) {
            recycleHeaderViewHolder(holder);
        } else if (isFooterViewType(viewType)) {
            recycleFooterViewHolder(holder);
        } else {
            recycleItemViewHolder(holder);
        }
    }

    protected void recycleHeaderViewHolder(VH holder) {

    }

    protected void recycleItemViewHolder(VH holder) {

    }

    protected void recycleFooterViewHolder(VH holder) {

    }

    @Override
    public int getItemViewType(final int position) {
        // Header and footer checks come first; every other position gets -1.
        int viewType = -1;

        if (isHeaderPosition(position)) {
            viewType = HEADER_TYPE;
        } else if (isFooterPosition(position)) {
            viewType = FOOTER_TYPE;
        }

        return viewType;
    }

    public HeaderItem getHeader() {
        return header;
    }

    public FooterItem getFooter() {
        return footer;
    }

    public void setFooter(final FooterItem footer) {
        this.footer = footer;
    }

    /**
     * 0 or 1; item positions are offset by this amount.
     */
    public int getHeaderCount() {
        return hasHeader() ? 1 : 0;
    }

    public final int getFooterPosition() {
        // With 10 items plus header and footer, getItemCount is 12, so the footer sits at 11; with
        // no footer shown, the result is -1.
        return !hasFooter() ? -1 : (getItemCount() - 1);
    }

    public void refreshFooter() {
        final int position = getFooterPosition();
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    /**
     * The flag is set before reading the position, so hasFooter is already true and the new last
     * index is returned. A repeated call does nothing. With a null footer item the flag is set but
     * nothing is inserted.
     */
    public void showFooter() {
        if (!footerVisible) {
            footerVisible = true;
            final int position = getFooterPosition();
            if (position != -1) {
                notifyItemInserted(position);
            }
        }
    }

    public void hideFooter() {
        // The position is read while the footer still counts, because once footerVisible is false
        // getFooterPosition returns -1. When no footer is shown, the flag is left unchanged.
        final int position = getFooterPosition();
        if (position != -1) {
            footerVisible = false;
            notifyItemRemoved(position);
        }
    }

    public boolean isHeaderPosition(final int position) {
        return hasHeader() && (position == 0);
    }

    public boolean isFooterPosition(final int position) {
        // Relies on getItemCount including the footer row.
        final int footerPos = getItemCount() - 1;
        return hasFooter() && (position == footerPos);
    }

    protected boolean isHeaderViewType(final int viewType) {
        return viewType == HEADER_TYPE;
    }

    protected boolean isFooterViewType(final int viewType) {
        return viewType == FOOTER_TYPE;
    }

    public boolean hasHeader() {
        return getHeader() != null;
    }

    public boolean hasFooter() {
        return getFooter() != null && footerVisible;
    }
}
