/*
 * Handles the shake-to-mark-read gesture on the home list. On confirm, it covers the list with an
 * overlay FrameLayout and places a copy of each visible unread marker at the same screen spot. It
 * then hides the originals, asks the host to mark everything read, and shakes and drops the copies
 * one after another. When the copy with the longest delay finishes falling, the overlay is hidden
 * and the original markers are made opaque again. The list is reached only through the nested
 * ShakeCallback interface.
 */
package com.eldaren.email.ui.home;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.list.view.MessageListItemView;
import com.eldaren.email.accountsetup.AppRuntime;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the gesture package's ShakeCallback, which has the same simple name as the nested
 * host interface below; the callback field is the nested one.
 */
class ShakeMarkReadHandler implements com.eldaren.email.ui.gesture.shake.ShakeCallback {

    /**
     * Overlay above the list that holds the marker copies; hideOverlay sets it GONE.
     */
    private final FrameLayout container;
    private ShakeCallback callback;
    private Context context;

    ShakeMarkReadHandler(Context context, FrameLayout container, ShakeCallback shakeCallback) {
        this.context = context;
        this.container = container;
        // Every touch on the overlay is consumed, so while it is visible taps do not reach the
        // list beneath.
        this.container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        callback = shakeCallback;
    }

    @Override
    public boolean canConfirm() {
        boolean canConfirm = false;
        // Both the shake setting and the host must allow it; when everything is already read, the
        // shake is only logged and no confirmation is offered.
        if (AppSettings.getInstance().isShakeEnabled() && callback.isMarkReadEnabled()) {
            if (callback.isAllRead()) {
                AnalyticsTracker.trackEvent(context, "homelist_shake_mark_read", "all_read");
            } else {
                canConfirm = true;
            }
        }
        return canConfirm;
    }

    @Override
    public void onShakeDetected() {
        AnalyticsTracker.trackEvent(context, "homelist_shake_mark_read", "show_dialog");
    }

    @Override
    public void onConfirm() {
        AnalyticsTracker.trackEvent(context, "homelist_shake_mark_read", "mark_read_confirm");
        // Confirming resets the cancel count, so only cancels in a row count towards turning the
        // shake off.
        AppSettings.getInstance().setShakeCancelCount(0);
        // Removes marker copies left over from an earlier animation before new ones are added.
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        // Collected before onMarkedRead so that each item's isRead is seen as it was before
        // marking.
        List<View> views = collectUnreadViews();
        callback.onMarkedRead();
        // With nothing to animate the overlay is hidden at once, which also makes any transparent
        // markers opaque again.
        if(views.size() == 0){
            hideOverlay();
        }else{
            shakeViews(views);
        }
    }

    @Override
    public void onCancel() {
        int count = AppSettings.getInstance().getShakeCancelCount();
        count++;
        AppSettings.getInstance().setShakeCancelCount(count);
        // Counts go 1, 2, 3 across cancels in a row, and at 3 the shake setting is turned off.
        if (count >= 3) {
            AppSettings.getInstance().setShakeEnabled(false);
        }
        AnalyticsTracker.trackEvent(context, "homelist_shake_mark_read", "mark_read_cancel");
    }

    private void hideOverlay() {
        container.setVisibility(View.GONE);
        resetUnreadViews();
    }

    /**
     * For each shown, unread MessageListItemView whose read marker is shown, makes the item's own
     * marker transparent and adds an ImageView of the unread drawable to the overlay at the
     * marker's window position. Returns the added copies in list order.
     */
    private List<View> collectUnreadViews() {
        List<View> views = new ArrayList<>();

        for (int i = 0; i < callback.getItemCount(); ++i) {
            View view = callback.getChildViewAt(i);
            if (view != null && view.isShown()) {
                if (view instanceof MessageListItemView) {
                    MessageListItemView messageView = (MessageListItemView) view;
                    View readView = messageView.getReadView();
                    if (readView.isShown() && !messageView.isRead()) {
                        messageView.setUnreadToTransparent(true);
                        int[] locationInWindow = new int[2];
                        readView.getLocationInWindow(locationInWindow);
                        int x = locationInWindow[0];
                        int y = locationInWindow[1];
                        // Turns the window y into the overlay's top margin by removing the status
                        // bar and action bar heights.
                        y -= getStatusBarOffset();
                        // Markers above the overlay's top get no copy: y = -60 with a 40 px marker
                        // gives -20. The original stays transparent until resetUnreadViews.
                        if (y + readView.getHeight() > 0) {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
                            params.leftMargin = x;
                            params.topMargin = y;
                            ImageView unreadImageView = new ImageView(context);

                            Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.message_list_item_unread);
                            unreadImageView.setImageDrawable(drawable);
                            container.addView(unreadImageView, params);
                            views.add(unreadImageView);
                        }
                    }
                }
            }
        }
        return views;
    }

    /**
     * Restores every shown message item, not only those that got a copy.
     */
    private void resetUnreadViews() {
        for (int i = 0; i < callback.getItemCount(); ++i) {
            View view = callback.getChildViewAt(i);
            if (view != null && view.isShown()) {
                if (view instanceof MessageListItemView) {
                    MessageListItemView messageView = (MessageListItemView) view;
                    messageView.setUnreadToTransparent(false);
                }
            }
        }
    }

    private void shakeViews(final List<View> unreadViews) {
        for (final View view : unreadViews) {
            final Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_shake);
            // Earlier positions wait longer: with three copies, positions 0, 1 and 2 start after
            // 240, 160 and 80 ms.
            int delay = (unreadViews.size() - unreadViews.indexOf(view)) * 80;
            // The Runnable runs later from the view's message queue, after this loop has attached
            // the listener to the same Animation.
            view.postDelayed(new Runnable() {
                public void run() {
                    view.startAnimation(animation);
                }
            }, delay);

            // The first view has the longest delay, so it finishes last and hides the overlay
            if (unreadViews.indexOf(view) == 0) {
                animation.setAnimationListener(new ShakeAnimationListener(view, true));
            }else{
                animation.setAnimationListener(new ShakeAnimationListener(view, false));
            }
        }
    }

    /**
     * Chains two animations per copy: the end of the shake (step 0) starts the fall with a step 1
     * listener, and the end of the fall hides the copy and, for the flagged one, the overlay.
     */
    private class ShakeAnimationListener implements Animation.AnimationListener {
        private int step;
        private View view;
        private boolean isLast;

        ShakeAnimationListener(View view, boolean isLast) {
            this(0, view, isLast);
        }

        ShakeAnimationListener(int step, View view, boolean isLast) {
            this.step = step;
            this.isLast = isLast;
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (step == 0) {
                Animation fallAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_fall);
                view.startAnimation(fallAnimation);
                fallAnimation.setAnimationListener(new ShakeAnimationListener(1, view, isLast));
            } else if(step == 1){
                // INVISIBLE rather than removed, so the copy stays in the overlay until the next
                // onConfirm clears it.
                view.setVisibility(View.INVISIBLE);
                if(isLast) {
                    hideOverlay();
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Takes the top of the visible display frame as the status bar height and adds the action bar
     * height from AppRuntime.
     */
    private int getStatusBarOffset(){
        Rect rect = new Rect();
        container.getWindowVisibleDisplayFrame(rect);
        int statusBarHeight= rect.top;
        return statusBarHeight + AppRuntime.getActionBarHeight();
    }

    /**
     * Supplied by the list's host: it gates the gesture, performs the marking and exposes item
     * views by position from 0 to getItemCount() - 1.
     */
    interface ShakeCallback {
        boolean isMarkReadEnabled();
        boolean isAllRead();
        void onMarkedRead();
        int getItemCount();
        View getChildViewAt(int position);
    }
}
