/*
 * Turns accelerometer readings into shake events. start registers a listener only when shake is on
 * in the app settings, and stop unregisters it. Each reading is handled only if the handler
 * reports itself enabled and at least 100 ms have passed since the last handled reading. The
 * change from the previous handled reading, scaled by the time between them, is compared with a
 * model-dependent threshold, and onShake fires when it reaches that threshold. The previous values
 * and timestamp live in the listener, so every rate is measured against the last handled reading.
 */
package com.eldaren.email.ui.gesture.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.TextUtils;

import com.eldaren.email.device.AppSettings;

class ShakeDetector {
    private SensorManager sensorManager;
    private ShakeDetectorListener handler;
    private SensorListener listener;
    private int threshold;

    // list of device names for which the threshold is different
    private static String[] unsupportedModels = new String[]{"HUAWEI MT1-T00"};

    ShakeDetector(Context context, ShakeDetectorListener handler) {
        this.handler = handler;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Lower threshold for the listed devices
        threshold = isSpecialDevice()? 2200: 3500;
    }

    /**
     * Matches the device model against the list exactly, ignoring case; a null or empty model
     * always gives false.
     */
    private boolean isSpecialDevice() {
        if(!TextUtils.isEmpty(Build.MODEL)) {
            for(String model : unsupportedModels) {
                if(model.toLowerCase().equals(Build.MODEL.toLowerCase()))
                    return true;
            }
        }

        return false;
    }

    void start() {
        if(!AppSettings.getInstance().isShakeEnabled())
            return;

        // Created once and reused, so stop unregisters the same instance that start registered.
        if(listener == null)
            listener = new SensorListener();
        sensorManager.registerListener(listener,
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_UI);
    }

    void stop() {
        sensorManager.unregisterListener(listener);
    }

    private void notifyShake() {
        if (handler != null)
            handler.onShake();
    }

    interface ShakeDetectorListener {
        void onShake();
        boolean isEnabled();
    }

    private class SensorListener implements SensorEventListener {
        private long timestamp;
        private long lastTimestamp;
        private float lastX, lastY, lastZ;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Readings dropped here do not update lastX/lastY/lastZ, so the next handled reading
            // is compared with an older one.
            if(!handler.isEnabled()) {
                return;
            }
            Sensor sensor = event.sensor;
            if (sensor.getType() != Sensor.TYPE_ACCELEROMETER)
                return;

            timestamp = System.currentTimeMillis();
            // Throttles handling to readings at least 100 ms apart, so timeSpent in
            // computeAcceleration is never below 100 and never zero.
            if (!isRecentShake()) {

                double accelerationValue = computeAcceleration(event);
                if (accelerationValue >= threshold)
                    notifyShake();

                // Advanced whether or not a shake fired, so the 100 ms window starts from every
                // handled reading.
                lastTimestamp = timestamp;
            }
        }

        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // ignore
        }

        /**
         * Returns the length of the change vector divided by the elapsed milliseconds, times
         * 10000. Example: a change of 35 over exactly 100 ms gives 35 / 100 * 10000 = 3500, which
         * just reaches the default threshold. On the first reading, lastTimestamp is 0, so the
         * elapsed time is huge and the value is near zero.
         */
        private double computeAcceleration(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float deltaX = x - lastX;
            float deltaY = y - lastY;
            float deltaZ = z - lastZ;

            // Saved for the next handled reading's delta.
            lastX = x;
            lastY = y;
            lastZ = z;

            long timeSpent = timestamp - lastTimestamp;
            double accelerationValue = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
                / timeSpent * 10000;

            return accelerationValue;
        }

        private boolean isRecentShake() {
            return timestamp - lastTimestamp < 100;
        }
    }
}
