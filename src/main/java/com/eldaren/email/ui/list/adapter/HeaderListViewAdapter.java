/*
 * Base RecyclerView adapter that places an optional header at position 0 and an optional footer at
 * the last position, around the subclass's items. Positions map to view types -2 for the header,
 * -3 for the footer and -1 for items. Creation, binding and recycling are all dispatched by those
 * types to overridable hooks, and only item creation and binding are required. The header shows
 * when getHeader returns non-null. The footer needs both a footer item and the visible flag, which
 * showFooter and hideFooter toggle with matching insert and remove notices.
 */
package com.eldaren.email.ui.list.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class HeaderListViewAdapter<VH extends RecyclerView.ViewHolder, HeaderItem, T, FooterItem> extends RecyclerView.Adapter<VH> {
    private HeaderItem header;
    private FooterItem footer;
    private boolean footerVisible;

    /**
     * Final so subclasses cannot bypass the type dispatch; the default header and footer factories
     * return null, so a subclass that shows either must override the matching factory.
     */
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        VH holder;
        if(isHeaderViewType(viewType)){
            holder = createHeaderViewHolder(parent, viewType);
        } else if(isFooterViewType(viewType)){
            holder = createFooterViewHolder(parent, viewType);
        } else{
            holder = createItemViewHolder(parent, viewType);
        }

        return holder;
    }

    protected VH createHeaderViewHolder (ViewGroup parent, int viewType){
        return null;
    }

    protected VH createFooterViewHolder (ViewGroup parent, int viewType){
        return null;
    }

    protected abstract VH createItemViewHolder(ViewGroup parent, int viewType);

    public final void onBindViewHolder(VH holder, int position) {
        if(isHeaderPosition(position)){
            bindHeaderViewHolder(holder, position);
        } else if(isFooterPosition(position)){
            bindFooterViewHolder(holder, position);
        } else{
            bindItemViewHolder(holder, position);
        }
    }

    protected void bindHeaderViewHolder (VH holder, int position){}

    protected void bindFooterViewHolder (VH holder, int position){}

    protected abstract void bindItemViewHolder(VH holder, int position);

    /**
     * Dispatches to the header, footer or item hook by the view type returned from holder.getItemViewType().
     */
    @Override
    public final void onViewRecycled(VH holder){
        int viewType = holder.getItemViewType();
        if(isHeaderViewType(viewType)){
            onHeaderViewRecycled(holder);
        } else if(isFooterViewType(viewType)){
            onFooterViewRecycled(holder);
        } else{
            onItemViewRecycled(holder);
        }
    }

    protected void onHeaderViewRecycled(VH holder){}

    protected void onItemViewRecycled(VH holder){}

    protected void onFooterViewRecycled(VH holder){}

    @Override
    public int getItemViewType(int position){
        // Every position that is neither header nor footer maps to -1 here.
        int viewType = -1;
        if(isHeaderPosition(position)){
            viewType = -2;
        } else if(isFooterPosition(position)){
            viewType = -3;
        }

        return  viewType;
    }

    public HeaderItem getHeader() {
        return header;
    }

    public FooterItem getFooter() {
        return footer;
    }

    public void setFooter(FooterItem footer) {
        this.footer = footer;
    }

    public int getHeaderCount(){
        return  hasHeader() ? 1 : 0;
    }

    public final int getFooterPosition(){
        // The footer is counted as the last of getItemCount, so 11 rows with a footer put it at
        // position 10; -1 means no footer is showing.
        return  !hasFooter() ? -1 : getItemCount() - 1;
    }

    public void removeFooter(){
        int position = getFooterPosition();
        if(position != -1){
            notifyItemChanged(position);
        }
    }

    public void showFooter() {
        if(!footerVisible){
            // The flag is set first so getFooterPosition counts the footer and the insert notice
            // targets its slot; with no footer item set, the flag still turns on but nothing is
            // notified.
            footerVisible = true;
            int position = getFooterPosition();
            if(position != -1){
                notifyItemInserted(position);
            }
        }
    }

    public void hideFooter(){
        // The position is read while the footer still counts as visible; clearing the flag first
        // would make it -1 and skip the removal notice.
        int position = getFooterPosition();
        if(position != -1){
            footerVisible = false;
            notifyItemRemoved(position);
        }
    }

    public boolean isHeaderPosition(int position){
        return  hasHeader() && position == 0;
    }

    public boolean isFooterPosition(int position){
        int lastPosition = getItemCount() - 1;
        return  hasFooter() && position == lastPosition;
    }

    protected boolean isHeaderViewType(int viewType){
        return viewType == -2;
    }

    protected boolean isFooterViewType(int viewType){
        return viewType == -3;
    }

    public boolean hasHeader(){
        return  getHeader() != null;
    }

    public boolean hasFooter(){
        return getFooter() != null && footerVisible;
    }
}
