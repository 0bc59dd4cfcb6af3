/*
 * Frame layout that places its visible footer buttons in one row. A single button is centred. Two
 * to four buttons have their centres spread evenly between an inset that depends on the count,
 * measured from each edge. Children set to GONE are skipped, and five or more visible children
 * make onLayout throw. Measuring is left to FrameLayout; only positioning is custom.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.eldaren.email.attachment.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class FooterLayout extends FrameLayout {
    // Horizontal position of the first button, depending on how many buttons are visible
    private final int fourItemOffset;
    private final int threeItemOffset;
    private final int twoItemOffset;
    /**
     * Scratch list that is refilled with the visible children on every layout pass.
     */
    private List<View> childViews = new ArrayList<View>(4);

    public FooterLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The editor values equal the dp values at a density of 3, for example 55 × 3 = 165.
        if (isInEditMode()) {
            fourItemOffset = 165;
            threeItemOffset = 246;
            twoItemOffset = 345;
        } else {
            fourItemOffset = ViewUtils.dpToPx(context, 55.0f);
            threeItemOffset = ViewUtils.dpToPx(context, 82.0f);
            twoItemOffset = ViewUtils.dpToPx(context, 115.0f);
        }
    }

    public FooterLayout(final Context context) {
        this(context, null);
    }

    public FooterLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top,
                            final int right, final int bottom) {
        // Without clearing, children from earlier passes would pile up and the indices used below
        // would point at stale views.
        childViews.clear();
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                count++;
                childViews.add(child);
            }
        }
        switch (count) {
            case 1:
                layoutFirstChild(childViews, left, top, right, bottom);
                break;

            case 2:
                layoutChildrenEvenly(childViews, twoItemOffset, 2);
                break;

            case 3:
                layoutChildrenEvenly(childViews, threeItemOffset, 3);
                break;

            case 4:
                layoutChildrenEvenly(childViews, fourItemOffset, 4);
                break;

            case 0:
                break;

            // Reached with five or more visible children.
            default:
                throw new IllegalStateException("too much buttons in footer layout");
        }
    }

    private void layoutFirstChild(List<View> childViews, int left, int top, int right, int bottom) {
        layoutChildCentered(childViews.get(0), left, top, right, bottom);
    }

    private void layoutChildrenEvenly(List<View> childViews, int left, int count) {
        int width = getWidth();
        int offset = left;
        // Centres start at the inset and step by an equal gap; count must be at least 2 to avoid
        // dividing by zero. For example, width 1080 with three buttons and inset 246 gives a space
        // of (1080 − 492) / 2 = 294, so the centres are 246, 540 and 834.
        int space = (width - offset * 2) / (count - 1);
        for (int i = 0; i < count; i++) {
            View child = childViews.get(i);
            // Each child is centred horizontally on its slot and placed at the top of this layout
            // at its measured size.
            int l = offset - child.getMeasuredWidth() / 2;
            child.layout(l, 0, l + child.getMeasuredWidth(), child.getMeasuredHeight());
            offset += space;
        }
    }

    private void layoutChildCentered(final View child, final int left, final int top,
                                     final int right, final int bottom) {
        final int childHeight = child.getMeasuredHeight();
        final int childWidth = child.getMeasuredWidth();
        final int width = right - left;
        final int height = bottom - top;
        // Centres the child within right − left. For width 1080 and a child 300 wide, l = 540 −
        // 150 = 390 and r = 690. The left edge is clamped at 0, the right edge at right, and the
        // height at the layout height.
        final int l = width / 2 - childWidth / 2 > 0 ? width / 2 - childWidth / 2 : 0;
        final int r = width / 2 + childWidth / 2 < right ? width / 2 + childWidth / 2 : right;
        child.layout(l, 0, r, childHeight < height ? childHeight : height);
    }
}
