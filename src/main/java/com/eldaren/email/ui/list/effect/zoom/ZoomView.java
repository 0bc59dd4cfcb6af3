/*
 * Draws the circular font-size indicator and turns a running pinch scale into one of four zoom
 * states. applyScale multiplies the circle radius by each factor and clamps it between the
 * simplify and large radii. It switches state when the radius reaches one of those ends or crosses
 * the normal or small radius, and publishes each state change to FontSizeObserver and the
 * registered callback. draw paints the guide rings, the filled circle and the label for the
 * current state. The starting radius comes from the saved font-size preference.
 */
package com.eldaren.email.ui.list.effect.zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.eldaren.email.Preferences;
import com.eldaren.email.R;
import com.eldaren.email.utils.email.FontSizeObserver;
import com.eldaren.email.utils.email.FontSizeObserver.ZoomState;

public class ZoomView extends View {
    /**
     * These are static, so every new instance reloads the shared radii, labels and text sizes from
     * resources.
     */
    private static int simplifyRadius, smallRadius, normalRadius, largeRadius;
    private static String simplifyText, smallText, normalText, largeText;
    private static float simplifyTextSize, normalTextSize, largeTextSize;
    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint();
    private Paint textPaint = new Paint();
    private float currentSize, previousSize;
    private float textSize;
    private String currentText;
    private float centerX, centerY, textBaselineOffset;
    private ZoomState zoomState, previousZoomState;
    private OnFontSizeChangeCallback callback;

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(context.getResources().getColor(R.color.list_font_adjust_background));
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(242);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(context.getResources().getColor(R.color.list_font_size_text_highlight));
        textPaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAlpha(51);
        strokePaint.setColor(context.getResources().getColor(R.color.list_font_adjust_background));
        strokePaint.setStrokeWidth(context.getResources().getDimension(R.dimen.font_size_adjustment_outer_stroke_width));
        strokePaint.setAntiAlias(true);

        simplifyRadius = (int) context.getResources().getDimension(R.dimen.font_size_adjustment_radius_adjusting);
        smallRadius = (int) context.getResources().getDimension(R.dimen.font_size_adjustment_radius_small);
        normalRadius = (int) context.getResources().getDimension(R.dimen.font_size_adjustment_radius_normal);
        largeRadius = (int) context.getResources().getDimension(R.dimen.font_size_adjustment_radius_large);

        simplifyTextSize = context.getResources().getDimension(R.dimen.font_size_adjustment_text_size_adjusting);
        normalTextSize = context.getResources().getDimension(R.dimen.font_size_adjustment_text_size_normal);
        largeTextSize = context.getResources().getDimension(R.dimen.font_size_adjustment_text_size_large);

        simplifyText = context.getResources().getString(R.string.font_size_adjusting_dialog_small);
        smallText = context.getResources().getString(R.string.font_size_adjusting_dialog_medium);
        normalText = context.getResources().getString(R.string.font_size_adjusting_dialog_normal);
        largeText = context.getResources().getString(R.string.font_size_adjusting_dialog_large);

        // Unmatched states fall through the default label into NORMAL and get the normal radius.
        zoomState = ZoomState.fromValue(Preferences.getInstance(context).getFontSizeZoom());
        switch (zoomState) {
        default:
        case NORMAL:
            currentSize = normalRadius;
            break;
        case LARGE:
            currentSize = largeRadius;
            break;
        case SIMPLIFY:
            currentSize = simplifyRadius;
            break;
        case SMALL:
            currentSize = smallRadius;
            break;
        }
        // The previous values start equal to the current ones. The first applyScale therefore
        // notifies only on a real state change, and its crossing checks start from the saved
        // radius.
        previousZoomState = zoomState;
        previousSize = currentSize;
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The ring just outside the current size fades in as the circle grows towards it
        strokePaint.setAlpha(51);
        if (currentSize >= normalRadius && currentSize < largeRadius) {
            // Alpha ramps from 51 at the inner radius to just under 242 at the outer one. For
            // example, a radius halfway from normal to large gives 51 + (int) 95.5 = 146.
            int alpha = 51 + (int) ((currentSize - normalRadius) / (largeRadius - normalRadius) * 191);
            strokePaint.setAlpha(alpha);
            canvas.drawCircle(centerX, centerY, largeRadius, strokePaint);
        } else if (currentSize >= smallRadius && currentSize < normalRadius) {
            // Rings already passed are drawn at the base alpha of 51 set above. At exactly the
            // large radius no branch matches, and only the filled circle is drawn.
            canvas.drawCircle(centerX, centerY, largeRadius, strokePaint);
            int alpha = 51 + (int) ((currentSize - smallRadius) / (normalRadius - smallRadius) * 191);
            strokePaint.setAlpha(alpha);
            canvas.drawCircle(centerX, centerY, normalRadius, strokePaint);
        } else if (currentSize >= simplifyRadius && currentSize < smallRadius) {
            canvas.drawCircle(centerX, centerY, largeRadius, strokePaint);
            canvas.drawCircle(centerX, centerY, normalRadius, strokePaint);
            int alpha = 51 + (int) ((currentSize - simplifyRadius) / (smallRadius - simplifyRadius) * 191);
            strokePaint.setAlpha(alpha);
            canvas.drawCircle(centerX, centerY, smallRadius, strokePaint);
        }
        canvas.drawCircle(centerX, centerY, currentSize, fillPaint);

        textPaint.setTextSize(textSize);
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        // Ascent is negative, so the offset is minus a quarter of the text height. With ascent -40
        // and descent 10 it is -50 / 4 = -12 in integer arithmetic, and subtracting it puts the
        // baseline 12 pixels below the center.
        textBaselineOffset = (fontMetrics.ascent - fontMetrics.descent) / 4;
        canvas.drawText(currentText, centerX, centerY - textBaselineOffset, textPaint);
    }


    public void applyScale(float focusX, float focusY, float scaleFactor){
        centerX = focusX;
        centerY = focusY;
        // Each factor multiplies the current radius, so successive onScale calls compound. With
        // illustrative radii 40, 60, 80 and 100 for simplify, small, normal and large, a radius of
        // 90 times 1.2 gives 108, which clamps to 100 and selects LARGE.
        currentSize *= scaleFactor;
        if (currentSize >= largeRadius) {
            currentSize = largeRadius;
            currentText = largeText;
            textSize = largeTextSize;
            zoomState = ZoomState.LARGE;
        } else if (currentSize <= simplifyRadius) {
            currentSize = simplifyRadius;
            currentText = simplifyText;
            textSize = simplifyTextSize;
            zoomState = ZoomState.SIMPLIFY;
        } else if (crossesThreshold(normalRadius)) {
            currentText = normalText;
            textSize = normalTextSize;
            zoomState = ZoomState.NORMAL;
        } else if (crossesThreshold(smallRadius)) {
            currentText = smallText;
            textSize = simplifyTextSize;
            zoomState = ZoomState.SMALL;
        }
        // Stored after the checks so the next crossing test compares against this step's radius.
        previousSize = currentSize;
        if (previousZoomState != zoomState) {
            notifyFontSizeChanged();
        }
        previousZoomState = zoomState;
        invalidate();
    }

    /**
     * Returns true when the radius lands exactly on the threshold, or when the move from
     * previousSize to currentSize passes it in either direction. For example, growing from 75 to
     * 85 crosses 80, and so does shrinking from 85 to 75.
     */
    private boolean crossesThreshold(int threshold) {
        if (currentSize == threshold) {
            return true;
        }
        if (currentSize > previousSize) {
            return threshold > previousSize && threshold <= currentSize;
        }
        return threshold < previousSize && threshold >= currentSize;
    }

    public void setCallback(OnFontSizeChangeCallback callback) {
        this.callback = callback;
    }

    public void notifyFontSizeChanged() {
        // Without a callback, the new state is neither published to FontSizeObserver nor reported.
        if (callback != null) {
            FontSizeObserver.getInstance().setZoomState(zoomState);
            callback.onFontSizeChanged();
        }
    }

    public interface OnFontSizeChangeCallback {
        /**
         * 字体大小变化回调
         */
        void onFontSizeChanged();
    }
}
