/*
 * Shows a conversation as a RecyclerView list and shares each touch gesture between the list and
 * the message web view under the finger. ScrollTracker cancels list scrolling while that web view
 * reports it is scrollable, and also decides the atTop flag. Every draw re-evaluates whether the
 * footer view should slide in, using atTop and the adapter's last positions. A pinch that closes
 * far enough triggers ZoomOutListener. The quick scroll bar maps between thumb position and list
 * offset using per-item height estimates from findChildIndexAtY.
 */
package com.eldaren.email.ui.reader.multiple;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.eldaren.email.ui.gesture.GestureLinearView;
import com.eldaren.email.ui.message.ActivityContexts;
import com.eldaren.email.ui.message.ContextLookup;
import com.eldaren.email.ui.new_reader.conversation.ImageContextMenuHandler;
import com.eldaren.email.ui.reader.widget.MessageView;
import com.eldaren.email.widget.CustomOverflowMenu;

public class ConversationMultiView extends GestureLinearView {
    interface ZoomOutListener {
        void onZoomOut();
    }

    private static final AlphaAnimation FADE_ANIMATION = new AlphaAnimation(0.0f, 1.0f);
    static {
        FADE_ANIMATION.setDuration(500);
        FADE_ANIMATION.setFillAfter(false);
    }

    private boolean webViewScrolledLeft = false;
    /**
     * True only while positionForOffset scrolls, so ScrollTracker skips the onScrolled calls that
     * this scroll causes instead of reacting to its own correction.
     */
    private boolean programmaticScroll = false;
    private ScaleGestureDetector scaleDetector;
    private ZoomOutListener zoomOutListener;

    private ConversationAdapter conversationAdapter = null;

    private ImageContextMenuHandler contextMenuListener = null;

    private MessageWebView activeWebView;

    private View footerView;
    private boolean footerVisible;
    /**
     * Set by ScrollTracker from the net scroll direction and read by shouldShowFooter.
     */
    private boolean atTop;

    public ConversationMultiView(Context context) {
        this(context, null);
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    public ConversationMultiView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConversationMultiView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        setHasFixedSize(true);
        setItemViewCacheSize(20);
        setItemAnimator(new ConversationItemAnimator());
        addOnScrollListener(new ScrollTracker());
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleHandler());
        removeTouchDecoration();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        // On each measure in landscape inside the email activity, this closes the end drawer and
        // dismisses a showing overflow menu.
        if (getContext() instanceof ActivityContexts.EmailActivityContext
                && Configuration.ORIENTATION_LANDSCAPE == getContext().getResources().getConfiguration().orientation) {
            ContextLookup.requireDrawer(getContext()).closeDrawer(Gravity.END);
            CustomOverflowMenu overflowMenu = ContextLookup.requireOverflowMenu(getContext());
            if (overflowMenu != null && overflowMenu.isShowing()) {
                overflowMenu.dismiss();
            }
        }
    }

    public void setOnCreateContextMenuListener(ImageContextMenuHandler listener) {
        contextMenuListener = listener;
    }

    public void positionForOffset(int offset) {
        programmaticScroll = true;
        scrollBy(0, offset);
        programmaticScroll = false;
    }

    @Override
    public ConversationAdapter getAdapter() {
        return conversationAdapter;
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Any other adapter type is rejected, so getAdapter can return the typed field; it stays
        // null until an adapter is set.
        if (adapter instanceof ConversationAdapter) {
            this.conversationAdapter = (ConversationAdapter) adapter;
            super.setAdapter(conversationAdapter);
        } else {
            throw new ClassCastException("Adapter must be an instance of ConversationAdapter");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The target web view is picked once per gesture, on ACTION_DOWN, and kept until UP or
        // CANCEL.
        if(event.getAction() == MotionEvent.ACTION_DOWN && activeWebView == null) {
            webViewScrolledLeft = false;
            final MessageWebView webView = findWebViewAt(event);
            if(webView != null) {
                activeWebView = webView;
                if(contextMenuListener != null) {
                    activeWebView.setOnCreateContextMenuListener(contextMenuListener);
                }
            }
        }

        if(activeWebView != null) {
            final MotionEvent nestedEvent = MotionEvent.obtain(event);
            // Copies the event and shifts it vertically by getTop minus the web view's absolute
            // top, so the web view gets coordinates relative to itself. The copy is recycled after
            // use.
            nestedEvent.offsetLocation(0, 0 - activeWebView.getAbsoluteTop() + getTop());
            activeWebView.onTouchEvent(nestedEvent);
            // Read by ScrollTracker during this gesture to decide whether list scrolling must be
            // undone.
            webViewScrolledLeft = activeWebView.isScrollable();
            nestedEvent.recycle();
            if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                activeWebView = null;
            }
        }

        // The event also reaches the list itself, so both the list and the web view see every
        // move.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true so the gesture stays with this view. Pinches go to the scale
        // detector only when no web view owns the gesture.
        super.onTouchEvent(event);
        if (activeWebView == null) {
            scaleDetector.onTouchEvent(event);
        }
        return true;
    }

    private MessageWebView findWebViewAt(MotionEvent event){

        // Raw screen coordinates minus this view's screen position give a point in this view's
        // coordinates, the same space as the children's hit rects.
        int xPos = (int) event.getRawX();
        int yPos = (int) event.getRawY();

        final int[] loc = new int[2];
        getLocationOnScreen(loc);
        xPos -= loc[0];
        yPos -= loc[1];

        MessageWebView webView = null;
        MessageWebView lastWebView = null;
        Rect bounds = new Rect();
        // Stops at the first MessageView whose hit rect contains the point. lastWebView keeps the
        // web view of the latest MessageView passed without a hit.
        for (int i = 0, len = getChildCount(); i < len; i++) {
            View child = getChildAt(i);
            if(child instanceof MessageView) {
                webView = ((MessageView)child).getMessageWebView();
                child.getHitRect(bounds);
                if (bounds.contains(xPos, yPos)) {
                    break;
                }else{
                    lastWebView = webView;
                    webView = null;
                }
            }
        }

        if(webView == null) {
            int lastIndex = getChildCount()- 1;
            final View child = getChildAt(lastIndex);
            if(child == null) {
                return null;
            }
            final float y = event.getY();
            final float childY = child.getY();
            // A touch below the last child goes to the last message's web view
            if (y > child.getHeight() + childY) {
                return lastWebView;
            }
        }

        return webView;
    }

    public boolean hasSwipedItem() {
        // True when no web view owns the gesture or the active one is not scrolled right of its
        // origin.
        return (activeWebView == null || activeWebView.getScrollX() <= 0);
    }

    private class ScrollTracker extends RecyclerView.OnScrollListener {
        private int scrollDistance;
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            if(!programmaticScroll){
                if(webViewScrolledLeft){
                    // Scrolls back by the same amount, so the list stays still while the web view
                    // is scrollable.
                    positionForOffset(-dy);
                }
                // The accumulated dy is reset whenever it crosses a threshold. For example, dy of
                // -40 and then -70 gives -110, below -100, so atTop becomes false; any later
                // positive net total sets it true.
                scrollDistance += dy;
                if (scrollDistance < -100) {
                    scrollDistance = 0;
                    atTop = false;
                } else if (scrollDistance > 0) {
                    scrollDistance = 0;
                    atTop = true;
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs on every draw; setFooterVisible only animates when the wanted state changes.
        updateFooter();
    }

    private void updateFooter() {
        if (footerView != null) {
            if (shouldShowFooter()) {
                setFooterVisible(true);
            } else {
                setFooterVisible(false);
            }
        }
    }

    private void setFooterVisible(boolean footerVisible) {
        if (this.footerVisible != footerVisible) {
            this.footerVisible = footerVisible;
            // Animating from the current translation lets a reversal continue smoothly from
            // mid-animation. Hidden means shifted down by the footer's own height.
            float fromY = footerView.getTranslationY();
            float toY = (footerVisible ? 0 : footerView.getHeight());
            ObjectAnimator.ofFloat(footerView, "translationY", fromY, toY).setDuration(200).start();
        }
    }

    private boolean shouldShowFooter() {
        // The footer shows when the adapter's last position is visible, or when the last content
        // message shows enough of itself and atTop is false.
        return isLastItemSelected() || (isLastMessageVisible() && !atTop);
    }

    private boolean isLastItemSelected() {
        return getLastVisiblePosition() == conversationAdapter.getItemCount() - 1;
    }

    private boolean isLastMessageVisible() {
        int lastVisible = getLastVisiblePosition();
        if (lastVisible == conversationAdapter.getLastContentIndex()) {
            final View  view = getLayoutManager().findViewByPosition(lastVisible);
            if (view instanceof MessageView) {
                MessageView currentMessage = (MessageView) view;
                // The part of the message from its top to the list's bottom must exceed its header
                // plus the footer plus 100 px. For example, a list height of 1000 and a top of 600
                // leave 400; with a header of 120 and a footer of 150 the threshold is 370, so the
                // result is true.
                if (getHeight() - currentMessage.getTop() > currentMessage.getHeaderHeight() + footerView.getHeight() + 100) {
                    return true;
                }
            }
        }
        return false;
    }

    private class ScaleHandler implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // When onScale returns false, the detector keeps its old span, so the factor
            // accumulates across moves until the pinch has closed below 0.8 of it. Returning true
            // resets that baseline.
            if (detector.getScaleFactor() < 0.8 && zoomOutListener != null) {
                zoomOutListener.onZoomOut();
                return true;
            }
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }

    /**
     * Returns the height estimate used for item index, which is the item's getPosition value or
     * 300 when that is zero or negative. It returns 0 without an adapter.
     */
    private int findChildIndexAtY(int index) {
        final ConversationAdapter adapter = getAdapter();
        if (adapter == null) {
            return 0;
        }

        int height = adapter.getItem(index).getPosition();
        return height > 0 ? height : 300;
    }

    @Override
    protected int computeScrollbarPosition() {
        final ConversationAdapter adapter = getAdapter();
        if (adapter == null) {
            return 0;
        }

        final int firstVisiblePosition = getFirstVisiblePosition();
        final int lastVisiblePosition = getLastVisiblePosition();
        final View firstView = getLayoutManager().findViewByPosition(firstVisiblePosition);
        final View lastView = getLayoutManager().findViewByPosition(lastVisiblePosition);

        if (firstView == null || lastView == null) {
            return 0;
        }

        int totalDistance = 0;
        int currentDistance = 0;
        for (int index = 0; index < firstVisiblePosition; index ++) {
            final int childHeight = findChildIndexAtY(index);
            totalDistance += childHeight;
        }

        // firstView.getTop is zero or negative when the first visible item is partly scrolled off,
        // so subtracting it adds the hidden part.
        currentDistance = totalDistance - firstView.getTop();

        for (int index = firstVisiblePosition; index < adapter.getItemCount(); index ++) {
            final int childHeight = findChildIndexAtY(index);
            totalDistance += childHeight;
        }

        final int maxDistance = getHeight() - quickScrollView.getViewHeight();
        int scrollPosition = 0;
        if (currentDistance > 0 && maxDistance > 0 && totalDistance > maxDistance) {
            // Maps the list offset onto the thumb track. For example, estimates totalling 5000, a
            // height of 1000 and a thumb of 100 give a track of 900; an offset of 2000 gives 2000
            // * 900 / 4000 = 450, which is then clamped to 0..900.
            scrollPosition = (int) (currentDistance * ((float) maxDistance) / (totalDistance - getHeight()));
        }

        if (scrollPosition < 0) {
            scrollPosition = 0;
        }

        if (scrollPosition > maxDistance) {
            scrollPosition = maxDistance;
        }

        return scrollPosition;
    }

    @Override
    protected void moveQuickScrollToY(int y){
        final ConversationAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }

        final int scrollViewHeight = quickScrollView.getViewHeight();
        if (y < 0) {
            y = 0;
        }

        // Keeps the thumb inside the track, from 0 to the height minus the thumb's height.
        if (y >= (getHeight() - scrollViewHeight)) {
            y = getHeight() - scrollViewHeight;
        }

        int totalDistance = 0;
        for (int index = 0; index < adapter.getItemCount(); index ++) {
            totalDistance += findChildIndexAtY(index);
        }

        int maxScrollDistance = getHeight() - quickScrollView.getViewHeight();
        int scrollListDistance = 0;
        if (y > 0 && maxScrollDistance > 0 && totalDistance > maxScrollDistance) {
            // This is the inverse of computeScrollbarPosition. With the same numbers, y = 450
            // gives 450 / 900 * 4000 = 2000.
            scrollListDistance = (int) ((float) y / maxScrollDistance * (totalDistance - getHeight()));
        }

        // Walks the item estimates to find the item holding the offset. With 300 per item, 2000
        // ends at index 6 with 200 left over, so item 6 is shown scrolled 200 px into itself.
        int index = 0;
        int currentHeight = 0;
        while (index < adapter.getItemCount()) {
            currentHeight = findChildIndexAtY(index);
            if (scrollListDistance < currentHeight) {
                break;
            }
            scrollListDistance -= currentHeight;
            index ++;
        }

        scrollToPositionWithOffset(index, -scrollListDistance);

        // Moves on to the item under the thumb's centre for the section title. With a thumb of 100
        // and y = 450 the centre is at 500; item 6 shows 100 px, and adding 300 each reaches 700
        // at index 8, whose title is used.
        if (scrollViewHeight / 2 + y > currentHeight - scrollListDistance) {
            currentHeight -= scrollListDistance;
            index ++;
            for (; index < adapter.getItemCount(); index ++) {
                currentHeight += findChildIndexAtY(index);
                if (scrollViewHeight / 2 + y <= currentHeight) {
                    break;
                }
            }
        }

        quickScrollView.show();
        quickScrollView.setPosition(y, sectionTitleProvider.getSectionTitle(index));
    }

    public void setScaleListener(ZoomOutListener listener) {
        zoomOutListener = listener;
    }
}
