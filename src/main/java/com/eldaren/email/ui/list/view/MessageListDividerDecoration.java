/*
 * RecyclerView decoration that reserves a strip under every item and draws the
 * message_list_divider drawable in it. getItemOffsets adds the drawable's intrinsic height below
 * each item. onDraw then paints the drawable in that gap across the list's padded width, indented
 * on the left.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;

public class MessageListDividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    /**
     * 36 dp converted to pixels and rounded. At density 3 this is (int)(108 + 0.5) = 108. The
     * density is read from AppRuntime's resources, not from the constructor's context.
     */
    private int dividerStart = (int) (36.0F * AppRuntime.getResources().getDisplayMetrics().density + 0.5F);
    private int dividerEnd = 0;

    public MessageListDividerDecoration(Context context) {
        this.divider = ContextCompat.getDrawable(context, R.drawable.message_list_divider);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Only attached children are visited, so a divider is drawn under each row on screen,
        // including the last one.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts below the bottom margin, so it lands in the reserved strip and
            // not over the item.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left + dividerStart, top, right - dividerEnd, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserves the divider's intrinsic height below the item, where onDraw paints.
        outRect.set(0, 0, 0, this.divider.getIntrinsicHeight());
    }
}
