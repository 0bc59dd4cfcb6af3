package com.eldaren.email.ui.writer;

/**
 * Called once, from notifyListeners on the main thread, after which the listener is dropped.
 */
public interface JadeLocationManager$JadeLocationListener {
    public void onLocationResolved(JadeLocationManager$JadeLocation location);
}
