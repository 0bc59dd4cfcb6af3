/*
 * Lays out children left to right, wrapping to a new line when the next child would pass the right
 * padding edge, or in shrink mode cutting the run short and ending it with a "..." marker. Child 0
 * is always that marker, added in the constructor, and content children start at index 1.
 * onMeasure computes each child's position and line index and the per-line heights, storing them
 * in the child's FlowLayoutParams and in lineHeights. onLayout only reads those values, so it
 * relies on a preceding measure pass. visibleCount, also set during measure, tells onLayout which
 * children to place and which to collapse to an empty rectangle.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.eldaren.himail.R;


import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {

    /**
     * Extra vertical gap, in pixels, added between lines.
     */
    private int lineSpacing;

    /**
     * Number of leading children, counting the marker at index 0, that onLayout places; the rest
     * are collapsed.
     */
    private int visibleCount;

    /**
     * When true, children are cut off at the first one that no longer fits beside the marker.
     */
    private boolean shrink;

    private TextView ellipsisView;

    /**
     * Height of each line in measure order, indexed by FlowLayoutParams.lineIndex for vertical
     * centering.
     */
    private List<Integer> lineHeights;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ellipsisView = new TextView(context);
        ellipsisView.setLayoutParams(new FlowLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ellipsisView.setText("...");
        ellipsisView.setBackgroundResource(R.drawable.recipient_validete_background);
        ellipsisView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.recipient_text_color));
        TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.Jade_FlowLayout);
        try {
            this.lineSpacing = typed.getDimensionPixelSize(0, 0);
            this.shrink = typed.getBoolean(1, false);
        } finally {
            typed.recycle();
        }
        // Index 0 is reserved for the marker; both onMeasure and onLayout start content children
        // at 1.
        addView(ellipsisView, 0);
        lineHeights = new ArrayList<Integer>();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        int paddingLeft;
        int paddingTop;

        int lineHeight = 0;
        int maxWidth = 0;

        boolean newLine = false;
        boolean lastFillWidth = false;

        lineHeights.clear();
        paddingTop = getPaddingTop();
        paddingLeft = getPaddingLeft();

        final int count = getChildCount();
        // Without shrink every child stays visible.
        visibleCount = count;

        if (shrink) {
            // Measured only in shrink mode, where its width is reserved at the end of the visible
            // run.
            measureChild(ellipsisView, widthMeasureSpec, heightMeasureSpec);
        }

        for (int i = 1; i < count; i++) {
            final View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            // Shrink cut example: with width 300, no padding and a 30px marker, 100px children are
            // placed at 0 and 100. The third would reach 300 > 270, so visibleCount becomes 3 and
            // the marker takes its slot at left 200. The cut child's height still counts toward
            // the line.
            if (shrink
                    && paddingLeft + child.getMeasuredWidth() > width - getPaddingRight()
                            - ellipsisView.getMeasuredWidth()) {
                visibleCount = i;

                FlowLayoutParams layoutParams = (FlowLayoutParams) ellipsisView.getLayoutParams();
                layoutParams.left = paddingLeft;
                layoutParams.top = paddingTop;

                lineHeight = Math.max(child.getMeasuredHeight(), lineHeight);

                break;
            }

            FlowLayoutParams layoutParams = (FlowLayoutParams) child.getLayoutParams();

            boolean fillWidth = layoutParams.fillWidth;

            // A wrap happens after a child flagged newLine or fillWidth, or when this child would
            // overflow. The finished line's height is recorded and its width folded into maxWidth,
            // counting as the full inner width when its last child fills the line.
            if (newLine || paddingLeft + child.getMeasuredWidth() > (width - getPaddingRight())) {
                paddingTop = paddingTop + lineHeight + lineSpacing;
                lineHeights.add(lineHeight);

                if (lastFillWidth) {
                    maxWidth = width - getPaddingRight();
                } else {
                    maxWidth = Math.max(maxWidth, paddingLeft);
                }

                paddingLeft = getPaddingLeft();
                lineHeight = 0;
            }

            layoutParams.left = paddingLeft;
            layoutParams.top = paddingTop;
            // The line index equals the number of lines already closed, which is where this line's
            // height will sit in lineHeights.
            layoutParams.lineIndex = lineHeights.size();
            paddingLeft += child.getMeasuredWidth();
            lineHeight = Math.max(child.getMeasuredHeight(), lineHeight);
            // Sets up the wrap for the following child, not this one.
            newLine = layoutParams.newLine || fillWidth;
            lastFillWidth = fillWidth;
        }

        // The final line's extent is folded in the same way, then the right padding is added;
        // resolveSize applies the parent's constraints.
        maxWidth = (lastFillWidth ? width - getPaddingRight() : Math.max(maxWidth, paddingLeft)) + getPaddingRight();
        int measureHeight = paddingTop + lineHeight + getPaddingBottom();

        // The last line, including a shrink-cut line, gets its height recorded here, so
        // lineHeights ends with one entry per line.
        lineHeights.add(lineHeight);

        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(measureHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Happens only in shrink mode when even the first content child does not fit. That child
        // is then drawn from its stored position to the right padding edge, and the marker is not
        // placed.
        if (visibleCount == 1 && getChildCount() > visibleCount) {
            View childView = getChildAt(1);
            FlowLayoutParams layoutParams = (FlowLayoutParams) childView.getLayoutParams();

            int top = layoutParams.top;
            if (layoutParams.centerVertically) {
                // Centers the child within its line: a 20px child on a 40px line moves down 10px.
                top = top
                        + (lineHeights.get(layoutParams.lineIndex) - childView.getMeasuredHeight()) / 2;
            }

            childView.layout(layoutParams.left, top, getWidth() - getPaddingRight(), top
                    + childView.getMeasuredHeight());

        } else {

            for (int i = 1; i < visibleCount; i++) {
                View child = getChildAt(i);
                FlowLayoutParams layoutParams = (FlowLayoutParams) child.getLayoutParams();

                int top = layoutParams.top;
                if (layoutParams.centerVertically) {
                    top = top
                            + (lineHeights.get(layoutParams.lineIndex) - child.getMeasuredHeight()) / 2;
                }

                // Fill-width children stretch to the right padding edge regardless of their
                // measured width.
                if (layoutParams.fillWidth) {
                    child.layout(layoutParams.left, top, getWidth() - getPaddingRight(), top
                            + child.getMeasuredHeight());
                } else {
                    child.layout(layoutParams.left, top, layoutParams.left + child.getMeasuredWidth(),
                            top + child.getMeasuredHeight());
                }
            }
        }

        if (shrink && visibleCount != getChildCount()) {
            FlowLayoutParams layoutParams = (FlowLayoutParams) ellipsisView.getLayoutParams();

            // The marker sits on the first line, centered against that line's height.
            int top = layoutParams.top
                    + (lineHeights.get(0) - ellipsisView.getMeasuredHeight()) / 2;

            if (visibleCount != 1) {
                ellipsisView.layout(layoutParams.left, top, layoutParams.left + ellipsisView.getMeasuredWidth(),
                        top + ellipsisView.getMeasuredHeight());
            }
        } else {
            // When not shrinking or when nothing was cut, the marker is collapsed to an empty
            // rectangle so it is never seen.
            ellipsisView.layout(0, 0, 0, 0);
        }

        // Children past the cut are collapsed, except the lone first child kept in the
        // visibleCount == 1 case.
        for (int i = visibleCount; i < getChildCount(); i++) {
            if (i == 1 && visibleCount == 1) {
                continue;
            }

            getChildAt(i).layout(0, 0, 0, 0);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return layoutParams instanceof FlowLayoutParams;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FlowLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        // Only width and height carry over; flags such as fillWidth start false.
        return new FlowLayoutParams(params.width, params.height);
    }

    /**
     * Requests a new layout because visibleCount and positions are only recomputed in onMeasure.
     */
    public void setShrink(boolean shrink) {
        this.shrink = shrink;
        requestLayout();
    }

    public boolean isShrink() {
        return shrink;
    }

    /**
     * Changes only the marker's text color.
     */
    public void setShrinkColor(int color) {
        ellipsisView.setTextColor(color);
    }

    /**
     * Per-child flags read from XML, plus the position and line index that onMeasure computes for
     * onLayout.
     */
    public static class FlowLayoutParams extends LayoutParams {

        private boolean newLine;
        /**
         * lineIndex, top and left are written by onMeasure and read by onLayout, not set from XML.
         */
        private int lineIndex;
        private int top;
        private int left;
        public boolean fillWidth;
        public boolean centerVertically;

        public FlowLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            TypedArray typed = c.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);
            try {
                newLine = typed.getBoolean(0, false);
                fillWidth = typed.getBoolean(1, false);
                centerVertically = typed.getBoolean(2, false);
            } finally {
                typed.recycle();
            }
        }

        public FlowLayoutParams(int width, int height) {
            super(width, height);
        }
    }

    /**
     * FlowLayoutParams extends this class, so inflating a FlowLayoutParams also fills these fields
     * from the same styleable, here read by named index.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
            /**
             * Moves the view that follows this one to a new line.
             */
            boolean newLine;
            /**
             * Sets whether the view expanded to the whole line.
             */
            public boolean fullWidth;
            /**
             * Centers the view vertically
             */
            public boolean centered;

            /**
             * FlowLayout casts to FlowLayoutParams, whose own fields of these names are the ones
             * it reads and writes.
             */
            int left;
            int top;
            int lineIndex;

            public LayoutParams(Context context, AttributeSet attrs) {
                super(context, attrs);
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);
                try {
                    newLine = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_newLine, false);
                    fullWidth = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_fullWidth, false);
                    centered = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_centered, false);
                } finally {
                    a.recycle();
                }
            }

            public LayoutParams(int w, int h) {
                super(w, h);
            }
        }
}
