package com.eldaren.email.ui.list.effect.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.eldaren.email.Preferences;

/**
 * Registers the accelerometer listener only when the shake preference is on. The listener is
 * created once and reused.
 */
public class ShakeDetector {

  private Context context;

  ShakeDetector$ShakeDetectorListener listener;

  private SensorManager sensorManager;
  private ShakeDetector$SensorListener sensorListener;

  public ShakeDetector(Context context, ShakeDetector$ShakeDetectorListener listener) {
    super();
    this.context = context;
    this.listener = listener;
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

  }

  public void start() {
    if (Preferences.getInstance(context).isShakeEnabled()) {
      if (sensorListener == null) {
        sensorListener = new ShakeDetector$SensorListener(this);
      }
      // Readings arrive as fast as possible; the listener drops any that come under 100 ms after
      // the last one used.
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
}
