package com.eldaren.email.platform.environment;

/**
 * Network state of the device, as Configurations reads it.
 */
public interface IConnectivity {
    boolean isNetworkAvailable();

    boolean isWifiConnected();

    boolean isMobileConnected();

    boolean isRoaming();

    boolean isVpnActive();

    boolean isMetered();

    boolean isBackgroundRestricted();

    /**
     * Told each time the connected state changes.
     */
    interface OnConnectivityChangeListener {
        void onConnectivityChanged(boolean connected);
    }
}
