/*
 * LinearLayout that caps its measured width and height by rewriting the measure specs before
 * LinearLayout measures. The defaults, half of Integer.MAX_VALUE, leave sizes effectively
 * uncapped. The setters only store a value, which takes effect at the next measure pass.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxSizeLinearLayout extends LinearLayout {
    private int maxWidth = Integer.MAX_VALUE / 2;
    private int maxHeight = Integer.MAX_VALUE / 2;

    public MaxSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MaxSizeLinearLayout(Context context) {
        this(context, null);
    }

    public MaxSizeLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // AT_MOST keeps its mode with the smaller bound: 800 offered with a cap of 500 becomes
        // AT_MOST 500.
        if (widthMode == MeasureSpec.AT_MOST) {
            int newWidthSize = Math.min(maxWidth, widthSize);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidthSize, MeasureSpec.AT_MOST);
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {
            // UNSPECIFIED becomes AT_MOST the cap, so content can grow only up to it.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        } else if (widthMode == MeasureSpec.EXACTLY) {
            // EXACTLY stays exact but is clamped, so a forced size larger than the cap is cut down
            // to it.
            int newWidthSize = Math.min(maxWidth, widthSize);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidthSize, MeasureSpec.EXACTLY);
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Height follows the same three rules as width.
        if (heightMode == MeasureSpec.AT_MOST) {
            int newHeightSize = Math.min(maxHeight, heightSize);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeightSize, MeasureSpec.AT_MOST);
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        } else if (heightMode == MeasureSpec.EXACTLY) {
            int newHeightSize = Math.min(maxHeight, heightSize);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeightSize, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
