/*
 * Draws a circle with an arc over it to show a percentage: onSizeChanged fixes the bounds,
 * setProgress turns a 0 to 100 value into a sweep angle, and onDraw paints the circle and then the
 * arc with their own Paint objects.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ChartView extends View {

    private RectF arcBounds = new RectF();
    private Paint arcPaint = new Paint();
    private Paint circlePaint = new Paint();
    /**
     * Degrees of arc to draw, set by setProgress.
     */
    private float sweepAngle;
    private boolean useCenter;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is half the inset width, so circle and arc share a center; the bounds are
        // only square when the view is.
        canvas.drawCircle(arcBounds.centerX(), arcBounds.centerY(), arcBounds.width() / 2, circlePaint);
        // Angle 0 is the 3 o'clock position and a positive sweep runs clockwise.
        canvas.drawArc(arcBounds, 0, sweepAngle, useCenter, arcPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Rect area = new Rect();
        getDrawingRect(area);
        RectF arc = new RectF(area);
        // Inset the chart by 2/11 of the view width on each side.
        float padding = arc.width() * 0.18181819f;
        // The width-based padding is used vertically too. Example: a 110 by 110 view gives padding
        // 20, bounds 20 to 90 and radius 35.
        arcBounds.set(arc.left + padding, arc.top + padding, arc.right - padding, arc.bottom - padding);
    }

    public void setProgress(int progress) {
        // Integer division truncates: 25 gives 90 degrees, 33 gives 118 (11880 / 100).
        sweepAngle = (int) (360 * progress / 100l);
        invalidate();
    }

}
