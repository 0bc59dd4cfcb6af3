/*
 * Animates water rising in a view, using two horizontally scrolling wave bitmaps drawn into
 * offscreen buffers. Each onDraw advances one step and, while animating, posts a message about 10
 * ms later to a handler, which invalidates and so draws the next frame. Water height is held as
 * pixel tops: currentY moves toward targetY, where 0 is full and height is empty. Accelerometer
 * jolts raise shakeLevel, which speeds the waves and stretches them vertically. Setters called
 * before the view is attached store pending values that init applies. On reaching full, the view
 * stops animating, turns its background blue and calls the callback.
 */
package com.eldaren.email.widget.progress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import cn.eldaren.himail.R;

import java.lang.ref.WeakReference;

public class WaterView extends View implements SensorEventListener {
    private int normalOffset;
    private int waveGap;
    private int width;
    private float pendingProgress;
    /**
     * Top edge of the drawn water in pixels. For a height of 400, 25% progress maps to 300.
     */
    private int currentY;
    private float pendingTargetProgress;
    private int targetY;
    private Bitmap coverBitmap;
    private Bitmap normalBitmap;
    private Bitmap faroutBitmap;
    private Canvas bufferCanvas;
    private Canvas bufferCanvas2;
    private Bitmap bufferBitmap;
    private Bitmap bufferBitmap2;
    private Paint clearPaint;
    private int faroutTint;
    private Bitmap normalLayer;
    private Bitmap faroutLayer;
    private float density;
    private Rect faroutRect;
    private Rect normalRect;
    private Paint dstInPaint;
    private int faroutOffset;
    private int height;
    private Paint dstOverPaint;
    private Paint fillPaint;
    private int maxOffset;
    private boolean animating = true;
    private int pendingFaroutOffset = -1;
    private float lastAccelerationX = 0.0F;
    private SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    /**
     * Decays by one per step. Values come from the accelerometer handler (up to 180) or from
     * setAnimating (90).
     */
    private int shakeLevel = 0;
    private boolean initialized = false;
    private boolean draining = false;
    /**
     * Switches to 3 once the target is full. Nothing in this class sets it back to 1.
     */
    private long speedFactor = 1L;
    private ProgressCallback progressCallback = new DefaultProgressCallback();
    /**
     * The handler holds the view only weakly, so queued frame messages do not keep a detached view
     * alive.
     */
    private Handler updateHandler = new UpdateHandler(this);

    public WaterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WaterView(Context context) {
        this(context, null);
    }

    public WaterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // Advances the wave offsets and moves the water level one step towards its target.
    private void step() {
        if (targetY == 0) {
            speedFactor = 3L;
        }
        // Horizontal wave speed per step. With density 2, shakeLevel 0 and speedFactor 1, this is
        // (0/10 + 10) * 2 / 2 = 10 px. With shakeLevel 90 it is 19 px. With speedFactor 3 it is
        // multiplied by 10, giving 100 px. shakeLevel/10 uses integer division.
        int delta = (int) ((speedFactor == 1L ? 1 : 10) * ((shakeLevel / 10 + 10) * density / 2.0F));
        // Vertical rise per step: 2 px at density 2, or 6 px once speedFactor is 3.
        int rise = (int) (density * speedFactor);
        normalOffset += delta;
        // Wrapping at maxOffset keeps the source window within the farout bitmap's width. The
        // normal layer uses the same limit.
        if (normalOffset > maxOffset) {
            normalOffset = 0;
        }
        faroutOffset = delta + faroutOffset;
        if (faroutOffset > maxOffset) {
            faroutOffset = 0;
        }
        if (shakeLevel > 0) {
            shakeLevel--;
        }
        if (!draining) {
            if (currentY > targetY) {
                // The rectangles are built before currentY moves, so the drawn level trails
                // currentY by one step.
                updateRects();
                // Clamped at 0 so the level never passes the top.
                currentY = currentY - rise > 0 ? currentY - rise : 0;
            }
        } else if (currentY < height) {
            // Draining lowers the water one pixel per step, regardless of density, until it
            // reaches the bottom.
            updateRects();
            currentY++;
        }
    }

    private void updateRects() {
        normalRect = new Rect(0, currentY, width, currentY + height);
        // The farout layer sits one density-scaled pixel above the normal layer.
        int faroutTop = (int) (currentY - 1.0 * density);
        faroutRect = new Rect(0, faroutTop, width, height + faroutTop);
    }

    private void createBuffers() {
        // Both buffers match the cover bitmap's size. The first holds one layer at a time, and the
        // second collects the finished frame.
        bufferBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(bufferBitmap);
        bufferBitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bufferCanvas2 = new Canvas(bufferBitmap2);
    }

    private void loadBitmaps() {
        if (normalBitmap == null) {
            normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.water_normal);
        }
        if (faroutBitmap == null) {
            faroutBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.water_farout);
        }
        if (coverBitmap == null) {
            coverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.water_cover);
        }
        normalLayer = normalBitmap;
        faroutLayer = faroutBitmap;
    }

    private void drawWater(Canvas canvas) {
        step();
        bufferCanvas2.drawPaint(clearPaint);
        // The source height shrinks by shakeLevel while the destination keeps the full height, so
        // shaking stretches the waves vertically. The farout layer is drawn first so the normal
        // layer covers it.
        drawLayer(faroutLayer, new Rect(faroutOffset, 0, faroutOffset + width, height - shakeLevel), faroutRect, faroutTint);
        drawLayer(normalLayer, new Rect(normalOffset, 0, normalOffset + width, height - shakeLevel), normalRect, -1);
        canvas.drawBitmap(bufferBitmap2, 0.0F, 0.0F, null);
        // When the top is reached, the frame loop stops. Clearing initialized makes the callback
        // fire only once, and afterwards the setters store pending values.
        if (currentY == 0) {
            setAnimating(false);
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.add_account_blue));
            if (initialized) {
                progressCallback.onProgressFilled();
            }
            initialized = false;
        }
    }

    // Draws one wave layer into the first buffer, optionally tinted, and composes it onto the second buffer.
    private void drawLayer(Bitmap bitmap, Rect src, Rect dst, int tint) {
        bufferCanvas.drawPaint(clearPaint);
        bufferCanvas.drawBitmap(bitmap, src, dst, null);
        // A tint of -1 means no tint. SRC_IN keeps the layer's alpha and replaces its colour with
        // the tint. initPaints sets faroutTint to -1.
        if (tint != -1) {
            bufferCanvas.drawColor(tint, PorterDuff.Mode.SRC_IN);
        }
        bufferCanvas2.drawBitmap(bufferBitmap, 0.0F, 0.0F, null);
    }

    /**
     * Order matters: dimensions are read from the loaded bitmaps, the rectangles need those
     * dimensions, and the buffers need width and height.
     */
    private void init() {
        loadBitmaps();
        initDimensions();
        updateRects();
        createBuffers();
        initPaints();
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.add_account_gray));
        initialized = true;
    }

    private void initPaints() {
        faroutTint = -1;
        dstInPaint = new Paint();
        dstInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        dstOverPaint = new Paint();
        dstOverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        fillPaint = new Paint();
        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.primary));
        fillPaint.setStyle(Paint.Style.FILL);
    }

    private void initDimensions() {
        width = coverBitmap.getWidth();
        height = coverBitmap.getHeight();
        // The farout bitmap must be wider than the cover bitmap. Equal widths make the modulo
        // below divide by zero.
        maxOffset = faroutBitmap.getWidth() - width;
        density = getResources().getDisplayMetrics().density;
        waveGap = (int) (60.0F * density);
        // The normal wave starts at a clock-based position, somewhere from 0 to maxOffset - 1.
        normalOffset = (int) (System.currentTimeMillis() % maxOffset);
        if (pendingFaroutOffset >= 0) {
            faroutOffset = pendingFaroutOffset;
        } else {
            // The farout wave starts two wave gaps (120 dp) behind. At density 2 with normalOffset
            // 50, this gives 50 - 240 = -190.
            faroutOffset = normalOffset - waveGap * 2;
        }
        // Applies pending progress values, so setter calls made before attach take effect here.
        currentY = (int) (height * (1.0F - pendingProgress / 100.0F));
        targetY = (int) (height * (1.0F - pendingTargetProgress / 100.0F));
    }

    private void releaseBitmaps() {
        if (normalBitmap != null) {
            normalBitmap.recycle();
            normalBitmap = null;
        }
        if (faroutBitmap != null) {
            faroutBitmap.recycle();
            faroutBitmap = null;
        }
        if (coverBitmap != null) {
            coverBitmap.recycle();
            coverBitmap = null;
        }
        if (bufferBitmap != null) {
            bufferBitmap.recycle();
            bufferBitmap = null;
        }
        if (bufferBitmap2 != null) {
            bufferBitmap2.recycle();
            bufferBitmap2 = null;
        }
        // Nulling the fields lets init decode fresh bitmaps if the view is attached again.
        System.gc();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        init();
        // The accelerometer listener is registered at UI rate and removed again in
        // onDetachedFromWindow.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseBitmaps();
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWater(canvas);
        if (animating) {
            // Keeps the frame loop running: the handler's invalidate leads back to onDraw, which
            // posts again.
            updateHandler.sendEmptyMessageDelayed(0, 10L);
        }
    }

    public void setTargetProgress(float progress) {
        if (initialized) {
            targetY = (int) (height * (1.0F - progress / 100.0F));
            // If a frame is already queued, the running loop will pick up the new target.
            // Otherwise one draw is triggered.
            if (!updateHandler.hasMessages(0)) {
                invalidate();
            }
        } else {
            pendingTargetProgress = progress;
        }
    }

    public void setCurrentProgress(float progress) {
        draining = false;
        if (initialized) {
            // Jumps the level at once and cancels any draining.
            currentY = (int) (height * (1.0F - progress / 100.0F));
            invalidate();
        } else {
            pendingProgress = progress;
        }
    }

    public float getCurrentProgress() {
        // For a height of 400 and currentY 300, this returns 25.
        return initialized ? (float) (height - currentY) / height * 100.0F : 0.0F;
    }

    public void setFaroutWaterOffset(int offset) {
        if (initialized) {
            this.faroutOffset = offset;
        } else {
            pendingFaroutOffset = offset;
        }
    }

    public int getFaroutWaterOffset() {
        return initialized ? faroutOffset : -1;
    }

    public void startDraining() {
        draining = true;
    }

    public void setAnimating(boolean animating) {
        if (this.animating != animating) {
            this.animating = animating;
            if (!this.animating) {
                updateHandler.removeMessages(0);
                return;
            }
            // Restarting begins with a shake burst and an immediate frame.
            shakeLevel = 90;
            updateHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only the X axis is compared, against the previous reading.
            float change = Math.abs(lastAccelerationX - event.values[0]);
            if (change > 3.0F && change <= 6.0F) {
                // The cast applies before the multiply, so a change of 4.5 gives 4 * 30 = 120.
                // Changes in this range give 90 to 180.
                shakeLevel = (int) change * 30;
            } else if (change > 6.0F) {
                shakeLevel = 180;
            }
        }
        // Updated for every event, whatever the sensor type.
        lastAccelerationX = event.values[0];
    }

    public void setProgressCallback(ProgressCallback callback) {
        progressCallback = callback;
    }

    private class DefaultProgressCallback implements ProgressCallback {
        @Override
        public void onProgressFilled() {}
    }

    public interface ProgressCallback {
        void onProgressFilled();
    }

    private static class UpdateHandler extends Handler {
        private WeakReference<WaterView> waterViewReference;

        public UpdateHandler(WaterView view) {
            waterViewReference = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message message) {
            WaterView view = waterViewReference.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }
}
