/*
 * Vertical LinearLayoutManager that reports a scroll offset and scroll range built from per-row
 * heights stored in the adapter items of a ConversationMultiView. It uses these instead of
 * measuring attached views only, so the scrollbar reflects the whole conversation.
 * setConversationView must be called before any scroll query, because computeOffsets reads its
 * adapter.
 */
package com.eldaren.email.ui.reader.multiple;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class ScrollLinearLayoutManager extends LinearLayoutManager {
  /**
   * Estimated total height of all rows, returned as the scroll range.
   */
  private int offsetTotal;
  /**
   * Estimated distance scrolled past the top, returned as the scroll offset.
   */
  private int offsetChange;
  private ConversationMultiView conversationView;

  public ScrollLinearLayoutManager(Context context) {
    this(context, VERTICAL, false);
  }

  public ScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    super(context, orientation, reverseLayout);
  }

  public ScrollLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Sums the heights of the rows above the first visible one and then adds the part of that row
   * already scrolled off. Example: rows 0 and 1 have heights 400 and unknown (300), the first
   * visible row is 2 and its top is -50; the offset is 400 + 300 + 50 = 750. The range starts from
   * 700, before the top is subtracted, and adds the heights of rows 2 through the end. If no view
   * exists at that position, both values reset to 0.
   */
  private void computeOffsets() {
    ConversationAdapter adapter = conversationView.getAdapter();
    if (adapter == null) {
      return;
    }

    int firstVisibleItem = findFirstVisibleItemPosition();
    int offsetChange = 0;
    int offsetTotal = 0;

    // Items without a known height count as 300 pixels. A row's getPosition holds the height
    // that its view reported after its last layout (MessageView, SuperCollapsedBlockView, ...).
    for (int i = 0; i < firstVisibleItem; i++) {
      offsetChange += adapter.getItem(i).getPosition() > 0 ? adapter.getItem(i).getPosition() : 300;
    }

    View view = findViewByPosition(firstVisibleItem);
    if(view == null){
      this.offsetChange = 0;
      this.offsetTotal  = 0;
      return;
    }

    int top = view.getTop();
    offsetTotal = offsetChange;
    offsetChange -= top;

    for (int i = firstVisibleItem; i < adapter.getItemCount(); i++) {
      offsetTotal += adapter.getItem(i).getPosition() > 0 ? adapter.getItem(i).getPosition() : 300;
    }

    this.offsetChange = offsetChange;
    this.offsetTotal  = offsetTotal;
  }

  public void setConversationView(ConversationMultiView conversationView) {
    this.conversationView = conversationView;
  }

  @Override
  public int computeVerticalScrollOffset(RecyclerView.State state) {
    computeOffsets();
    return this.offsetChange;
  }

  @Override
  public boolean supportsPredictiveItemAnimations() {
    return true;
  }

  @Override
  public int computeVerticalScrollRange(RecyclerView.State state) {
    computeOffsets();
    return this.offsetTotal;
  }
}
