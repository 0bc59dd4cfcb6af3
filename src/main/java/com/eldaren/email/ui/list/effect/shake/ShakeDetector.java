/*
 * Turns accelerometer samples into shake notifications. When the shake preference is on, start
 * registers a SensorListener at the fastest rate. Each sample is compared with the last accepted
 * one to get a speed, and a speed of 3000 or more calls notifyShake, which passes it on to the
 * listener. stop unregisters the same listener instance.
 */
package com.eldaren.email.ui.list.effect.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.eldaren.email.Preferences;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeDetector {

  private Context context;

  ShakeDetectorListener listener;

  private SensorManager sensorManager;
  private SensorListener sensorListener;

  public ShakeDetector(Context context, ShakeDetectorListener listener) {
    super();
    this.context = context;
    this.listener = listener;
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

  }

  public void start() {
    if (Preferences.getInstance(context).isShakeEnabled()) {
      // One listener instance is kept, so stop can unregister what start registered.
      if (sensorListener == null) {
        sensorListener = new SensorListener(this);
      }
      sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
          SensorManager.SENSOR_DELAY_FASTEST);
    }
  }

  public void stop() {
    sensorManager.unregisterListener(sensorListener);
  }

  final void notifyShake() {
    if (listener != null) {
      listener.onShake();
    }
  }

  static class SensorListener implements SensorEventListener {

    private long lastTime;
    private long currentTime;

    private float lastX;
    private float lastY;
    private float lastZ;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
      // Samples are dropped while the listener is disabled and lastTime is not moved, so the first
      // sample afterwards spans a long interval and gives a low speed.
      if (!detector.listener.isEnabled()) {
        return;
      }

      int sensorType = event.sensor.getType();

      if(sensorType == Sensor.TYPE_ACCELEROMETER){
        currentTime = System.currentTimeMillis();

        // Samples less than 100 ms after the last accepted one are skipped without updating
        // anything; this also keeps deltaTime at 100 or more below.
        if(isTooSoon()) {
          return;
        }

        double speed = calculateShakeSpeed(event);
        if(speed >= 3000){
          detector.notifyShake();
        }

        lastTime = currentTime;
      }
    }

    private double calculateShakeSpeed(SensorEvent event) {
      float x = event.values[0];
      float y = event.values[1];
      float z = event.values[2];

      float deltaX = x - lastX;
      float deltaY = y - lastY;
      float deltaZ = z - lastZ;

      lastX = x;
      lastY = y;
      lastZ = z;

      long deltaTime = currentTime - lastTime;
      double deltaXYZ = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
      // Change in acceleration per millisecond, scaled by 10000: a change of 30 over 100 ms gives
      // 30 / 100 * 10000 = 3000, exactly the threshold. The first sample compares against zero
      // values and a lastTime of 0, so its interval is huge and its speed near zero.
      return deltaXYZ / deltaTime * 10000;
    }

    private boolean isTooSoon() {
      long deltaTime = currentTime - lastTime;
      return deltaTime < 100;
    }

    final ShakeDetector detector;

    SensorListener(ShakeDetector shakeDetector) {
      this.detector = shakeDetector;
    }
  }

  public interface ShakeDetectorListener {
    public void onShake();
    public boolean isEnabled();
  }
}
