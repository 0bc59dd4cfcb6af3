/*
 * Forwards log lines to the Android system log through one lazily created shared instance, with no
 * file behind it to rotate.
 */
package com.eldaren.email.log;

import android.util.Log;

public class AndroidLogger implements Logger {
    private static AndroidLogger instance;

    public static synchronized AndroidLogger getInstance(){
        if(instance == null){
            instance = new AndroidLogger();
        }
        return instance;
    }

    @Override
    public void log(String tag, String msg, Logger2.LogCallback level) {
        // Maps each level to its android.util.Log call: F and EV both go to Log.wtf and UE goes to
        // Log.i. Any other value is dropped without output.
        switch (level){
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

    @Override
    public boolean rotate(){
        // Always reports false, because output goes straight to the system log and there is no
        // file to start anew.
        return false;
    }
}
