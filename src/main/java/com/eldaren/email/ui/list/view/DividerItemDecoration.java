package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.eldaren.email.R;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

/**
 * Draws a divider drawable under each visible child of a RecyclerView and reserves that much space
 * below each item in getItemOffsets, so dividers sit in gaps instead of over the items. Dividers
 * span the parent's padded width, but start a fixed 36dp inset from the left edge.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Converts 36dp to pixels with round-half-up; density 2.0 gives 72.5, stored as 72, and
     * density 3.0 gives 108. It is computed once when the class loads, from the app-wide
     * resources.
     */
    private static final int leftInset = (int) (36 * UIEnvironmentUtils.getResources().getDisplayMetrics().density + 0.5F);
    private Drawable divider;

    public DividerItemDecoration(Context context) {
        divider = ContextCompat.getDrawable(context, R.drawable.divider_list);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Left and right bounds are the same for every row; only top and bottom change per child.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts just past the child's bottom margin and is as tall as the space
            // getItemOffsets reserves there.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left + leftInset, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserves the drawable's intrinsic height below each item. No horizontal space is
        // reserved.
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }
}
