/*
 * Spinner made of two concentric pairs of arcs: the outer pair turns clockwise once per second and
 * the inner pair counterclockwise once per 1.5 seconds. Angles come from the time since
 * setSpinning(true), and while spinning each draw schedules another invalidate 50 ms later, about
 * 20 frames a second. Radii, stroke width and color come from styled attributes, with dimension
 * and color resources as fallbacks. Height wraps the outer circle unless the spec is exact or the
 * layout asks for match_parent.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;


public class LoadingView extends View {
    private Paint paint;
    /**
     * Per instance, so every LoadingView keeps the radii from its own attributes.
     */
    private int largeRadius;
    private int smallRadius;
    private long startTime;
    private boolean spinning;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        // Styleable index 0 is read as the color, 1 and 2 as outer and inner radius, 3 as stroke
        // width; recycle in finally runs even if a lookup throws.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LoadingView, 0, 0);
        try {
            largeRadius = (int) ta.getDimension(1, context.getResources().getDimension(R.dimen.load_more_circle_large));
            smallRadius = (int) ta.getDimension(2, context.getResources().getDimension(R.dimen.load_more_circle_small));
            int thickness = (int) ta.getDimension(3, context.getResources().getDimension(R.dimen.load_more_circle_thickness));
            paint.setColor(ta.getColor(0, ContextCompat.getColor(context, R.color.loading_view)));
            paint.setStrokeWidth(thickness);
        } finally {
            ta.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width follows the standard default rules; only height gets custom handling.
        int w = getDefaultSize(getMinimumWidth(), widthMeasureSpec);
        int h = 0;

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        switch (heightSpecMode) {
            case MeasureSpec.UNSPECIFIED:
                h = getMinimumHeight();
                break;

            case MeasureSpec.AT_MOST:
                // Under AT_MOST, match_parent takes all offered height; otherwise the view wraps,
                // so a 20 px radius with 4 px padding top and bottom gives 40 + 8 + 10 = 58.
                if(getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    h = heightSpecSize;
                } else {
                    h = largeRadius * 2 + getPaddingTop() + getPaddingBottom() + 10;
                }
                break;

            case MeasureSpec.EXACTLY:
                h = heightSpecSize;
                break;
        }

        setMeasuredDimension(w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Example: 1250 ms after start, (1250 % 1000) * 360 / 1000 = 90 degrees for the outer
        // arcs, and the inner start is 360 - 1250 * 360 / 1500 = 60.
        int largeStartAngle = (int) (((System.currentTimeMillis() - startTime) % 1000) * 360 / 1000);
        int smallStartAngle = 360 - (int) (((System.currentTimeMillis() - startTime) % 1500) * 360 / 1500);
        // Center of the area inside the padding.
        int cx = (canvas.getWidth() - getPaddingRight() - getPaddingLeft()) / 2 + getPaddingLeft();
        int cy = (canvas.getHeight() - getPaddingTop() - getPaddingBottom()) / 2 + getPaddingTop();

        RectF large = new RectF(cx - largeRadius, cy - largeRadius, cx + largeRadius, cy + largeRadius);
        RectF small = new RectF(cx - smallRadius, cy - smallRadius, cx + smallRadius, cy + smallRadius);

        // Each pair is two 160-degree arcs half a turn apart, leaving two 20-degree gaps; the
        // inner pair is offset by a further 90 degrees.
        canvas.drawArc(large, largeStartAngle, 160, false, paint);
        canvas.drawArc(large, largeStartAngle + 180, 160, false, paint);

        canvas.drawArc(small, smallStartAngle + 90, 160, false, paint);
        canvas.drawArc(small, smallStartAngle + 270, 160, false, paint);

        // Rescheduling from draw keeps the loop alive only while spinning; after
        // setSpinning(false) at most one more pending frame is drawn.
        if (spinning) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            }, 50);
        }
    }

    /**
     * Turns the progress animation on or off.
     *
     * @param spinning True to spin, false to stop.
     */
    public void setSpinning(boolean spinning) {
        if (spinning) {
            // Resets the start so both arc pairs begin from their base angles.
            startTime = System.currentTimeMillis();
            this.spinning = true;
            invalidate();
        } else {
            this.spinning = false;
        }
    }
}
