package com.eldaren.email.eas;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eldaren.email.StartApp;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.eas.EasServerStandIn;

/**
 * Test helper: an Exchange account set up through the app's own setup screens (address and
 * password, then by hand through the menu key: Exchange, SSL off, the stand-in's host and port).
 */
final class ExchangeAccount {
    private ExchangeAccount() {
    }

    static void setUp(StartApp app, EasServerStandIn server, String password) throws Exception {
        app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + password
                + ";key:MENU;tap:Dialog positive label;tap:exchange;type:account_server=127.0.0.1;tap:show_advance"
                + ";scroll:scroll_container;tap:account_ssl;type:account_port=" + server.getPort() + ";tap:actionbar_done;wait:5000");
    }

    static Folder account() throws Exception {
        return MailStore.getInstance().getAccountByEmail(StartApp.USER);
    }

    /** Waits up to 30 s, with the main looper running, for what a callback hands over. */
    static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = queue.poll(100, TimeUnit.MILLISECONDS);
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("no answer");
    }
}
