package com.eldaren.email.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.eldaren.email.accountsetup.AppRuntime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the device's network state (connected, metered) and tells listeners when it changes. The
 * state is read from ConnectivityManager when the monitor is created, on every connectivity
 * broadcast and on refresh().
 */
public class NetworkStatusMonitor {

    /** Told of each change, on the thread that noticed it. */
    public interface NetworkStateListener {
        void onNetworkStateChanged(boolean networkAvailable, boolean networkMetered);
    }

    private static NetworkStatusMonitor instance;

    private final List<NetworkStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean connected;
    private volatile boolean metered;

    private NetworkStatusMonitor() {
        readState();
    }

    /**
     * Created on first use, which also registers for the system's connectivity broadcasts.
     */
    public static synchronized NetworkStatusMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkStatusMonitor();
            instance.register(AppRuntime.getContext());
        }
        return instance;
    }

    private void register(Context context) {
        if (context == null) {
            return;
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public boolean isConnected() {
        return connected;
    }

    /** True on a metered network, such as mobile data. */
    public boolean isMetered() {
        return metered;
    }

    public boolean isConnectedUnmetered() {
        return connected && !metered;
    }

    /**
     * Reads the state again, tells the listeners if it changed, and returns whether a network is
     * connected.
     */
    public boolean refresh() {
        boolean wasConnected = connected;
        boolean wasMetered = metered;
        readState();
        if (wasConnected != connected || wasMetered != metered) {
            for (NetworkStateListener listener : listeners) {
                listener.onNetworkStateChanged(connected, metered);
            }
        }
        return connected;
    }

    public void addListener(NetworkStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(NetworkStateListener listener) {
        listeners.remove(listener);
    }

    private synchronized void readState() {
        ConnectivityManager manager = AppRuntime.getConnectivityManager();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        connected = info != null && info.isConnected();
        metered = connected && manager.isActiveNetworkMetered();
    }
}
