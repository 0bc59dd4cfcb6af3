/*
 * Draws a preview of the swipe actions set for one side: a stretched swipe icon plus a fixed-width
 * colored tile for each set action, inside a rounded stroke outline. The constructor reads the
 * side, sizes and action limit from the Swipe_Action attributes and builds the children through
 * rebuildActions, which callers run again after a setting changes. onSizeChanged keeps the outline
 * rectangle in step with the padding, and onDraw strokes it.
 */
package com.eldaren.email.ui.setting.swipe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.ui.list.ListAction;

public class SwipeActionsChart extends LinearLayout {

    private final boolean leftSwipe;
    private Paint strokePaint;
    private final float cornerRadius;
    private RectF bounds;

    private ImageView icon;
    private final int actionWidth;
    private int maxActions;

    /**
     * Eight values, an x and a y radius for each corner clockwise from top-left, as
     * GradientDrawable expects; only the outermost tile uses them.
     */
    final float[] cornerRadii;

    public SwipeActionsChart(Context context) {
        this(context, null);
    }

    public SwipeActionsChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeActionsChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A LinearLayout skips onDraw by default; clearing this flag lets the outline be drawn.
        setWillNotDraw(false);
        setGravity(Gravity.CENTER_VERTICAL);

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Swipe_Action, 0, 0);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        try {
            leftSwipe = ta.getBoolean(R.styleable.Swipe_Action_leftSwipe, true);

            cornerRadius = (int) ta.getDimension(R.styleable.Swipe_Action_swipeCornerRadius, 0f);
            // Round only the outer corners of the action strip
            if (leftSwipe) {
                cornerRadii = new float[]{0f, 0f, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0f, 0f};
            } else {
                cornerRadii = new float[]{cornerRadius, cornerRadius, 0f, 0f, 0f, 0f, cornerRadius, cornerRadius};
            }

            // The value is capped at three, matching the three slots per side offered on the
            // settings screen.
            maxActions = ta.getInt(R.styleable.Swipe_Action_swipeMaxActions, 3);
            if (maxActions > 3) {
                maxActions = 3;
            }

            // The fallbacks of 84 and 70 are raw pixels, because getDimension returns the default
            // exactly as given.
            int iconMargin = (int) ta.getDimension(R.styleable.Swipe_Action_swipeIconMargin, 84f);
            setupIcon(context, iconMargin);

            actionWidth = (int) ta.getDimension(R.styleable.Swipe_Action_swipeActionWidth, 70f);

            // In the layout editor, only a red 1px outline is set up and no children are added, so
            // AppSettings is never read there.
            if (this.isInEditMode()) {
                strokePaint.setColor(0xffff0000);
                strokePaint.setStrokeWidth(1f);
            } else {
                strokePaint.setColor(context.getResources().getColor(R.color.action_view_stroke));
                strokePaint.setStrokeWidth(ta.getInt(R.styleable.Swipe_Action_swipeStrokeWidth, 1));

                rebuildActions();
            }
        } finally {
            ta.recycle();
        }
    }

    private void setupIcon(Context context, int iconMargin) {
        icon = new ImageView(context);
        // Zero width with weight 1 makes the icon take all width left over by the fixed-width
        // tiles; its margin sits on the outer side.
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        lp.weight = 1f;
        if (leftSwipe) {
            icon.setImageResource(R.drawable.ic_swipe_left);
            icon.setScaleType(ImageView.ScaleType.FIT_START);
            lp.setMargins(iconMargin, 0, 0, 0);
        } else {
            icon.setImageResource(R.drawable.ic_swipe_right);
            icon.setScaleType(ImageView.ScaleType.FIT_END);
            lp.setMargins(0, 0, iconMargin, 0);
        }
        icon.setLayoutParams(lp);
    }

    /**
     * Clears the children and refills them from AppSettings for up to maxActions slots. Slots set
     * to -1, or whose setting ListAction cannot turn into an action, are skipped and not counted.
     */
    void rebuildActions() {
        removeAllViews();

        if (leftSwipe) {
            addView(icon);
        }

        int visibleActionCount = 0;

        for (int i = 0; i < maxActions; i++) {
            int type = AppSettings.getInstance().getActionType(leftSwipe ? "LeftSwipe" : "RightSwipe", i);
            if (type != -1) {
                ListAction action = ListAction.fromSwipeSetting(leftSwipe ? "LeftSwipe" : "RightSwipe", i);
                if (action == null) {
                    continue;
                }

                if (leftSwipe) {
                    // For a left swipe, each tile is inserted at index 1, right after the icon, so
                    // later slots push earlier ones outward: slots 0, 1 and 2 end up as icon, 2,
                    // 1, 0. On both sides, the first shown tile therefore sits at the outer edge
                    // and gets the rounded corners.
                    addView(createActionView(action.getIconRes(), action.getColorRes(), visibleActionCount == 0), 1);
                } else {
                    addView(createActionView(action.getIconRes(), action.getColorRes(), visibleActionCount == 0));
                }

                visibleActionCount++;
            }
        }

        if (!leftSwipe) {
            addView(icon);
        }
    }

    private ImageView createActionView(int icon, int bgColor, boolean isSeparatorVisible) {
        LayoutParams lp = new LayoutParams(actionWidth, LayoutParams.MATCH_PARENT);

        ImageView actionView = new ImageView(getContext());

        GradientDrawable actionBgDrawable = new GradientDrawable();
        actionBgDrawable.setColor(getContext().getResources().getColor(bgColor));
        // Only the first shown tile gets rounded corners; the others keep square corners so
        // neighboring tiles meet flush.
        if (isSeparatorVisible) {
            actionBgDrawable.setCornerRadii(cornerRadii);
        }
        actionView.setBackground(actionBgDrawable);
        actionView.setImageResource(icon);
        actionView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        actionView.setLayoutParams(lp);
        return actionView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float top = getPaddingTop();
        float bottom = getPaddingBottom();
        float left = getPaddingLeft();
        float right = getPaddingRight();

        // The rectangle is created once and then updated in place, spanning the view minus its
        // padding. For w 200, h 60 and padding 4 on every side, it is 4, 4, 196, 56.
        if (bounds == null)
            bounds = new RectF(left, top, w - right, h - bottom);
        else {
            bounds.left = left;
            bounds.top = top;
            bounds.right = w - right;
            bounds.bottom = h - bottom;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);
    }

}
