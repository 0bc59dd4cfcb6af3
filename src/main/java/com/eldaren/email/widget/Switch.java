/*
 * A toggle drawn as a track with a sliding thumb at the right end of a CompoundButton, with the on
 * or off label drawn over the thumb. Measuring builds the label layouts and sizes the switch,
 * layout places its rectangle and snaps the thumb, and drawing reads that rectangle and
 * thumbPosition, a pixel offset from 0 to getThumbScrollRange(). Touches move through idle,
 * pressed-on-thumb and dragging states. setChecked and drag releases both go through
 * animateToChecked, which drives thumbPosition with an ObjectAnimator calling setThumbPosition,
 * which in turn fades the track's top layer.
 */
package com.eldaren.email.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import cn.eldaren.himail.R;

public class Switch extends CompoundButton {
    /**
     * Extra state merged by onCreateDrawableState while checked.
     */
    private static final int[] CHECKED_STATE = { android.R.attr.state_checked, };

    private Drawable thumbDrawable;

    private Drawable trackDrawable;

    /**
     * These four hold the whole switch rectangle set in onLayout; onDraw and hitThumb derive the
     * thumb's bounds from them.
     */
    private int thumbLeft;

    private int thumbTop;

    private int thumbRight;

    private int thumbBottom;

    /**
     * Receives every touch event so a release can be classified as a fling.
     */
    private VelocityTracker velocityTracker = VelocityTracker.obtain();

    /**
     * Scratch rect shared by track and thumb padding lookups; each user refills it with getPadding
     * before reading.
     */
    private final Rect thumbPadding = new Rect();

    private int switchWidth;

    private int switchHeight;

    /**
     * Set equal to the switch height in onMeasure.
     */
    private int thumbWidth;

    private int minSwitchWidth;

    /**
     * Thumb offset in pixels from the left of the track's inner area: 0 when off and
     * getThumbScrollRange() when on.
     */
    private float thumbPosition;

    private CharSequence textOn;

    private CharSequence textOff;

    private Layout textOnLayout;

    private Layout textOffLayout;

    /**
     * 0 idle, 1 pressed on the thumb, 2 dragging.
     */
    private int touchMode;

    private int touchSlop;

    private float downX;

    private float downY;

    private TextPaint textPaint;

    private ColorStateList textColor;

    private Context context;

    /**
     * Top layer of a LayerDrawable track, mutated so alpha changes affect only this instance. It
     * fades in as the thumb moves right.
     */
    private Drawable trackThumbLayer;

    /**
     * Last alpha applied to trackThumbLayer, starting fully opaque.
     */
    private int thumbAlpha = 255;

    private int minFlingVelocity;

    /**
     * Used on both sides of each label in the width formula.
     */
    private int innerPadding;

    private int textPadding;

    private ObjectAnimator thumbAnimator;

    /**
     * Lets onDraw correct the track alpha once, on the first unchecked draw.
     */
    private boolean alphaPending = true;

    public Switch(Context context) {
        this(context, null);
        this.context = context;
    }

    public Switch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    /**
     * Applies color, size and typeface from a text appearance style to the label paint. A missing
     * color falls back to the button's own text colors, and a size of 0 keeps the current one.
     */
    public void applyTextAppearance(Context context, int resid) {
        this.context = context;
        TypedArray textAppearance = context.obtainStyledAttributes(resid, R.styleable.Jade_TextAppearance);

        ColorStateList textColor = textAppearance.getColorStateList(0);
        if (textColor != null) {
            this.textColor = textColor;
        } else {
            this.textColor = getTextColors();
        }

        int textSize = textAppearance.getDimensionPixelSize(1, 0);
        if (textSize != 0) {
            // The cached label layouts are dropped so onMeasure rebuilds them at the new size.
            if (textSize != textPaint.getTextSize()) {
                textPaint.setTextSize(textSize);
                textOnLayout = null;
                textOffLayout = null;
                requestLayout();
            }
        }

        int typefaceIndex = textAppearance.getInt(3, -1);
        int styleIndex = textAppearance.getInt(2, -1);

        applyTypeface(typefaceIndex, styleIndex);

        textAppearance.recycle();
    }

    private void applyTypeface(int typefaceIndex, int styleIndex) {
        Typeface tf = null;
        switch (typefaceIndex) {
        // Other indexes leave tf null, so applyTypefaceStyle falls back to the default typeface.
        case 1:
            tf = Typeface.SANS_SERIF;
            break;
        case 2:
            tf = Typeface.SERIF;
            break;
        case 3:
            tf = Typeface.MONOSPACE;
            break;
        }
        applyTypefaceStyle(tf, styleIndex);
    }

    public void applyTypefaceStyle(Typeface tf, int style) {
        // For a positive style, any bits the resolved typeface lacks are faked. For example,
        // BOLD|ITALIC on a typeface reporting only BOLD leaves need = ITALIC, so the text is
        // skewed by -0.25 but not emboldened.
        if (style > 0) {
            if (tf == null) {
                tf = Typeface.defaultFromStyle(style);
            } else {
                tf = Typeface.create(tf, style);
            }
            setSwitchTypeface(tf);
            // now compute what (if any) algorithmic styling is needed
            int typefaceStyle = tf != null ? tf.getStyle() : 0;
            int need = style & ~typefaceStyle;
            boolean fakeBold = (need & Typeface.BOLD) != 0;
            textPaint.setFakeBoldText(fakeBold);
            float skewX = -0.25f;
            boolean fakeItalic = (need & Typeface.ITALIC) != 0;
            if (!fakeItalic) {
                skewX = 0.0f;
            }
            textPaint.setTextSkewX(skewX);
        } else {
            textPaint.setFakeBoldText(false);
            textPaint.setTextSkewX(0);
            setSwitchTypeface(tf);
        }
    }

    public void setSwitchTypeface(Typeface tf) {

        // This is an identity check, so only a different Typeface object drops the cached layouts
        // and remeasures.
        if (textPaint.getTypeface() != tf) {
            textPaint.setTypeface(tf);
            textOnLayout = null;
            textOffLayout = null;
            requestLayout();
            invalidate();
        }
    }

    public Switch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        textPaint.density = dm.density;

        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.Jade_Switch, defStyle, 0);

        thumbDrawable = attr.getDrawable(0);
        trackDrawable = attr.getDrawable(1);
        textOn = attr.getText(2);
        textOff = attr.getText(3);
        minSwitchWidth = attr.getDimensionPixelSize(6, 0);
        textPadding = attr.getDimensionPixelSize(7, 0);

        // Example: a 96px minimum width gives 24px inner padding.
        innerPadding = minSwitchWidth / 4;

        int appearance = attr.getResourceId(5, 0);
        if (appearance != 0) {
            applyTextAppearance(context, appearance);
        }

        attr.recycle();

        final ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();

        if (trackDrawable instanceof LayerDrawable) {
            LayerDrawable layer = (LayerDrawable) trackDrawable;
            trackThumbLayer = layer.getDrawable(layer.getNumberOfLayers() - 1).mutate();
        }

        // Animates the thumbPosition property through setThumbPosition; the single value given
        // here is replaced before each run by setFloatValues in animateToChecked.
        thumbAnimator = ObjectAnimator.ofFloat(this, "thumbPosition", 0.0f);

        thumbAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {
                // Redraws on every frame, since setThumbPosition itself does not invalidate.
                Switch.this.invalidate();
            }
        });
        refreshDrawableState();
        // Runs the initial state through animateToChecked. Before the first measure the scroll
        // range is not positive, so nothing animates.
        setChecked(isChecked());

    }

    public CharSequence getTextOn() {
        return textOn;
    }

    public void setTextOn(CharSequence textOn) {
        this.textOn = textOn;
        // Drops only the affected cached layout; onMeasure rebuilds it.
        textOnLayout = null;
        requestLayout();
    }

    public CharSequence getTextOff() {
        return textOff;
    }

    public void setTextOff(CharSequence textOff) {
        this.textOff = textOff;
        textOffLayout = null;
        requestLayout();
    }

    /**
     * Width = max(minSwitchWidth, 2 * widest label + 4 * innerPadding + track side padding). For
     * example, 30px labels, innerPadding 10 and padding 4 + 4 give max(80, 108) = 108. The thumb
     * is as wide as the switch height.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Label layouts are built on measure and reused until the text or paint changes.
        if (textOnLayout == null) {
            textOnLayout = makeLayout(textOn);
        }

        if (textOffLayout == null) {
            textOffLayout = makeLayout(textOff);
        }

        // A track drawable is required here, since its padding and intrinsic height size the
        // switch.
        trackDrawable.getPadding(thumbPadding);
        final int maxTextWidth = Math.max(textOnLayout.getWidth(), textOffLayout.getWidth());
        final int switchWidth = Math.max(minSwitchWidth, maxTextWidth * 2 + innerPadding * 4 + thumbPadding.left
                + thumbPadding.right);
        // Height comes from the spec when it is exact; otherwise it is the track's intrinsic
        // height, capped by any AT_MOST limit.
        final int switchHeight = heightMode == MeasureSpec.EXACTLY ? heightSize
                : heightMode == MeasureSpec.AT_MOST ? Math.min(heightSize, trackDrawable.getIntrinsicHeight())
                        : trackDrawable.getIntrinsicHeight();
        thumbWidth = switchHeight;

        switch (widthMode) {
        case MeasureSpec.AT_MOST:
            widthSize = Math.min(widthSize, switchWidth);
            break;
        case MeasureSpec.UNSPECIFIED:
            widthSize = switchWidth;
            break;
        case MeasureSpec.EXACTLY:

            break;
        }

        switch (heightMode) {
        case MeasureSpec.AT_MOST:
            heightSize = Math.min(heightSize, switchHeight);
            break;
        case MeasureSpec.UNSPECIFIED:
            heightSize = switchHeight;
            break;
        case MeasureSpec.EXACTLY:
            break;
        }

        // Stored for onLayout, onDraw, getCompoundPaddingRight and getThumbScrollRange.
        this.switchWidth = switchWidth;
        this.switchHeight = switchHeight;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Keeps the view at least as tall as the switch even when the button's own content is
        // shorter.
        if (getMeasuredHeight() < switchHeight) {
            setMeasuredDimension(getMeasuredWidth(), switchHeight);
        }
    }

    /**
     * A null label becomes an empty layout of width 0. The width is the text's desired width
     * rounded up, so the label is not wrapped.
     */
    private Layout makeLayout(CharSequence text) {
        if (text == null) {
            text = "";
        }

        return new StaticLayout(text, textPaint, (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
    }

    /**
     * The touch target is the thumb's current horizontal span, using the thumb drawable's padding,
     * widened by touchSlop on every side across the full switch height. For example, with the
     * switch at left 100, position 20, slop 8, thumbWidth 40 and no padding, x must lie strictly
     * between 112 and 168.
     */
    private boolean hitThumb(float x, float y) {
        thumbDrawable.getPadding(thumbPadding);
        final int thumbTop = this.thumbTop - touchSlop;
        final int thumbLeft = this.thumbLeft + (int) (thumbPosition + 0.5f) - touchSlop;
        final int thumbRight = thumbLeft + thumbWidth + thumbPadding.left + thumbPadding.right + touchSlop * 2;
        final int thumbBottom = this.thumbBottom + touchSlop;
        return x > thumbLeft && x < thumbRight && y > thumbTop && y < thumbBottom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is recorded, even ones that end up handled by super.
        velocityTracker.addMovement(event);
        final int action = event.getActionMasked();
        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            final float x = event.getX();
            final float y = event.getY();
            // Only a press on the thumb while enabled arms dragging; other presses fall through to
            // CompoundButton handling.
            if (isEnabled() && hitThumb(x, y)) {
                touchMode = 1;
                downX = x;
                downY = y;
            }
            break;
        }

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP: {
            // Releasing or cancelling a drag is consumed here; any other release just resets state
            // and goes to super.
            if (touchMode == 2) {
                handleTouchUp(event);
                return true;
            }
            touchMode = 0;
            velocityTracker.clear();
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            switch (touchMode) {
            case 1:
                final float x = event.getX();
                final float y = event.getY();
                final float dx = Math.abs(x - downX);
                final float dy = Math.abs(y - downY);
                // Moving past the slop in either axis starts a drag. The parent is told to stop
                // intercepting so a scrolling container keeps out of the gesture, and the origin
                // resets so the thumb does not jump by the slop distance.
                if (dx > touchSlop || dy > touchSlop) {
                    touchMode = 2;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    downX = x;
                    downY = y;
                    return true;
                }
                break;
            case 2:
                final float xx = event.getX();
                // The new position is clamped to the scroll range: at position 10 with range 40, a
                // 15px move gives 25 and a 40px move gives 40. downX advances only when the
                // position changes.
                float newPos = Math.max(0, Math.min(xx - downX + thumbPosition, getThumbScrollRange()));
                if (newPos != thumbPosition) {
                    downX = xx;
                    setThumbPosition(newPos);
                    invalidate();
                }
                return true;
            }
            break;
        }
        }

        return super.onTouchEvent(event);
    }

    private void cancelTouch(MotionEvent event) {
        // Sends a copy of the event as ACTION_CANCEL to CompoundButton so the end of a drag is not
        // also treated as a click.
        final MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void handleTouchUp(MotionEvent ev) {
        touchMode = 0;
        // Read before cancelTouch. Only a real ACTION_UP on an enabled switch changes state; a
        // cancel animates back to the current state.
        final boolean commitChange = ev.getAction() == MotionEvent.ACTION_UP && isEnabled();
        cancelTouch(ev);

        if (commitChange) {
            velocityTracker.computeCurrentVelocity(1000);
            final float xvel = velocityTracker.getXVelocity();
            final boolean newState;
            // Velocity is in pixels per second. A fast enough fling decides by direction,
            // rightward meaning checked; otherwise the thumb's side of the midpoint decides.
            if (Math.abs(xvel) > minFlingVelocity) {
                newState = xvel > 0;
            } else {
                newState = getTargetCheckedState();
            }
            animateToChecked(newState);
        } else {
            animateToChecked(isChecked());
        }
    }

    private void animateToChecked(boolean checked) {
        // Checked maps to the right end of the range, unchecked to 0.
        final float targetPos = checked ? getThumbScrollRange() : 0;

        // A range of 0 or less (no track, or not yet measured) snaps the thumb without animating.
        if (getThumbScrollRange() > 0) {
            thumbAnimator.setFloatValues(targetPos);
            thumbAnimator.start();
        } else {
            thumbPosition = targetPos;
            invalidate();
        }

        // The checked state is updated right away, while the thumb is still moving.
        super.setChecked(checked);
    }

    private boolean getTargetCheckedState() {
        // Uses integer halving: with range 41 the threshold is 20, so position 20 already counts
        // as on.
        return thumbPosition >= getThumbScrollRange() / 2;
    }

    @Override
    public void setChecked(boolean checked) {
        // Every state change, including one made from code, animates the thumb once the switch has
        // been measured.
        animateToChecked(checked);
    }

    public void setThumbPosition(float position) {
        // Skips the alpha update when the value is unchanged. It does not invalidate; callers and
        // the animator listener do.
        if (thumbPosition == position) {
            return;
        }

        thumbPosition = position;
        updateTrackAlpha();
    }

    public float getThumbPosition() {
        return thumbPosition;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        final int switchLeft;
        final int switchTop;
        final int switchBottom;
        final int switchRight;

        // Every layout pass snaps the thumb to the end for the current checked state.
        setThumbPosition(isChecked() ? getThumbScrollRange() : 0);

        // The switch is right-aligned inside the padding; getCompoundPaddingRight reserves the
        // space it takes.
        switchRight = getWidth() - getPaddingRight();
        switchLeft = switchRight - switchWidth;

        // Vertical placement follows the view's gravity, and anything other than center or bottom
        // is treated as top. Example: height 60, zero paddings and switch height 40 center it at
        // top 10.
        switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
        case Gravity.CENTER_VERTICAL:
            switchTop = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2 - switchHeight / 2;
            switchBottom = switchTop + switchHeight;
            break;

        default:
        case Gravity.TOP:
            switchTop = getPaddingTop();
            switchBottom = switchTop + switchHeight;
            break;

        case Gravity.BOTTOM:
            switchBottom = getHeight() - getPaddingBottom();
            switchTop = switchBottom - switchHeight;
            break;
        }

        thumbLeft = switchLeft;
        thumbTop = switchTop;
        thumbBottom = switchBottom;
        thumbRight = switchRight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int switchLeft = thumbLeft;
        final int switchRight = thumbRight;
        final int switchTop = thumbTop;
        final int switchBottom = thumbBottom;

        trackDrawable.setBounds(switchLeft, switchTop, switchRight, switchBottom);
        trackDrawable.draw(canvas);

        // On the first draw while unchecked, the track alpha is brought in line with thumbPosition
        // and the track is drawn again on top. This runs once per instance.
        if (alphaPending && !isChecked() && thumbAlpha != 0) {
            updateTrackAlpha();
            trackDrawable.draw(canvas);
            alphaPending = false;
        }
        canvas.save();

        trackDrawable.getPadding(thumbPadding);

        final int switchInnerLeft = switchLeft + thumbPadding.left;
        final int switchInnerTop = switchTop + thumbPadding.top;
        final int switchInnerRight = switchRight - thumbPadding.right;
        final int switchInnerBottom = switchBottom - thumbPadding.bottom;
        // Clips horizontally to the track's inner area so the thumb and label are cut at the track
        // edges; vertically the full switch height stays visible.
        canvas.clipRect(switchInnerLeft, switchTop, switchInnerRight, switchBottom);

        thumbDrawable.getPadding(thumbPadding);
        final int thumbPos = (int) (thumbPosition + 0.5f);

        // For example, inner left 104, position 60, thumbWidth 40 and no thumb padding give a
        // thumb from 164 to 204.
        final int thumbLeft = switchInnerLeft - thumbPadding.left + thumbPos;
        final int thumbRight = switchInnerLeft + thumbPos + thumbWidth + thumbPadding.right;

        thumbDrawable.setBounds(thumbLeft, switchTop, thumbRight, switchBottom);
        thumbDrawable.draw(canvas);

        if (textColor != null) {
            textPaint.setColor(textColor.getColorForState(getDrawableState(), textColor.getDefaultColor()));
        }
        textPaint.drawableState = getDrawableState();

        // The label follows the side of the midpoint the thumb is on, so it changes mid-drag
        // rather than on commit. It is centered on the thumb.
        Layout switchText = getTargetCheckedState() ? textOnLayout : textOffLayout;

        canvas.translate((thumbLeft + thumbRight) / 2 - switchText.getWidth() / 2, (switchInnerTop + switchInnerBottom)
                / 2 - switchText.getHeight() / 2);
        switchText.draw(canvas);

        canvas.restore();

    }

    @Override
    public int getCompoundPaddingRight() {

        // Reserves the switch width on the right so the button's text is laid out to its left,
        // plus textPadding when there is text to separate.
        int padding = super.getCompoundPaddingRight() + switchWidth;
        if (!TextUtils.isEmpty(getText())) {
            padding += textPadding;
        }
        return padding;
    }

    /**
     * Travel distance of the thumb: with switch width 108, thumb width 40 and track padding 4 + 4
     * it is 60. Returns 0 without a track.
     */
    public int getThumbScrollRange() {
        if (trackDrawable == null) {
            return 0;
        }
        trackDrawable.getPadding(thumbPadding);
        return switchWidth - thumbWidth - thumbPadding.left - thumbPadding.right;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so the checked state can be merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        int[] drawableState = getDrawableState();
        if (thumbDrawable != null) {
            thumbDrawable.setState(drawableState);
        }
        if (trackDrawable != null) {
            trackDrawable.setState(drawableState);
        }
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the two drawables schedule their own redraws on this view.
        return super.verifyDrawable(who) || who == thumbDrawable || who == trackDrawable;
    }

    public void updateTrackAlpha() {
        if (trackThumbLayer == null) {
            return;
        }

        if (getThumbScrollRange() == 0) {
            return;
        }

        // Fades the top track layer with the thumb: position 30 of range 60 gives alpha 127. A
        // range of 0 returns early, before the division.
        int alpha = (int) (thumbPosition / getThumbScrollRange() * 255);
        trackThumbLayer.setAlpha(alpha);
        thumbAlpha = alpha;
    }
}
