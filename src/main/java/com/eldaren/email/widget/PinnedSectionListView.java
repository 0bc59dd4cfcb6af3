package com.eldaren.email.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header row of the section being scrolled drawn at its top. A row is a
 * header when the adapter reports its view type as pinned. The next header pushes the pinned one
 * up as it arrives. An optional split drawable is drawn under the pinned header.
 */
public class PinnedSectionListView extends ListView {
    /**
     * Adapter whose header rows stay pinned at the top while their section is scrolled.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * Same contract as PinnedSectionListAdapter, under the name some adapters implement.
     */
    public interface PinnedAdapter extends PinnedSectionListAdapter {
    }

    private View pinnedView;
    private int pinnedPosition = -1;
    private int pinnedOffset;
    private Drawable splitDrawable;
    private int splitHeight;
    private boolean splitVisible;

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            updatePinnedView(firstVisibleItem, visibleItemCount);
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        super.setOnScrollListener(scrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(scrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(scrollListener);
    }

    public void setSplitDrawable(Drawable drawable, int height) {
        splitDrawable = drawable;
        splitHeight = height;
        invalidate();
    }

    public void setSplitDrawableVisible(boolean visible) {
        splitVisible = visible;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        pinnedView = null;
        pinnedPosition = -1;
        super.setAdapter(adapter);
    }

    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();
        pinnedView = null;
        pinnedPosition = -1;
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        return adapter instanceof PinnedSectionListAdapter
                && ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private void updatePinnedView(int firstVisibleItem, int visibleItemCount) {
        ListAdapter adapter = getAdapter();
        if (adapter == null || visibleItemCount == 0 || firstVisibleItem >= adapter.getCount()) {
            pinnedView = null;
            pinnedPosition = -1;
            return;
        }
        // The header of the first visible row's section, searching upwards.
        int section = -1;
        for (int i = firstVisibleItem; i >= 0; i--) {
            if (isPinned(adapter, i)) {
                section = i;
                break;
            }
        }
        // A header that is itself the top row and fully in place needs no pinned copy.
        View first = getChildAt(0);
        if (section < 0 || (section == firstVisibleItem && first != null && first.getTop() >= getPaddingTop())) {
            pinnedView = null;
            pinnedPosition = -1;
            invalidate();
            return;
        }
        if (section != pinnedPosition || pinnedView == null) {
            pinnedView = adapter.getView(section, pinnedView != null
                    && adapter.getItemViewType(section) == adapter.getItemViewType(pinnedPosition) ? pinnedView : null, this);
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            pinnedView.measure(widthSpec, heightSpec);
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
            pinnedPosition = section;
        }
        // The next visible header pushes the pinned one up when it reaches its bottom edge.
        pinnedOffset = 0;
        for (int i = 1; i < visibleItemCount; i++) {
            int position = firstVisibleItem + i;
            if (position < adapter.getCount() && isPinned(adapter, position)) {
                View next = getChildAt(i);
                int bottom = pinnedView.getHeight() + getPaddingTop();
                if (next != null && next.getTop() < bottom) {
                    pinnedOffset = next.getTop() - bottom;
                }
                break;
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedView == null) {
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop() + pinnedOffset;
        canvas.save();
        canvas.clipRect(left, getPaddingTop(), left + pinnedView.getWidth(),
                getPaddingTop() + pinnedView.getHeight() + pinnedOffset + (splitVisible ? splitHeight : 0));
        canvas.translate(left, top);
        drawChild(canvas, pinnedView, getDrawingTime());
        if (splitVisible && splitDrawable != null) {
            splitDrawable.setBounds(0, pinnedView.getHeight(), pinnedView.getWidth(), pinnedView.getHeight() + splitHeight);
            splitDrawable.draw(canvas);
        }
        canvas.restore();
    }
}
