/*
 * Draws a download-progress pie over an attachment icon: a translucent dark wedge covers the part
 * not yet done and shrinks as progress grows. startAnimation first plays a short frame sequence as
 * the view background. The wedge stays hidden until the last frame has been shown, after which
 * onDraw paints it again.
 */
package com.eldaren.email.ui.reader.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import cn.eldaren.himail.R;

public class AttachmentChartView extends View {
    /**
     * Progress in degrees, not percent.
     */
    private int progress;
    private boolean animating;
    private Paint paint = new Paint();

    private boolean drawCenter;
    private RectF arcBounds = new RectF();

    public AttachmentChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(150, 0, 0, 0));
        drawCenter = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!animating) {
            // The sweep starts at the progress angle and runs to 360, so the filled wedge is the
            // unfinished part; at 25 percent it starts at 90 degrees and sweeps 270. With
            // drawCenter true and a fill paint, it draws as a pie slice.
            canvas.drawArc(arcBounds, progress, 360 - progress, drawCenter, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Rect bounds = new Rect();
        getDrawingRect(bounds);
        RectF totalBounds = new RectF(bounds);
        // The inset on every side is the width times a fixed factor, and the vertical inset uses
        // the width too; a 100-pixel-wide view is inset by about 28 pixels.
        float progressOffset = totalBounds.width() * 0.2798742f;
        arcBounds.set(totalBounds.left + progressOffset, totalBounds.top + progressOffset, totalBounds.right
                - progressOffset, totalBounds.bottom - progressOffset);
    }

    public void setProgress(int progress) {
        // Converts percent to degrees in integer math, multiplying before dividing: 50 gives 180,
        // and 33 gives 118 (11880 / 100 truncated).
        this.progress = progress * 360 / 100;
        invalidate();
    }

    public void startAnimation() {
        final Drawable[] frames = {
                ContextCompat.getDrawable(getContext(), R.drawable.att_selected_01),
                ContextCompat.getDrawable(getContext(), R.drawable.att_selected_02),
                ContextCompat.getDrawable(getContext(), R.drawable.att_selected_03),
                ContextCompat.getDrawable(getContext(), R.drawable.att_selected_04),
                ContextCompat.getDrawable(getContext(), R.drawable.att_selected_05),
                ContextCompat.getDrawable(getContext(), R.drawable.att_download_start_06),
                ContextCompat.getDrawable(getContext(), R.drawable.att_download_start_07),
                ContextCompat.getDrawable(getContext(), R.drawable.att_download_start_08),
                ContextCompat.getDrawable(getContext(), R.drawable.att_downloading)
        };
        // Nine frames are stepped by index over 180 ms, 20 ms each; the final frame remains as the
        // background once the run ends.
        ValueAnimator animator = ValueAnimator.ofInt(0, frames.length - 1);
        animator.setDuration(frames.length * 20);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int index = (Integer) animation.getAnimatedValue();
                setBackground(frames[index]);
                if (index == frames.length - 1) {
                    animating = false;
                    invalidate();
                }
            }
        });
        animator.start();
        // Keeps onDraw from painting the arc until the update listener reaches the final index and
        // clears this flag.
        animating = true;
    }
}
