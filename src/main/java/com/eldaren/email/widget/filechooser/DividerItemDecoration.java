/*
 * Draws a one-pixel divider in a resource color under each RecyclerView row. getItemOffsets
 * reserves that pixel below every item, and onDraw paints into the same gap, inset on both sides
 * by a padding dimension.
 */
package com.eldaren.email.widget.filechooser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.eldaren.himail.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
	private Drawable divider;
	private int dividerHeight;
	private int horizontalPadding;

	public DividerItemDecoration(Context context) {
		this.horizontalPadding = context.getResources().getDimensionPixelOffset(R.dimen.chooser_file_list_horizontal_padding);
		this.divider = new ColorDrawable(android.support.v4.content.ContextCompat.getColor(context, R.color.divider));
		// Height in pixels, used both for the reserved offset and for the drawn band, so the two
		// always match.
		dividerHeight = 1;
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		final int left = horizontalPadding;
		final int right = parent.getWidth() - horizontalPadding;
		for (int i = 0; i < parent.getChildCount(); i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
			// Example: a child with bottom 200 and bottomMargin 0, in a list 1080 wide with
			// padding 48, gets bounds from 48,200 to 1032,201.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + dividerHeight;
			divider.setBounds(left, top, right, bottom);
			divider.draw(canvas);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(0, 0, 0, dividerHeight);
	}
}
