/*
 * Queues each non-null start intent onto one dedicated HandlerThread and passes it to the
 * subclass's handleIntent there. Intents are therefore handled one at a time, in arrival order,
 * off the main thread. The looper is created in onCreate and quit in onDestroy.
 */
package com.eldaren.email.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

abstract class BackgroundService extends Service {

    private volatile Looper looper;
    private volatile ServiceHandler handler;
    private String name;

    public BackgroundService(String name) {
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The subclass's name labels the thread.
        HandlerThread thread = new HandlerThread("BackgroundService[" + name + "]");
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart may deliver a null intent. It is not queued, so handleIntent never
        // receives null from here.
        if (intent != null) {
            Message message = handler.obtainMessage();
            message.arg1 = startId;
            message.obj = intent;
            handler.sendMessage(message);
        }

        // START_STICKY asks the system to recreate the service after it is killed; nothing here
        // stops the service.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // quit drops the messages still queued, so pending intents are never handled.
        looper.quit();
    }

    /**
     * Called on the handler thread, never on the main thread.
     */
    protected abstract void handleIntent(Intent intent);

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleIntent((Intent) msg.obj);
        }
    }
}
