/*
 * Draws two fading, expanding circles around the centre while active, as a recording indicator.
 * Each frame draws both rings at the current wall-clock time and then posts another invalidate 30
 * ms later. The loop ends on the first draw after `setActive(false)`, because `onDraw` returns
 * before reposting.
 */
package com.eldaren.email.widget.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import cn.eldaren.himail.R;

public class VoiceWaveView extends View {
    private Paint paint;
    private float radius;
    private boolean active;
    private WaveRing primaryRing;
    private WaveRing secondaryRing;

    private Runnable invalidateTask;

    public VoiceWaveView(Context context) {
        super(context);
        init();
    }

    public VoiceWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The base radius matches the round record button; rings grow from it to twice that size.
        radius = (int) getResources().getDimension(R.dimen.voice_circle_btn_radius);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.voice_circle_color));

        primaryRing = new WaveRing(0);
        // The 750 ms offset is half of the 1500 ms cycle, so one ring is always halfway through
        // its growth when the other starts.
        secondaryRing = new WaveRing(750);

        invalidateTask = new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        };
    }

    public void setActive(boolean active) {
        this.active = active;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!active) {
            return;
        }
        float centerX = canvas.getWidth() / 2;
        float centerY = canvas.getHeight() / 2;
        primaryRing.drawRing(canvas, paint, centerX, centerY, System.currentTimeMillis());
        secondaryRing.drawRing(canvas, paint, centerX, centerY, System.currentTimeMillis());
        // Re-invalidating only after drawing while active keeps the animation running at about 33
        // frames per second, with no separate timer.
        postDelayed(invalidateTask, 30);
    }

    /**
     * One ring whose phase in the shared 1500 ms cycle is shifted by `delay`.
     */
    private class WaveRing {
        private final long delay;

        WaveRing(long delay) {
            this.delay = delay;
        }

        void drawRing(Canvas canvas, Paint paint, float centerX, float centerY, long now) {
            long timeSinceCreation = now - delay;
            if (timeSinceCreation > 0) {
                float duration = 1500f;

                // The phase runs from 0 to 1 over each 1500 ms. For example, 750 ms into the cycle
                // gives 0.5, so alpha 127 and radius 1.5 × base; the ring fades out as it reaches
                // twice the base radius.
                float intermediate = (timeSinceCreation % 1500L) / duration;
                paint.setAlpha((int) (255f - intermediate * 255f));
                canvas.drawCircle(centerX, centerY, radius + (intermediate * radius), paint);
            }
        }
    }
}
