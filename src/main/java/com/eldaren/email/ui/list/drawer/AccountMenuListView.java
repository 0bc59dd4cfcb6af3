package com.eldaren.email.ui.list.drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.mobeta.android.dslv.DragSortListView;

/**
 * List view that draws a shadow bitmap just below each child's top divider before the children are
 * drawn, and one more after them at floatLocation plus the height of floatingView.
 */
public class AccountMenuListView extends DragSortListView {
    private Drawable shadowDrawable;
    private Bitmap shadowBitmap;

    /**
     * The floating view while a drag runs, else null; the library keeps its own one private.
     */
    private View floatingView;

    /**
     * The floating view's location, as the float view manager receives it while dragging.
     */
    private Point floatLocation;

    public AccountMenuListView(Context context) {
        this(context, null);
    }

    public AccountMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the drawable is loaded here; the bitmap is built on first draw, once a width is
        // known.
        shadowDrawable = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.drawermenu_item_bottom_shadow_1px);
    }

    @Override
    public boolean startDrag(int position, View floatView, int dragFlags, int deltaX, int deltaY) {
        boolean started = super.startDrag(position, floatView, dragFlags, deltaX, deltaY);
        if (started) {
            floatingView = floatView;
        }
        return started;
    }

    /**
     * Wraps the manager so the float view's location is seen here and the float view is
     * forgotten once it is destroyed.
     */
    @Override
    public void setFloatViewManager(final FloatViewManager manager) {
        super.setFloatViewManager(manager == null ? null : new FloatViewManager() {
            @Override
            public View onCreateFloatView(int position) {
                return manager.onCreateFloatView(position);
            }

            @Override
            public void onDragFloatView(View floatView, Point location, Point touch) {
                manager.onDragFloatView(floatView, location, touch);
                floatLocation = location;
            }

            @Override
            public void onDestroyFloatView(View floatView) {
                floatingView = null;
                floatLocation = null;
                manager.onDestroyFloatView(floatView);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Without floatingView no shadows are drawn at all.
        if (floatingView != null) {
            int width = floatingView.getWidth();
            int height = floatingView.getHeight();
            ensureShadowBitmap(width);
            if (shadowBitmap != null) {
                for (int i = 0; i < getChildCount(); i++) {
                    // Each child must be a ViewGroup whose first child is the top divider. Drawing
                    // before super keeps these shadows under the row content.
                    ViewGroup itemView = (ViewGroup) getChildAt(i);
                    View topDivider = itemView.getChildAt(0);
                    canvas.drawBitmap(shadowBitmap, itemView.getX(), itemView.getY() + topDivider.getY() + topDivider.getHeight(), null);
                }
            }
            super.dispatchDraw(canvas);
            // Drawn after super, so this shadow lies on top of the children.
            if (shadowBitmap != null && floatLocation != null) {
                canvas.drawBitmap(shadowBitmap, floatLocation.x, floatLocation.y + height, null);
            }
        } else {
            super.dispatchDraw(canvas);
        }
    }

    /**
     * The bitmap is built at most once, so the width passed on the first draw is kept for later
     * draws. A drawable with no intrinsic size never yields a bitmap, and then no shadows are
     * drawn.
     */
    private void ensureShadowBitmap(int width) {
        if (shadowDrawable != null && shadowBitmap == null && shadowDrawable.getIntrinsicWidth() > 0 && shadowDrawable.getIntrinsicHeight() > 0) {
            shadowBitmap = ViewUtils.drawableToBitmap(shadowDrawable);
            // A drawable narrower than the view is tiled to span the full width.
            if (shadowDrawable.getIntrinsicWidth() < width) {
                shadowBitmap = ViewUtils.tileBitmap(width, shadowBitmap);
            }
        }
    }
}
