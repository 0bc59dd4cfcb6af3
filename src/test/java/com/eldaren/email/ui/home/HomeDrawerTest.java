package com.eldaren.email.ui.home;

import static com.eldaren.email.ui.home.HomeListTest.SETUP;
import static com.eldaren.email.ui.home.HomeListTest.deliver;
import static com.eldaren.email.ui.home.HomeListTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.eldaren.email.StartApp;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The drawer shows the server's folders, an unsynced "Archive" too, and a tap on one opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeDrawerTest {
    /** A finger drawn from the left edge opens the drawer. */
    static void openDrawer(StartApp app) throws Exception {
        View root = app.top().getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 600, 0));
        for (int x = 15; x <= 400; x += 10) {
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + x, MotionEvent.ACTION_MOVE, x, 600, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 400, 600, 0));
        app.play("wait:1000");
    }

    @Test
    public void serverArchiveFolderOpensFromTheDrawer() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            mail.getManagers().getImapHostManager().createMailbox(mail.getUserManager().getUserByEmail(StartApp.USER), "Archive");
            StartApp app = new StartApp();
            app.start();
            app.play(SETUP + ";back");
            // the finger taps the row as the opened drawer shows it, and home opens that folder
            app.play("drawer");
            // the app's own local "Attachments" mailbox (of an opened .eml) is no folder to list
            assertFalse(app.texts(), app.shows("Attachments"));
            app.play("tap:Archive;wait:2000");
            assertEquals("Archive", ((com.eldaren.email.sync.model.Message2) com.eldaren.email.ui.message.ContextLookup.findFolder(app.top())).getDisplayName());
        } finally {
            mail.stop();
        }
    }
}
