/*
 * Draws a pinch-zoom indicator: a filled circle whose radius follows the gesture scale, labelled
 * with one of four font-size levels, with fading rings marking the sizes of the larger levels. The
 * constructor seeds the radius, label and text size from the saved font size. Each updateZoom call
 * then scales the radius and clamps it between the smallest and largest circle sizes. It switches
 * level when a size threshold is crossed, and tells the registered ZoomStateListener about a level
 * change before redrawing. draw() reads the same center, radius, label and text size fields, and
 * only the constructor and updateZoom set them.
 */
package com.eldaren.email.ui.gesture.zoom;

import com.eldaren.email.utils.common.ZoomInOutManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.helper.FontScaleManager;

public class ZoomView extends View {
    private Paint circlePaint = new Paint();
    private Paint strokePaint = new Paint();
    private Paint textPaint = new Paint();

    private float centerX;
    private float centerY;
    private float radius;
    private float previousRadius;

    /**
     * Shared by every instance and reassigned from resources by each constructor; draw() and
     * updateZoom() assume simplify < small < normal < large.
     */
    private static int circleSizeSimplify;
    private static int circleSizeSmall;
    private static int circleSizeNormal;
    private static int circleSizeLarge;

    /**
     * Level the current radius maps to; previousLevel holds its value after the last update so a
     * change is reported once.
     */
    private FontScaleManager.FontSize level;
    private FontScaleManager.FontSize previousLevel;

    private static float textSizeSmall;
    private static float textSizeNormal;
    private static float textSizeLarge;
    private static String labelSimplify;
    private static String labelSmall;
    private static String labelNormal;
    private static String labelLarge;

    private String label;
    private float textSize;
    private ZoomStateListener stateListener;

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(ContextCompat.getColor(context, R.color.zoom_view_bg));
        circlePaint.setAntiAlias(true);
        // 0.95 of 255 truncates to 242, the same value draw() uses as the top of the ring fade.
        int alpha = (int)(0.95 * 255);
        circlePaint.setAlpha(alpha);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(ContextCompat.getColor(context, R.color.white));
        textPaint.setAntiAlias(true);

        strokePaint.setStyle(Paint.Style.STROKE);
        int normalAlpha = (int)(0.2f * 256);
        strokePaint.setAlpha(normalAlpha);
        strokePaint.setColor(ContextCompat.getColor(context, R.color.zoom_view_bg));
        strokePaint.setStrokeWidth(context.getResources().getDimension(R.dimen.circle_stoke_width));
        strokePaint.setAntiAlias(true);

        // Dimensions are truncated to whole pixels here, so the thresholds the float radius is
        // compared against are integers.
        circleSizeSimplify = (int)context.getResources().getDimension(R.dimen.circle_size_simplify);
        circleSizeSmall = (int)context.getResources().getDimension(R.dimen.circle_size_small);
        circleSizeNormal = (int)context.getResources().getDimension(R.dimen.circle_size_normal);
        circleSizeLarge = (int)context.getResources().getDimension(R.dimen.circle_size_large);

        textSizeSmall = context.getResources().getDimension(R.dimen.circle_text_small);
        textSizeNormal = context.getResources().getDimension(R.dimen.circle_text_normal);
        textSizeLarge = context.getResources().getDimension(R.dimen.circle_text_large);

        labelSimplify = context.getResources().getString(R.string.touch_view_text_size_simplify);
        labelSmall = context.getResources().getString(R.string.touch_view_text_size_small);
        labelNormal = context.getResources().getString(R.string.touch_view_text_size_normal);
        labelLarge = context.getResources().getString(R.string.touch_view_text_size_large);

        // Layout previews use NORMAL instead of reading the saved font size from AppSettings.
        if (isInEditMode()) {
            level = FontScaleManager.FontSize.NORMAL;
        } else {
            level = FontScaleManager.FontSize.fromValue(AppSettings.getInstance().getFontSizeValue());
        }

        // SIMPLIFY reuses the small text size; only its radius and label differ from SMALL.
        switch (level) {
            case SIMPLIFY:
                radius = circleSizeSimplify;
                label = labelSimplify;
                textSize = textSizeSmall;
                break;
            case LARGE:
                radius = circleSizeLarge;
                label = labelLarge;
                textSize = textSizeLarge;
                break;

            case NORMAL:
                radius = circleSizeNormal;
                label = labelNormal;
                textSize = textSizeNormal;
                break;

            case SMALL :
                radius = circleSizeSmall;
                label = labelSmall;
                textSize = textSizeSmall;
                break;

            default:
                radius = circleSizeNormal;
                label = labelNormal;
                textSize = textSizeNormal;
                break;
        }
        // Seeding both previous values makes the first updateZoom compare against the starting
        // state, so an unchanged level is not reported.
        previousLevel = level;
        previousRadius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // 256 / 5 is 51, the resting ring alpha; it is reset on every draw because the branches
        // below raise it.
        int originAlpha = 256 / 5;
        strokePaint.setAlpha(originAlpha);

        // The ring of the next level fades in from the resting alpha up to the fill alpha.
        if (radius >= circleSizeNormal && radius < circleSizeLarge) {
            // Example, if normal were 100 and large 140: radius 120 gives (20 / 40) * (242 - 51) +
            // 51 = 146.5, truncated to 146.
            int alpha = (int)((radius - circleSizeNormal) / (circleSizeLarge - circleSizeNormal) * ((242 - originAlpha)) + originAlpha);
            strokePaint.setAlpha(alpha);
            canvas.drawCircle(centerX, centerY, circleSizeLarge, strokePaint);
        } else if (radius >= circleSizeSmall && radius < circleSizeNormal) {
            // Rings farther out than the next level's ring are drawn at the resting alpha; only
            // the next one fades.
            canvas.drawCircle(centerX, centerY, circleSizeLarge, strokePaint);
            int alpha = (int)((radius - circleSizeSmall) / (circleSizeNormal - circleSizeSmall) * ((242 - originAlpha)) + originAlpha);
            strokePaint.setAlpha(alpha);
            canvas.drawCircle(centerX, centerY, circleSizeNormal, strokePaint);
        } else if (radius >= circleSizeSimplify && radius < circleSizeSmall) {
            canvas.drawCircle(centerX, centerY, circleSizeLarge, strokePaint);
            canvas.drawCircle(centerX, centerY, circleSizeNormal, strokePaint);
            int alpha = (int)((radius - circleSizeSimplify) / (circleSizeSmall - circleSizeSimplify) * ((242 - originAlpha)) + originAlpha);
            strokePaint.setAlpha(alpha);
            canvas.drawCircle(centerX, centerY, circleSizeSmall, strokePaint);
        }
        // At the large clamp no branch above matches, so only the filled circle is drawn.
        canvas.drawCircle(centerX, centerY, radius, circlePaint);

        textPaint.setTextSize(textSize);
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // FontMetricsInt fields are ints, so this divides in integers: with ascent -20 and descent
        // 5, (-20 - 5) / 4 = -6, and the baseline is drawn 6 px below the center, roughly centring
        // the text vertically.
        float y = (fm.ascent + (0 - fm.descent)) / 4;
        canvas.drawText(label, centerX, centerY - y, textPaint);
    }

    public void updateZoom(float x, float y, float scale) {
        centerX = x;
        centerY = y;

        // Scales are cumulative: two calls with 1.1 grow the radius by a factor of 1.21.
        radius *= scale;

        // Clamping comes first, so either bound sets its level directly, even without a threshold
        // being crossed in this call.
        if (radius >= circleSizeLarge) {
            radius = circleSizeLarge;
            label = labelLarge;
            textSize = textSizeLarge;
            level = FontScaleManager.FontSize.LARGE;
        } else if (radius <= circleSizeSimplify) {
            radius = circleSizeSimplify;
            label = labelSimplify;
            textSize = textSizeSmall;
            level = FontScaleManager.FontSize.SIMPLIFY;
        } else if (crossesThreshold(circleSizeNormal)) {
            label = labelNormal;
            textSize = textSizeNormal;
            level = FontScaleManager.FontSize.NORMAL;
        } else if (crossesThreshold(circleSizeSmall)) {
            label = labelSmall;
            textSize = textSizeSmall;
            level = FontScaleManager.FontSize.SMALL;
        }

        // Stored after the threshold checks, which need the old value, and before the next call.
        previousRadius = radius;

        // The listener hears only real level changes; previousLevel is then updated so the same
        // level is not reported again.
        if (previousLevel != level) {
            if (Logger2.DEBUG) {
                Logger2.debug("ZoomView", "Old state:" + previousLevel + " >>> new state:" + level);
            }
            notifyLevelChanged();
        }
        previousLevel = level;

        invalidate();
    }

    // True when the radius sits on the threshold or passed it since the previous update.
    private boolean crossesThreshold(int threshold) {
        boolean crosses = true;
        if (radius != threshold) {
            // Example: moving from 90 to 105 with threshold 100 gives 100 > 90 and 100 <= 105, so
            // it crosses; moving from 105 to 102 does not.
            if (radius > previousRadius) {
                crosses = threshold > previousRadius && threshold <= radius;
            } else {
                crosses = threshold < previousRadius && threshold >= radius;
            }
        }
        return crosses;
    }

    public void setCallback(ZoomStateListener callback) {
        stateListener = callback;
    }

    /**
     * Does nothing when no listener has been set through setCallback.
     */
    public void notifyLevelChanged() {
        if (stateListener != null) {
            stateListener.onZoomLevelChanged(level);
        }
    }

    public interface ZoomStateListener {
        void onZoomLevelChanged(FontScaleManager.FontSize level);
    }

    /**
     * Told the list zoom state each time a pinch switches it.
     */
    public interface OnZoomStateChangeCallback {
        void onZoomStateChanged(ZoomInOutManager.ZoomState state);
    }
}
