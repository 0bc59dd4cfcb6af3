package com.eldaren.email.helper;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.eldaren.email.accountsetup.AppRuntime;

/**
 * The kind of the active network as reports name it.
 */
public class NetworkType {
    /**
     * The platform's type name of the active connected network ("WIFI", "MOBILE", ...), or "NONE"
     * without one.
     */
    public static String getCurrentType() {
        ConnectivityManager manager = AppRuntime.getConnectivityManager();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getTypeName();
    }
}
