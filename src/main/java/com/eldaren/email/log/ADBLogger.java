/*
 * Forwards each log call straight to Android's Log at the matching priority, through one lazily
 * created shared instance; it keeps no file, so there is nothing to rotate.
 */
package com.eldaren.email.log;

import android.util.Log;

public class ADBLogger implements ILogger {

    private static ADBLogger instance;

    /**
     * Synchronized so threads racing on first use still get the same instance.
     */
    public static synchronized ADBLogger getInstance() {
        if (null == instance) {
            instance = new ADBLogger();
        }
        return instance;
    }

    @Override
    public boolean rotate() {
        // Always false, as there is no output file to start anew.
        return false;
    }

    @Override
    public void log(String tag, String msg, Logger2.LogCallback level) {
        switch (level) {
            case V:
                Log.v(tag, msg);
                break;
            case D:
                Log.d(tag, msg);
                break;
            case I:
                Log.i(tag, msg);
                break;
            case W:
                Log.w(tag, msg);
                break;
            case E:
                Log.e(tag, msg);
                break;
            case F:
                Log.wtf(tag, msg);
                break;
            // EV goes out at the same wtf priority as F, and UE below goes out at info priority
            // like I.
            case EV:
                Log.wtf(tag, msg);
                break;
            case UE:
                Log.i(tag, msg);
                break;
            default:
                break;
        }
    }
}
