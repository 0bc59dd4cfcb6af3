/*
 * Logs, for each broadcast it receives, whether the device is in Doze idle mode, whether this app
 * is exempt from battery optimizations and whether the network is connected, without changing any
 * state.
 */
package com.eldaren.email.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.helper.NetworkStatusMonitor;

public class DeviceIdleReceiver extends BroadcastReceiver {

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        boolean connected = NetworkStatusMonitor.getInstance().isConnected();
        PowerManager powerManager = AppRuntime.getPowerManager();
        // isDeviceIdleMode and isIgnoringBatteryOptimizations both require API level 23.
        boolean idle = powerManager.isDeviceIdleMode();
        boolean whiteListed = powerManager.isIgnoringBatteryOptimizations(AppRuntime.getPackageName());
        Logger2.error("DeviceIdleModeChangeReceiver", "Device idle mode changed, isDeviceIdleMode = %b, inWhiteList = %b, isConnected = %b",
                idle, whiteListed, connected);

    }
}
