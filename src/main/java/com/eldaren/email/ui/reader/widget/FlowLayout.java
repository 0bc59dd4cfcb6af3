/*
 * Lays children out as wrapping rows when the LinearLayout is vertical: each child goes to the
 * right of the previous one until the row's width runs out, then a new row starts below the
 * tallest child of that row. Measuring first lets LinearLayout size every child, then replaces the
 * height with the sum of the row heights. Layout then places the children by the same row-breaking
 * rule. Horizontal orientation keeps plain LinearLayout behavior.
 */
package com.eldaren.email.ui.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class FlowLayout extends LinearLayout {

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Only do this hack when we are vertical.
		if (getOrientation() == VERTICAL) {
			measureVertical(heightMeasureSpec);
		}
	}

	private void measureVertical(int heightMeasureSpec) {
		// Figure out the favorable size of ourself
		final int widthMode = MeasureSpec.getMode(heightMeasureSpec);
		int max_width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			int rowHeight = 0;
			int space = max_width;
			int top = 0;
			for (int i = 0; i < getChildCount(); i++) {
				final View child = getChildAt(i);
				if (child.getVisibility() == GONE) {
					continue;
				}
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();
				int width = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
				int height = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
				// A row breaks only if it already holds something, so a child wider than the full
				// row still gets a row of its own. Example: with 100 px free, widths 60, 50 and 30
				// give two rows, one of 60 and one of 50 + 30.
				if (space < width && space != max_width) {
					// This row is full, break to next new row.
					top += rowHeight;
					rowHeight = height;
					space = max_width;
				}
				if (height > rowHeight) {
					rowHeight = height;
				}
				// Consume the space.
				space -= width;
			}

			int height = top + rowHeight + getPaddingTop() + getPaddingBottom();
			// Set the container so we'll lay out correctly
			setMeasuredDimension(getMeasuredWidthAndState(), MeasureSpec.makeMeasureSpec(height, widthMode));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getOrientation() == VERTICAL) {
			layoutVertical(l, t, r, b);
		} else {
			super.onLayout(changed, l, t, r, b);
		}
	}

	private void layoutVertical(int l, int t, int r, int b) {
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int max_width = r - l - getPaddingRight();
		int max_height = b - t - getPaddingBottom();
		// The current row's top.
		int top = y;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int width = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// Mirrors the break test in measureVertical. Oversized children are then clipped by
			// the Math.min bounds below rather than moved.
			if (x + width > max_width && x != getPaddingLeft()) {
				// This row is full, break to next new row.
				top += height;
				x = getPaddingLeft();
				height = h;
			}

			// Update the max height for this row.
			if (h > height) {
				height = h;
			}

			int child_right = Math.min(max_width, x + width);
			int child_bottom = Math.min(max_height, top + h);

			// Set this child's size.
			child.layout(x + lp.leftMargin, top + lp.topMargin, child_right - lp.rightMargin,
				child_bottom - lp.bottomMargin);

			x = child_right;
		}
	}
}
