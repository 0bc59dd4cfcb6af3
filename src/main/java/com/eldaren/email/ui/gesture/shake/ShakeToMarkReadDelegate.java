package com.eldaren.email.ui.gesture.shake;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.context.IEmailItemListDelegate;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.view.EmailItemView;
import com.eldaren.email.ui.list.view.EmailLinearView;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles shake-to-mark-read: confirming marks every loaded item read and plays a fade-in/fade-out
 * of unread markers on an overlay laid over the list.
 */
public class ShakeToMarkReadDelegate implements IShakeToMarkReadDelegate {
    @NonNull
    Context context;
    @NonNull
    private EmailLinearView emailListView;
    @NonNull
    private IEmailItemListDelegate listDelegate;
    private final FrameLayout shakeOverlay;

    public ShakeToMarkReadDelegate(@NonNull Context context, @NonNull View root, @NonNull EmailLinearView emailListView, @NonNull IEmailItemListDelegate listDelegate) {
        this.context = context;
        this.emailListView = emailListView;
        shakeOverlay = (FrameLayout) UiUtilities.findView(root, R.id.shake_to_read_overlay);
        // While the overlay is visible it takes every touch, so the list cannot be scrolled or
        // tapped during the marker animation.
        shakeOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume all touches on the overlay
                return true;
            }
        });
        this.listDelegate = listDelegate;
    }

    @Override
    public boolean isEnabled() {
        // Enabled only when the shake preference is on, the activity and reader checks pass, and
        // the adapter does not report areAllUnread; that last case is logged and refused. A null
        // adapter counts as enabled.
        if(Preferences.getInstance().isShakeEnabled() && !ContextUtils.isEmailActivityReady(context)
                && !ContextUtils.isReaderShown(context)) {
            BaseEmailAdapter emailAdapter = ContextUtils.getEmailAdapter(context);
            if(emailAdapter != null && emailAdapter.areAllUnread()) {
                UmengStatistics.trackEvent(context, "homelist_shake_mark_read", "all_read");
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onShakeStarted() {
        UmengStatistics.trackEvent(context, "homelist_shake_mark_read", "show_dialog");
    }

    @Override
    public void onConfirmed() {
        UmengStatistics.trackEvent(context, "homelist_shake_mark_read", "mark_read_confirm");
        // Confirming resets the cancel count, so only cancels since the last confirm count toward
        // disabling in onCancelled.
        Preferences.getInstance().setShakeCancelCount(0);
        shakeOverlay.removeAllViews();
        shakeOverlay.setVisibility(View.VISIBLE);
        // Markers are built before markRead so that the isRead check in createFallViews still sees
        // the unread state.
        List<View> views = createFallViews();
        List<IEntityBase> entities = new ArrayList<>();
        // Every loaded data item is marked, not only the rows on screen.
        for(int i = 0; i < emailListView.getDataCount(); i ++) {
            entities.add(emailListView.getDataItem(i));
        }
        listDelegate.markRead(entities, true);
        // With no markers, no animation listener will ever call hideOverlay, so it is called here.
        if(views.size() == 0) {
            hideOverlay();
        } else {
            startFallAnimations(views);
        }
    }

    @Override
    public void onCancelled() {
        int count = Preferences.getInstance().getShakeCancelCount() + 1;
        Preferences.getInstance().setShakeCancelCount(count);
        // After three cancels without a confirm in between, shake is switched off in preferences.
        if(count >= 3) {
            Preferences.getInstance().setShakeEnabled(false);
        }
        UmengStatistics.trackEvent(context, "homelist_shake_mark_read", "mark_read_cancel");
    }

    /**
     * Also undoes setUnreadToTransparent on the rows, so every path that ends the animation must
     * go through here.
     */
    final void hideOverlay() {
        shakeOverlay.setVisibility(View.GONE);
        restoreUnreadItems();
    }

    private List<View> createFallViews() {
        List<View> views = new ArrayList<>();
        // Loops to the data count but reads children; indices past the child count give null from
        // getChildAt and are skipped.
        for(int i = 0; i < emailListView.getDataCount(); i ++) {
            View view = emailListView.getChildAt(i);
            if(!(view != null && view.isShown() && view instanceof EmailItemView)) continue;
            EmailItemView itemView = (EmailItemView) view;
            final View readView = itemView.getReadView();
            if(!readView.isShown() || itemView.isRead()) continue;
            // Hides the row's own marker so the overlay copy appears in its place. Rows whose copy
            // is skipped below stay transparent until restoreUnreadItems.
            itemView.setUnreadToTransparent(true);
            int[] location = new int[2];
            readView.getLocationInWindow(location);
            int x = location[0];
            int y = location[1];
            int statusBarHeight = getStatusBarOffset();
            // Copies only markers that reach below the overlay top. For example, y=50, offset=80
            // and height=20 give 50-80+20=-10, so that marker is skipped.
            if (y - statusBarHeight + readView.getHeight() > 0) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
                lp.leftMargin = x;
                lp.topMargin = y - statusBarHeight;
                ImageView imageView = new ImageView(context);
                Drawable unread = ContextCompat.getDrawable(context, R.drawable.readview_unread);
                imageView.setImageDrawable(unread);
                shakeOverlay.addView(imageView, lp);
                views.add(imageView);
            }
        }
        return views;
    }

    private void restoreUnreadItems() {
        for(int i = 0; i < emailListView.getDataCount(); i ++) {
            View view = emailListView.getChildAt(i);
            if(!(view != null && view.isShown() && view instanceof EmailItemView)) continue;
            EmailItemView itemView = (EmailItemView) view;
            itemView.setUnreadToTransparent(false);
        }
    }

    private void startFallAnimations(final List<View> views) {
        for(final View view : views) {
            final Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            // Later views start earlier. With 3 views, indices 0, 1 and 2 wait 240, 160 and 80 ms,
            // so index 0 finishes last.
            int delay = (views.size() - views.indexOf(view)) * 80;
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.startAnimation(fadeIn);
                }
            }, delay);
            // Only the last view to start closes the overlay. The listener is attached before the
            // posted start runs, which is at least 80 ms later.
            if(views.indexOf(view) == 0) {
                fadeIn.setAnimationListener(new ShakeFallAnimationListener(this, view, true));
            } else {
                fadeIn.setAnimationListener(new ShakeFallAnimationListener(this, view, false));
            }
        }

    }

    /**
     * Two stages per marker: stage 0 ends the fade-in and starts a fade-out with a stage 1
     * listener. Stage 1 hides the marker and, if flagged, the overlay.
     */
    static class ShakeFallAnimationListener implements Animation.AnimationListener {
        final ShakeToMarkReadDelegate owner;
        private int stage;
        private boolean hideOverlayAfter;
        private View view;

        ShakeFallAnimationListener(ShakeToMarkReadDelegate owner, View view, boolean hideOverlayAfter) {
            this(owner, 0, view, hideOverlayAfter);
        }

        ShakeFallAnimationListener(ShakeToMarkReadDelegate owner, int stage, View view, boolean hideOverlayAfter) {
            this.owner = owner;
            this.stage = stage;
            this.hideOverlayAfter = hideOverlayAfter;
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if(stage == 0) {
                Animation fadeOut = AnimationUtils.loadAnimation(owner.context, R.anim.fade_out);
                view.startAnimation(fadeOut);
                fadeOut.setAnimationListener(new ShakeFallAnimationListener(owner, 1, view, hideOverlayAfter));
            } else if(stage == 1){
                view.setVisibility(View.INVISIBLE);
                if(hideOverlayAfter) {
                    owner.hideOverlay();
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Offset subtracted from window coordinates to place markers in the overlay: top of the
     * visible display frame plus the bottom inset.
     */
    int getStatusBarOffset() {
        Rect rect = new Rect();
        shakeOverlay.getWindowVisibleDisplayFrame(rect);
        return rect.top + UIEnvironmentUtils.getBottomInset();
    }
}
