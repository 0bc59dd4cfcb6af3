/*
 * In vertical orientation, places children left to right and wraps to a new row when the width
 * runs out, instead of stacking them. onMeasure lets LinearLayout measure the children first and
 * then recomputes the height from the rows, while onLayout places the children row by row. Both
 * passes use child sizes that include margins and skip GONE children. Horizontal orientation keeps
 * plain LinearLayout behaviour.
 */
package com.eldaren.email.ui.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class WrappingLinearLayout extends LinearLayout{

	public WrappingLinearLayout(Context context) {
		super(context);
	}
	
	public WrappingLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}					

	public WrappingLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measuring through super first makes each child's measured width and height available to
		// measureWrapped.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		//children are wrapped into rows only in vertical orientation
		if (this.getOrientation() == HORIZONTAL) {
			return;
		}
	
		measureWrapped(heightMeasureSpec);
	}
	
	private void measureWrapped(final int heightMeasureSpec) {
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthLimit = this.getMeasuredWidth() - this.getPaddingLeft()
				- this.getPaddingRight();
		ViewGroup.LayoutParams selfLayoutParams = this.getLayoutParams();
		// Only a wrap_content height is recomputed; otherwise the height measured by super stands.
		if (selfLayoutParams.height != LayoutParams.WRAP_CONTENT) {
			return;
		}

		// Holds the width still free in the current row, starting with the full inner width.
		int currentRowLength = widthLimit;

		int currentRowAccHeight = 0;
		int currentRowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LinearLayout.LayoutParams lp = (LayoutParams) child
					.getLayoutParams();
			final int width = child.getMeasuredWidth() + lp.leftMargin
					+ lp.rightMargin;
			final int height = child.getMeasuredHeight() + lp.topMargin
					+ lp.bottomMargin;

			// A child wider than the free space starts a new row, unless the row is still empty,
			// so an oversized child takes a row to itself and drives the free width negative.
			// Example with an inner width of 100 and children of 60, 50 and 30: the first row
			// holds 60, and the second holds 50 and 30.
			if (currentRowLength < width) {
				if (currentRowLength != widthLimit) {
					currentRowAccHeight += currentRowHeight;
					currentRowHeight = height;
					currentRowLength = widthLimit;
				}
			}

			if (height > currentRowHeight) {
				currentRowHeight = height;
			}

			currentRowLength -= width;
		}

		// Adds the last row, which is never closed inside the loop.
		currentRowAccHeight += currentRowHeight;
		int newHeight = currentRowAccHeight + this.getPaddingTop()
				+ this.getPaddingBottom();
		this.setMeasuredDimension(
				this.getMeasuredWidthAndState(),
				MeasureSpec.makeMeasureSpec(newHeight, heightMode));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if(this.getOrientation() == HORIZONTAL){
			super.onLayout(changed, l, t, r, b);
			return;
		}
		
		layoutWrapped(l, t, r, b);
		
	}
	
    private void layoutWrapped(final int l, final int t, final int r, final int b) {
        final int paddingLeft = this.getPaddingLeft();
        // Unlike in measureWrapped, these limits are x and y edges in the layout's own
        // coordinates, compared with currentAcc, which starts at paddingLeft.
        final int widthLimit = r - l - this.getPaddingRight();
        final int heightLimit = b - t - this.getPaddingBottom();
        int currentRowHeight = 0;
        int currentRowAccHeight = this.getPaddingTop();
        int currentAcc = paddingLeft;
        for ( int i =0; i< getChildCount(); i++) {
        	View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                //do not include it in measurements
                continue;
            }
            LinearLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            final int newLength = currentAcc + childWidth;
            // Wraps when the child would pass the right edge, but an empty row keeps even an
            // oversized child so the loop always makes progress.
            if (newLength <= widthLimit || currentAcc == paddingLeft) {
                //enough room on the current row, or the row is still empty, keep it there
            } else { //no room, reset accumulator values
                currentRowAccHeight += currentRowHeight ;
                currentRowHeight = childHeight;
                currentAcc = paddingLeft;
            }
            if (childHeight > currentRowHeight){
            	currentRowHeight = childHeight;
            }
            
            // Despite its name, childLeft holds the slot's right edge clamped to widthLimit, and
            // childTop holds the bottom edge clamped to heightLimit. Each child is aligned to the
            // top of its row.
            final int childLeft = Math.min(widthLimit, currentAcc + childWidth);
            final int childTop = Math.min(heightLimit, currentRowAccHeight + childHeight);
            final int childRight = childLeft ;
            final int childBottom = childTop;
            child.layout(currentAcc + lp.leftMargin, 
            		currentRowAccHeight + lp.topMargin, 
            		childRight - lp.rightMargin,
            		childBottom - lp.bottomMargin);
            
            // The next child starts at the clamped right edge of this one.
            currentAcc = childLeft;
        }
    }
}
