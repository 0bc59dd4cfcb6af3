/*
 * Draws the panel revealed behind a swiped row: a tinted background and a label with an icon for
 * the action that the current offset selects. SwipeLayout calls open with the action list for one
 * side, feeds each new offset to onSwipeOffset, asks getActiveAction on release and calls close
 * when the gesture ends. A negative offset reads the left list and a positive one the right list.
 * An action counts as active only once the offset magnitude reaches actionThreshold, and crossing
 * that threshold or moving onto another action past it vibrates once.
 */
package com.eldaren.email.ui.gesture.swipe;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.ui.list.ListAction;

import java.util.ArrayList;
import java.util.List;

public class SwipeActionView extends RelativeLayout {
    /**
     * 56 dp: the offset magnitude at which an action becomes active and the background reaches
     * full opacity.
     */
    private final int actionThreshold;
    /**
     * 80 dp: the label's width and the base offset span each action occupies in findAction.
     */
    private final int labelWidth;
    private int swipeOffset;
    private TextView labelView;
    private Vibrator vibrator;

    /**
     * True when the last offset was at or past actionThreshold; getActiveAction reports
     * activeAction only then.
     */
    private boolean hasActiveAction;
    private ListAction activeAction;
    private List<ListAction> leftActions = new ArrayList<>();
    private List<ListAction> rightActions = new ArrayList<>();

    public SwipeActionView(Context context) {
        this(context, null);
    }

    public SwipeActionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setGravity(Gravity.CENTER_VERTICAL);

        // If the lookup throws, vibrator stays null and onSwipeOffset skips vibrating.
        try {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Exception e) {
            Logger2.debug("LeftRightSwipeView", e.getMessage());
        }

        actionThreshold = ViewUtils.dpToPx(context, 56f);
        labelWidth = ViewUtils.dpToPx(context, 80f);

        RelativeLayout.LayoutParams lp = new LayoutParams(labelWidth, LayoutParams.WRAP_CONTENT);

        labelView = new TextView(context);
        labelView.setGravity(Gravity.CENTER);
        labelView.setLayoutParams(lp);
        labelView.setTextColor(0xFFFFFFFF);
        labelView.setTextSize(14);
        addView(labelView);
    }

    ListAction getActionAt(int offset) {
        return findAction(offset < 0, Math.abs(offset));
    }

    void onSwipeOffset(int offset) {
        // True only on the step from a non-zero offset back to zero; the action is then forced to
        // null, so the invalid color shows and the label is hidden.
        final boolean actionViewClosed = swipeOffset != 0 && offset == 0;
        final boolean settling = offset < 0;
        swipeOffset = offset;

        int absOffset = Math.abs(swipeOffset);
        boolean exceedThreshold = absOffset >= actionThreshold;
        ListAction action = actionViewClosed? null: findAction(settling, absOffset);
        // 滑动过程中更新action view backgroud 以及 文案的位置
        updateBackground(action, exceedThreshold, absOffset);
        updateLabel(action, settling, absOffset);
        // 经过threshold时更新 action view 以及 震动提醒
        if (exceedThreshold && action != null && (!hasActiveAction  || activeAction != action)) {
            if (Logger2.VERBOSE) {
                Logger2.verbose("LeftRightSwipeView", "action view change: cur = %d, next = %d",
                    activeAction != null ? activeAction.getId(): null, action.getId());
            }
            if (vibrator != null)
                vibrator.vibrate(100);
        }
        // Stored after the check above, so that check compares against the previous offset's
        // state.
        hasActiveAction = exceedThreshold;
        activeAction = action;
    }

    /**
     * For a negative x, the label sits against the right edge and moves left once |x| exceeds
     * labelWidth. Example: view width 1080, labelWidth 240, x = -400 gives 1080 - 400 = 680. For a
     * positive x, the label trails the swipe edge and stays at 0 until x passes the label's width.
     */
    void translateLabel(int x) {
        int absX = Math.abs(x);
        if (x < 0) {
            labelView.setTranslationX(getWidth() - (labelWidth < absX ? absX : labelWidth));
        } else {
            int delta = absX - labelView.getWidth();
            delta = delta < 0? 0: delta;
            labelView.setTranslationX(delta);
        }
    }

    ListAction getActiveAction() {
        return hasActiveAction? activeAction: null;
    }

    void open(List<ListAction> actions, boolean left) {
        if (Logger2.VERBOSE) {
            Logger2.verbose("LeftRightSwipeView", "swipe action view open, left: %s", left);
        }
        if (left) {
            leftActions = actions;
        } else {
            rightActions = actions;
        }
        setVisibility(VISIBLE);
    }

    void close() {
        if (Logger2.VERBOSE) {
            Logger2.verbose("LeftRightSwipeView", "swipe action view close");
        }
        leftActions.clear();
        rightActions.clear();
    }

    /**
     * With no action, the invalid color is shown fully opaque. Below the threshold, alpha ramps
     * linearly, so an offset of 28 dp against a 56 dp threshold gives 0.5.
     */
    private void updateBackground(ListAction action, boolean exceedThreshold, int absOffset) {
        if (action == null) {
            setBackgroundColor(getContext().getResources().getColor(R.color.action_invalid));
            setAlpha(1F);
            return;
        }
        if (!exceedThreshold) {
            setBackgroundColor(getContext().getResources().getColor(action.getColorRes()));
            setAlpha(Math.abs((float)absOffset) / actionThreshold);
        } else {
            setBackgroundColor(getContext().getResources().getColor(action.getColorRes()));
            setAlpha(1F);
        }
    }

    private void updateLabel(ListAction action, boolean settling, int absOffset) {
        if (action == null) {
            labelView.setVisibility(GONE);
            return;
        }
        if (settling) {
            labelView.setVisibility(VISIBLE);
            labelView.setText(action.getTitleRes());
            labelView.setCompoundDrawablesWithIntrinsicBounds(0, action.getIconRes(), 0, 0);
            // Same placement as the negative branch of translateLabel.
            labelView.setTranslationX(getWidth() - (labelWidth < absOffset? absOffset: labelWidth));
        } else {
            labelView.setVisibility(VISIBLE);
            labelView.setText(action.getTitleRes());
            labelView.setCompoundDrawablesWithIntrinsicBounds(0, action.getIconRes(), 0, 0);
            // Uses the label width from its last layout.
            int delta = absOffset - labelView.getWidth();
            delta = delta < 0? 0: delta;
            labelView.setTranslationX(delta);
        }
    }

    /**
     * Below the threshold, index 0 is chosen. Past it, threshold/2 is subtracted and the result is
     * divided by the span, which is labelWidth or 1.5× that when exactly two actions exist, then
     * clamped to the last action. Example in dp with two actions (span 120): 100 → 72 → index 0;
     * 200 → 172 → index 1; 400 → 372 → 3, clamped to 1. An empty list gives null.
     */
    private ListAction findAction(boolean left, int absOffset) {
        List<ListAction> actions = left? leftActions : rightActions;
        int offset = absOffset < actionThreshold ? 0 : absOffset - actionThreshold / 2;
        int spanLabelWidth = labelWidth;
        if (actions.size() == 2) {
            // Compound assignment truncates the product back to int.
            spanLabelWidth *= 1.5;
        }
        int index = offset / spanLabelWidth;

        if (index >= actions.size()) {
            index = actions.size() - 1;
        }
        return actions.size() > 0 ? actions.get(index) : null;
    }
}
