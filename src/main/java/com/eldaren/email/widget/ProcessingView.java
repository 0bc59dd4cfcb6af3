/*
 * Draws a three-dot pulsing "processing" indicator. On each draw the time elapsed since
 * setAnimating(true) sets the radius of each dot through PulseDot. While animating is true, draw
 * posts another invalidate after 30 ms, which drives the frame loop. setAnimating(false) can defer
 * the stop so that each run lasts at least two seconds.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import cn.eldaren.himail.R;

public class ProcessingView extends View {
    private Paint paint = new Paint();
    private boolean animating;
    private long startTime;
    private PulseDot leftDot, centerDot, rightDot;

    public ProcessingView(Context context) {
        this(context, null);
    }

    public ProcessingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.gray_ce));
        paint.setAntiAlias(true);
        leftDot = new PulseDot(0);
        // Offsets of 0, 360 and 630 ms within the 1350 ms cycle make the dots pulse left to right
        // in turn.
        centerDot = new PulseDot(360);
        rightDot = new PulseDot(630);
    }

    public void setAnimating(boolean animating) {
        if (animating) {
            this.animating = true;
            startTime = System.currentTimeMillis();
            invalidate();
        } else {
            // keep animating until at least 2 seconds have passed since the start
            long time = 2000L - (System.currentTimeMillis() - startTime);
            // Example: a stop 500 ms after the start gives time = 1500, so animating is cleared
            // 1500 ms later. If 2 s have already passed, time is at most 0 and the stop is
            // immediate. Once the flag is false, the next draw posts no further frame.
            if (time > 0 && time < 2000L) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProcessingView.this.animating = false;
                    }
                }, time);
            } else {
                this.animating = false;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        long current = System.currentTimeMillis() - startTime;
        // The centre is computed with integer division of the canvas size. centerY is capped at
        // 200 px so the dots stay near the top of tall views, and the side dots sit 60 px either
        // side of the centre.
        float centerX = canvas.getWidth() / 2, centerY = canvas.getHeight() / 2;
        if (centerY > 200) {
            centerY = 200;
        }

        leftDot.drawAt(canvas, paint, centerX - 60, centerY, current);
        centerDot.drawAt(canvas, paint, centerX, centerY, current);
        rightDot.drawAt(canvas, paint, centerX + 60, centerY, current);

        if (animating) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ProcessingView.this.invalidate();
                }
            }, 30);
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    private static class PulseDot {
        public static final int LARGE_RADIUS = 20;
        public static final int SMALL_RADIUS = 8;

        public static final long INCREASE_PERIOD = 450;
        public static final long STAY_PERIOD = 90;
        public static final long SHRINK_PERIOD = 360;
        public static final long GAP_PERIOD = 450;
        /**
         * 450 + 90 + 360 + 450 = 1350 ms per pulse cycle.
         */
        public static final long PERIOD = INCREASE_PERIOD + STAY_PERIOD + SHRINK_PERIOD + GAP_PERIOD;

        private final long offset;
        PulseDot(long offset) {
            this.offset = offset % PERIOD;
        }

        private float radiusAt(long time) {
            // Subtracting the offset and adding PERIOD before the modulo keeps the phase
            // non-negative for any time of 0 or more, since the offset is always below PERIOD.
            time -= offset;
            time += PERIOD;
            time = time % PERIOD;

            float result = SMALL_RADIUS;
            // Growing phase: at t = 225 the radius is 8 + (int)(0.5 × 12) = 14, and it reaches 20
            // at t = 450. It then holds at 20 until 540.
            if (time <= INCREASE_PERIOD) {
                result += (int) ((float) time / INCREASE_PERIOD * (LARGE_RADIUS - SMALL_RADIUS));
            } else if (time <= STAY_PERIOD + INCREASE_PERIOD) {
                result = LARGE_RADIUS;
            } else if (time <= PERIOD - GAP_PERIOD) {
                // Shrinking phase: at t = 720 the radius is 8 + (int)((1 − 180/360) × 12) = 14.
                // After t = 900 it falls through and stays at SMALL_RADIUS for the 450 ms gap.
                result += (int) ((1 - (float) (time - STAY_PERIOD - INCREASE_PERIOD) / SHRINK_PERIOD) * (LARGE_RADIUS - SMALL_RADIUS));
            }

            return result;
        }

        void drawAt(Canvas canvas, Paint paint, float centerX, float centerY, long time) {
            canvas.drawCircle(centerX, centerY, radiusAt(time), paint);
        }
    }
}
