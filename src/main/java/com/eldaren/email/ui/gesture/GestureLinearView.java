package com.eldaren.email.ui.gesture;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.eldaren.email.ui.gesture.quickscroll.QuickScrollView;
import com.eldaren.email.ui.message.ListenerFragment;

/**
 * Vertical list used by the message, task and conversation screens. It keeps item swipes and
 * pull-to-refresh apart from scrolling and drives an optional quick-scroll thumb.
 */
public class GestureLinearView extends RecyclerView implements QuickScrollView.Delegate,
        ListenerFragment.LifecycleListener {

    public interface SectionTitleProvider {
        String getSectionTitle(int position);
    }

    public interface PullStartChecker {
        boolean isPullEnabled();
    }

    public interface SwipeStateChecker {
        boolean isItemSwiping();

        boolean isItemOpen();
    }

    protected QuickScrollView quickScrollView;
    protected SectionTitleProvider sectionTitleProvider;
    private PullStartChecker pullStartChecker;
    private SwipeStateChecker swipeStateChecker;
    private final LinearLayoutManager layoutManager;

    public GestureLinearView(Context context) {
        this(context, null);
    }

    public GestureLinearView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureLinearView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);
    }

    public void setPullStartChecker(PullStartChecker checker) {
        this.pullStartChecker = checker;
    }

    public void setSwipeStateChecker(SwipeStateChecker checker) {
        this.swipeStateChecker = checker;
    }

    /**
     * Drops the edge glow drawn when a touch drags past the list's ends.
     */
    public void removeTouchDecoration() {
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Binds the thumb. With showOnScroll the thumb appears while the list scrolls and follows its
     * position; otherwise it is only moved by subclasses.
     */
    public void setupQuickScroll(QuickScrollView view, SectionTitleProvider provider, boolean showOnScroll) {
        this.quickScrollView = view;
        this.sectionTitleProvider = provider;
        view.setDelegate(this);
        if (showOnScroll) {
            addOnScrollListener(new OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (dy != 0 && getAdapter() != null && getAdapter().getItemCount() > 0) {
                        quickScrollView.show();
                        int first = Math.max(getFirstVisiblePosition(), 0);
                        quickScrollView.setPosition(computeScrollbarPosition(), sectionTitleProvider.getSectionTitle(first));
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == SCROLL_STATE_IDLE) {
                        quickScrollView.hide();
                    }
                }
            });
        }
    }

    /**
     * Top of the thumb for the current scroll offset, within the track height minus the thumb.
     */
    protected int computeScrollbarPosition() {
        int track = getHeight() - quickScrollView.getViewHeight();
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (track <= 0 || range <= 0) {
            return 0;
        }
        int position = (int) ((long) computeVerticalScrollOffset() * track / range);
        return Math.max(0, Math.min(position, track));
    }

    /**
     * Scrolls the list to the item that the thumb's top at y stands for.
     */
    protected void moveQuickScrollToY(int y) {
        Adapter adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int track = getHeight() - quickScrollView.getViewHeight();
        y = Math.max(0, Math.min(y, track));
        int count = adapter.getItemCount();
        int index = track <= 0 ? 0 : Math.min(count - 1, (int) ((long) y * count / track));
        scrollToPositionWithOffset(index, 0);
        quickScrollView.show();
        quickScrollView.setPosition(y, sectionTitleProvider.getSectionTitle(index));
    }

    @Override
    public void onQuickScrollTo(int y) {
        moveQuickScrollToY(y);
    }

    /**
     * The thumb shows again with the next scroll, so resuming needs no step.
     */
    @Override
    public void onResumed() {
    }

    /**
     * Called when the host pauses: scrolling stops and the thumb goes away.
     */
    @Override
    public void onPaused() {
        stopScroll();
        if (quickScrollView != null) {
            quickScrollView.hide();
        }
    }

    public int getFirstVisiblePosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }

    public int getFirstCompletelyVisiblePosition() {
        return layoutManager.findFirstCompletelyVisibleItemPosition();
    }

    public int getLastVisiblePosition() {
        return layoutManager.findLastVisibleItemPosition();
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    /**
     * While pull-to-refresh is not allowed, the list reports that it can still scroll up, so the
     * pull does not start.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        if (direction < 0 && pullStartChecker != null && !pullStartChecker.isPullEnabled()) {
            return true;
        }
        return super.canScrollVertically(direction);
    }

    /**
     * A swiping item keeps the gesture: the list does not take it over to scroll.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (swipeStateChecker != null && swipeStateChecker.isItemSwiping()) {
            return false;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (swipeStateChecker != null && swipeStateChecker.isItemSwiping()) {
            return false;
        }
        return super.onTouchEvent(e);
    }
}
