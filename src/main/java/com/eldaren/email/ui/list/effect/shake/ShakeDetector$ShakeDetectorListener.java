package com.eldaren.email.ui.list.effect.shake;

/**
 * isEnabled is checked on every sensor event; false drops the event at once.
 */
public interface ShakeDetector$ShakeDetectorListener {
  public void onShake();
  public boolean isEnabled();
}
