/*
 * Draws a horizontal bar topped by a row of equal circles in one paint colour, spaced evenly and
 * centred across the view's width. Colour and sizes are read from resources once in the
 * constructor, and onDraw works out all positions from the canvas width.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.eldaren.himail.R;

public class WavesView extends View {

    private final Paint paint = new Paint();

    private final int radius;
    private final int spacing;
    private final int topOffset;
    private Rect bounds;

    public WavesView(final Context context) {
        this(context, null);
    }

    public WavesView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        paint.setColor(context.getResources().getColor(R.color.waves_paint));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        radius = (int) context.getResources().getDimension(R.dimen.waves_radius);
        spacing = (int) context.getResources().getDimension(R.dimen.waves_spacing);
        topOffset = (int) context.getResources().getDimension(R.dimen.waves_top_offset);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The bar is sized from the canvas width and rebuilt whenever that width changes.
        if (null == bounds || bounds.right != canvas.getWidth()) {
            // The bar runs from topOffset down to 2 * radius + 1, while the circles span 0 to 2 *
            // radius, so with a positive topOffset the circle tops rise above the bar.
            bounds = new Rect(0, topOffset, canvas.getWidth(), 2 * radius + 1);
        }

        canvas.drawRect(bounds, paint);

        // number of circles that fit, centred horizontally
        int number = canvas.getWidth() / (2 * radius + spacing);
        // Example: width 105, radius 4 and spacing 2 give 10 circles taking 10 * 10 + 2 = 102, a
        // margin of 1, and a first centre at x 7, with each next one 10 further on.
        int leftMargin = (canvas.getWidth() - (number * (2 * radius + spacing) + spacing)) / 2;

        for (int i = 0; i < number; i++) {
            canvas.drawCircle(
                    leftMargin + spacing + radius + (2 * radius + spacing) * i,
                    radius,
                    radius,
                    paint);
        }
    }
}
