/*
 * List adapter base that shows a tree as a flat list. Row count and nodes come from the visible
 * ids of its own in-memory state manager. Registered DataSetObservers are handed to that manager,
 * so every tree change reaches the list. Clicking a node or its indicator toggles it: an expanded
 * node has its whole subtree collapsed, and a collapsed node shows only its direct children.
 * Subclasses build the row views.
 */
package com.eldaren.email.widget.treeview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter implements ListAdapter {
  public final InMemoryTreeStateManager<T> treeStateManager;
  private Drawable collapsedIndicator;
  private Drawable expandedIndicator;
  protected Context context;
  private Drawable emptyIndicator;
  private Drawable leafIndicator;
  private boolean indicatorsEnabled;
  private int indentWidth = 0;
  private int indicatorOffset = 0;
  protected final LayoutInflater inflater;

  public AbstractTreeViewAdapter(final Context context) {
    this.context = context;
    treeStateManager = new InMemoryTreeStateManager<T>();
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    collapsedIndicator = null;
    expandedIndicator = null;
    emptyIndicator = null;
    leafIndicator = null;
  }

  protected TreeStateManager<T> getTreeStateManager() {
    return treeStateManager;
  }

  protected void toggleNode(T node) {
    final TreeNodeInfo<T> info = treeStateManager.getNodeInfo(node);
    // Leaves are ignored; a node has children when it has at least one child node.
    if (info.isWithChildren()) {
      if (info.isExpanded()) {
        treeStateManager.collapseAll(node);
      } else {
        treeStateManager.expand(node);
      }
    }
  }

  /**
   * The indent only grows: it becomes the largest of the current value and the indicators'
   * intrinsic widths, so setIndentWidth(10) with a 24px indicator ends at 24.
   */
  private void computeIndentWidth() {
      if (expandedIndicator != null) {
            indentWidth = Math.max(getIndentWidth(), expandedIndicator.getIntrinsicWidth());
      }
      if (collapsedIndicator != null) {
            indentWidth = Math.max(getIndentWidth(), collapsedIndicator.getIntrinsicWidth());
      }
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    // Observers live in the state manager, whose invalidateAndNotify calls onChanged after each
    // change to the visible tree.
    treeStateManager.addListener(observer);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    treeStateManager.removeListener(observer);
  }

  @Override
  public int getCount() {
    return treeStateManager.getVisibleCount();
  }

  @Override
  public Object getItem(int position) {
    // Returns the boxed result of getItemId, not the node; use getNode to get the node.
    return getItemId(position);
  }

  public T getNode(int position) {
    // Position indexes the flattened visible list, so it must be below getCount.
    return treeStateManager.getVisibleIds().get(position);
  }

  public TreeNodeInfo<T> getNodeInfo(int position) {
    return treeStateManager.getNodeInfo(getNode(position));
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public boolean isEmpty() {
    return getCount() == 0;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  public void setIndicatorOffset(int px) {
    indicatorOffset = px;
  }

  protected final View.OnClickListener indicatorClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        // The clicked view's tag must hold the node id.
        T treeId = (T) v.getTag();
        toggleNode(treeId);
    }
  };

  public void setCollapsedIndicator(Drawable collapseDrawable) {
    collapsedIndicator = collapseDrawable;
    computeIndentWidth();
  }

  public void setExpandedIndicator(Drawable expandDrawable) {
    expandedIndicator = expandDrawable;
    computeIndentWidth();
  }

  public void setIndentWidth(int width) {
    indentWidth = width;
    computeIndentWidth();
  }

  public void setLeafIndicator(Drawable leafDrawable) {
    leafIndicator = leafDrawable;
  }

  public void setIndicatorsEnabled(boolean enabled) {
    indicatorsEnabled = enabled;
  }

  public void notifyTreeChanged() {
    treeStateManager.notifyChanged();
  }

  protected int getIndentWidth() {
    return indentWidth;
  }

  public void onNodeClick(View itemView, Object itemData, int position) {
    toggleNode((T) itemData);
  }
}
