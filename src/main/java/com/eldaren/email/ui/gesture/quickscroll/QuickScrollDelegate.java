/*
 * Adapts the quick-scroll gesture to a RecyclerView subclass that reports data counts, a header
 * row, distinct positions and items. During a drag, moveThumbTo turns the thumb's Y fraction into
 * a position, labels the thumb from that item and scrolls there. When the list flings,
 * syncThumbToPosition turns a position back into a thumb Y. The listener from setScrollListener
 * forwards large settling steps and scroll stops to the gesture.
 */
package com.eldaren.email.ui.gesture.quickscroll;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IFormatDate;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.util.List;

public class QuickScrollDelegate implements IQuickScrollDelegate {

    protected Context context;
    QuickScrollRecyclerView recyclerView;

    /**
     * The most recent RecyclerView position that we synced with
     */
    private int fractionLabelPosition = -1;
    /**
     * The most recent RecyclerView position that we synced with
     */
    private int indexLabelPosition = -1;
    private int lastTranslationY;
    /**
     * True only while the list is settling; onScrolled ignores other states.
     */
    boolean isScrolling;
    /**
     * Last forwarded first-visible position, so repeats are not reported.
     */
    int lastScrollPosition;

    public QuickScrollDelegate(Context context, QuickScrollRecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean canQuickScroll() {
        // Refused while the reader is shown, with no data, when only the header is laid out, or
        // when the first and last items are both visible.
        if (!ContextUtils.isReaderShown(context) && recyclerView.getDataCount() != 0) {
            boolean hasHeader = recyclerView.hasHeader();
            if (recyclerView.getChildCount() > (hasHeader ? 1 : 0)) {
                int firstVisibleItem = recyclerView.getFirstVisibleItem();
                int lastVisibleItem = recyclerView.getLastVisibleItem();
                if (firstVisibleItem != 0 || lastVisibleItem != recyclerView.getItemCount() - 1) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onQuickScrollStarted() {
        UmengStatistics.trackEventMap(context, "homelist_quick_scroll", new String[0]);
    }

    @Override
    public void moveThumbTo(int offset, float newY, float visibleHeight, TextView thumb) {
        int position;
        int packedPosition;
        // Touch fraction of the visible height, clamped at 0; a value of 1 or more picks the last
        // item.
        float y = Math.max(newY / visibleHeight, 0);
        if (y >= 1) {
            position = recyclerView.getDataCount() - 1;
            packedPosition = recyclerView.getItemCount() - 1;
        } else if (y == 0) {
            position = 0;
            packedPosition = 0;
        } else {
            List<Integer> distinctDataPositions = recyclerView.getDistinctPositions();
            // e.g. 0.5 over 40 distinct entries takes entry 20; y is below 1 here, so the index
            // stays in range.
            position = distinctDataPositions.get((int) (y * distinctDataPositions.size()));
            // The adapter position adds one row when a header occupies row 0.
            packedPosition = position + (recyclerView.hasHeader() ? 1 : 0);
        }

        // Label and scroll change only when the target changes; the thumb still follows every
        // move.
        if (fractionLabelPosition != packedPosition) {
            fractionLabelPosition = packedPosition;
            IEntityBase item = recyclerView.getItemAt(position);
            if (item instanceof IFormatDate) {
                IFormatDate date = (IFormatDate) item;
                thumb.setText(date.formatMailboxLabel(ContextUtils.getMailbox(context)));
            }

            int offsetY = (int) newY;
            if (packedPosition == recyclerView.getItemCount() - 1) {
                int lastHeight = recyclerView.getChildAt(recyclerView.getChildCount() - 1).getHeight();
                int thumbHeight = thumb.getHeight();
                // At the last item the offset drops by child height minus thumb height and twice
                // offset; e.g. newY 600, child 120, thumb 40, offset 10 gives 540.
                offsetY = offsetY - (lastHeight - thumbHeight - 2 * offset);
            }
            recyclerView.scrollToPositionWithOffset(fractionLabelPosition, offsetY);
        }

        thumb.setTranslationY(offset + newY);
    }

    @Override
    public void setScrollListener(final IScrollListener listener) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only SETTLING counts as scrolling, and it re-enables the scroll bar; idle and
                // dragging both report a stop.
                boolean isScrolling = newState == RecyclerView.SCROLL_STATE_SETTLING;
                if (isScrolling) {
                    QuickScrollDelegate.this.recyclerView.setVerticalScrollBarEnabled(true);
                }

                QuickScrollDelegate.this.isScrolling = isScrolling;
                if (!isScrolling) listener.onScrollStopped();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!QuickScrollDelegate.this.isScrolling) return;
                // Only steps over 180 px per callback move the thumb, and the regular scroll bar
                // is hidden while it does.
                if (Math.abs(dy) > 180) {
                    int position = QuickScrollDelegate.this.recyclerView.getFirstVisibleItem();
                    if (!(lastScrollPosition == position)) {
                        lastScrollPosition = position;
                        QuickScrollDelegate.this.recyclerView.setVerticalScrollBarEnabled(false);
                        listener.onPositionChanged(position);
                    }
                }
            }
        });
    }

    /**
     * Sync the position of the thumb to the current scroll position.
     *
     * @param position the new position of this thumb within the list
     * @param offset   thumb offset
     */
    @Override
    public void syncThumbToPosition(int position, int offset, TextView thumb) {
        if (recyclerView.getDataCount() == 0) return;
        boolean hasHeader = recyclerView.hasHeader();
        if (!(recyclerView.getChildCount() > (hasHeader ? 1 : 0))) return;
        // Thumb travel: screen height minus top inset, thumb height and offset on each side.
        int maxOffsetY = getViewHeight() - getTopInset() - thumb.getHeight() - 2 * offset;
        // Position plus one, minus the header row, clamped to the data range; e.g. position 9 with
        // a header and 50 data items gives 9, progress 0.18, and with maxOffsetY 1000 a thumb at
        // offset + 180.
        int adjustedPosition = Math.max(position + 1 - (hasHeader ? 1 : 0), 0);
        if (adjustedPosition >= recyclerView.getDataCount()) adjustedPosition = recyclerView.getDataCount() - 1;
        float progress = (float) adjustedPosition / recyclerView.getDataCount();
        progress = progress > 1 ? 1 : progress;
        float offsetY = maxOffsetY * progress;

        if (indexLabelPosition != adjustedPosition) {
            indexLabelPosition = adjustedPosition;
            IEntityBase item = recyclerView.getItemAt(adjustedPosition);
            if (item instanceof IFormatDate) {
                IFormatDate date = (IFormatDate) item;
                thumb.setText(date.formatMailboxLabel(ContextUtils.getMailbox(context)));
            }
        }

        int finalOffsetY = (int) (offset + offsetY);
        if (thumb.getTranslationY() != finalOffsetY) {
            thumb.setTranslationY(finalOffsetY);
            lastTranslationY = finalOffsetY;
        }
    }

    @Override
    public int getViewHeight() {
        // Screen size, not the list's bounds, so the strip and thumb travel assume a full-screen
        // list.
        return UIEnvironmentUtils.getScreenHeight();
    }

    @Override
    public int getViewWidth() {
        return UIEnvironmentUtils.getScreenWidth();
    }

    @Override
    public int getTopInset() {
        return UIEnvironmentUtils.getTotalInset();
    }

    /**
     * Subclasses supply data positions and counts, which the delegate shifts by one row when
     * hasHeader() is true, plus the distinct positions used for thumb fractions.
     */
    public static abstract class QuickScrollRecyclerView extends RecyclerView {

        public QuickScrollRecyclerView(Context context) {
            this(context, null);
        }

        public QuickScrollRecyclerView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public QuickScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public abstract int getFirstVisibleItem();

        public abstract int getLastVisibleItem();

        public abstract int getDataCount();

        public abstract List<Integer> getDistinctPositions();

        public abstract void scrollToPositionWithOffset(int adjustedPosition, int y);

        public abstract boolean hasHeader();

        public abstract IEntityBase getItemAt(int dataPosition);

        public abstract int getItemCount();
    }
}
