/*
 * Static checks against the platform services singleton for connectivity and sync permission.
 */
package com.eldaren.email.helper;

import com.eldaren.email.platform.service.PlatformServices;

public class SyncPolicy
{
    public static boolean isReady()
    {
        return PlatformServices.getInstance().getConnectivity().isConnected();
    }

    public static boolean isSyncAllowed()
    {
        // Needs background sync enabled, plus either permission for metered sync or a connection
        // that isn't metered.
        return PlatformServices.getInstance().isBackgroundSyncEnabled()
                && (PlatformServices.getInstance().isMeteredSyncAllowed() || !PlatformServices.getInstance().getConnectivity().isMetered());
    }
}
