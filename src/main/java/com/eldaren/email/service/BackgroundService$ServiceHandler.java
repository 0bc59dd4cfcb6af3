package com.eldaren.email.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class BackgroundService$ServiceHandler extends Handler {
        final BackgroundService service;

        public BackgroundService$ServiceHandler(BackgroundService service, Looper looper) {
            super(looper);
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the worker thread. obj is never null because onStartCommand skips null
            // intents.
            service.handleIntent((Intent)msg.obj);
        }
    }
