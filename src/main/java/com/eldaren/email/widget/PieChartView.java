/*
 * Draws a filled pie chart as consecutive wedges, one per slice, inside the view's drawing
 * rectangle. setSlices stores a start angle and the slice array and requests a redraw,
 * onSizeChanged recomputes the bounds that onDraw fills, and in the layout editor a fixed
 * two-colour sample is drawn instead.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PieChartView extends View {

    private Paint paint = new Paint();
    private PieSlice[] slices;
    private float startAngle;
    private RectF bounds = new RectF();

    public PieChartView(Context context) {
        this(context, null);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            // Sample chart for the layout editor
            paint.setColor(0xFF2EB4E1);
            // The two wedges run from -90 to 120 and from 120 to 270, together closing the circle.
            canvas.drawArc(bounds, -90, 210, true, paint);
            paint.setColor(Color.GRAY);
            canvas.drawArc(bounds, 120, 150, true, paint);
        } else if (null != slices && slices.length > 0) {
            float nextStartAngle = startAngle;
            for (PieSlice slice : slices) {
                // A null entry is skipped without advancing the angle, so the next slice starts
                // where the previous one ended.
                if (null == slice) {
                    continue;
                }
                paint.setColor(slice.color);
                // Fractions are of a full turn and are not normalized: from -90, fractions 0.25
                // and 0.5 draw -90 to 0 and 0 to 180, leaving a gap; a sum above 1 overlaps.
                float sweep = 360 * slice.fraction;
                canvas.drawArc(bounds, nextStartAngle, sweep, true, paint);
                nextStartAngle += sweep;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Rect rect = new Rect();
        getDrawingRect(rect);
        bounds.set(rect);

    }

    public void setSlices(float startAngle, PieSlice[] slices) {
        this.startAngle = startAngle;
        // The array is kept by reference, so edits to it appear on the next redraw.
        this.slices = slices;
        invalidate();
    }

    public static class PieSlice {
        public float fraction;
        public int color;

        public PieSlice(float fraction, int color){
            this.fraction = fraction;
            this.color = color;
        }
    }
}
