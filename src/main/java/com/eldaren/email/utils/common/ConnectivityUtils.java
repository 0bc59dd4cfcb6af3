/*
 * Network questions come from two places: whether a network is connected and whether it is metered
 * come from the shared NetworkStatusMonitor, while network type, roaming and Data Saver status are
 * read from the system ConnectivityManager (through AppRuntime) on each call. One eager instance
 * implements IConnectivity for callers. Each caller listener is wrapped in a relay that is stored
 * in a map and registered with the monitor, and removeListener uses that map to unregister the
 * same relay.
 */
package com.eldaren.email.utils.common;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.platform.environment.IConnectivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Network state for the screens that use this name: answered by NetworkStatusMonitor, which keeps
 * the state and follows the system's connectivity broadcasts.
 */
public class ConnectivityUtils implements IConnectivity {
    /**
     * Created when the class loads; getInstance and getConnectivity both return this one object.
     */
    private static final ConnectivityUtils instance = new ConnectivityUtils();

    /**
     * Keys are the callers' listeners and values the relays registered with the monitor; a
     * concurrent map allows registration and removal from different threads.
     */
    private final Map<IConnectivity.OnConnectivityChangeListener, NetworkStatusMonitor.NetworkStateListener> listeners =
            new ConcurrentHashMap<>();

    private ConnectivityUtils() {
    }

    public static ConnectivityUtils getInstance() {
        return instance;
    }

    public static ConnectivityUtils getConnectivity() {
        return instance;
    }

    public static boolean isConnected() {
        return NetworkStatusMonitor.getInstance().isConnected();
    }

    public static boolean isNetworkConnected() {
        return NetworkStatusMonitor.getInstance().isConnected();
    }

    @Override
    public boolean isNetworkAvailable() {
        return NetworkStatusMonitor.getInstance().isConnected();
    }

    /** True when the active network is a mobile (cellular) one. */
    public boolean isMobileConnection() {
        return getActiveNetworkType() == ConnectivityManager.TYPE_MOBILE;
    }

    @Override
    public boolean isWifiConnected() {
        return getActiveNetworkType() == ConnectivityManager.TYPE_WIFI;
    }

    @Override
    public boolean isMobileConnected() {
        return isMobileConnection();
    }

    @Override
    public boolean isRoaming() {
        ConnectivityManager manager = AppRuntime.getConnectivityManager();
        // A missing ConnectivityManager and the lack of an active network both lead to false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isRoaming();
    }

    @Override
    public boolean isVpnActive() {
        return getActiveNetworkType() == ConnectivityManager.TYPE_VPN;
    }

    @Override
    public boolean isMetered() {
        return NetworkStatusMonitor.getInstance().isMetered();
    }

    /** True when Data Saver restricts this app's background data (Android 7.0 and later). */
    @Override
    public boolean isBackgroundRestricted() {
        ConnectivityManager manager = AppRuntime.getConnectivityManager();
        // The version check runs first, so getRestrictBackgroundStatus (Android 7.0, API 24) is
        // never called on older releases, and there the answer is false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && manager != null
                && manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /** The ConnectivityManager.TYPE_* of the active network, or -1 without one. */
    public static int getActiveNetworkType() {
        ConnectivityManager manager = AppRuntime.getConnectivityManager();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // An active network that is not yet connected also gives -1, which matches none of
        // TYPE_MOBILE, TYPE_WIFI or TYPE_VPN, so isWifiConnected, isMobileConnection and
        // isVpnActive all return false.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public void refresh() {
        NetworkStatusMonitor.getInstance().refresh();
    }

    public void updateNetworkState() {
        NetworkStatusMonitor.getInstance().refresh();
    }

    /** The listener hears each change of the connected state. */
    public void addListener(final IConnectivity.OnConnectivityChangeListener listener) {
        // Adding the same listener again does nothing, so it is never relayed twice.
        if (listener == null || listeners.containsKey(listener)) {
            return;
        }
        // The relay passes on only the availability flag; the metered flag is dropped.
        NetworkStatusMonitor.NetworkStateListener relay = new NetworkStatusMonitor.NetworkStateListener() {
            @Override
            public void onNetworkStateChanged(boolean networkAvailable, boolean networkMetered) {
                listener.onConnectivityChanged(networkAvailable);
            }
        };
        // The map entry is how removeListener later finds this relay.
        listeners.put(listener, relay);
        NetworkStatusMonitor.getInstance().addListener(relay);
    }

    public void removeListener(IConnectivity.OnConnectivityChangeListener listener) {
        if (listener == null) {
            return;
        }
        // The relay made in addListener is taken out of the map; a listener that was never added
        // gives null, and nothing is unregistered.
        NetworkStatusMonitor.NetworkStateListener relay = listeners.remove(listener);
        if (relay != null) {
            NetworkStatusMonitor.getInstance().removeListener(relay);
        }
    }
}
