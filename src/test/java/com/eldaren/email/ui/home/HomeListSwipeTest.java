package com.eldaren.email.ui.home;

import static com.eldaren.email.ui.home.HomeListTest.SETUP;
import static com.eldaren.email.ui.home.HomeListTest.deliver;
import static com.eldaren.email.ui.home.HomeListTest.flags;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.eldaren.himail.R;

import com.eldaren.email.StartApp;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.Flags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A finger drawn right across a home list row runs the row's first right-swipe action (read),
 * which reaches the IMAP server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeListSwipeTest {
    @Test
    public void swipeRightMarksTheRowRead() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            deliver(mail, "bob@example.test", "Swiped", 2);
            StartApp app = new StartApp();
            app.start();
            app.play(SETUP + ";back");
            View row = app.top().findViewById(R.id.item_message);
            int[] at = new int[2];
            row.getLocationInWindow(at);
            float y = at[1] + row.getHeight() / 2f;
            View root = app.top().getWindow().getDecorView();
            long now = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, y, 0));
            for (int x = 110; x <= 300; x += 10) {
                root.dispatchTouchEvent(MotionEvent.obtain(now, now + x, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            assertTrue(app.shows(app.top().getString(R.string.read_action)));
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 300, y, 0));
            app.play("wait:1000");
            assertFalse(flags(mail, "Swiped").contains(Flags.Flag.SEEN));
            Thread.sleep(6000);
            app.play("wait:2000");
            assertTrue(flags(mail, "Swiped").contains(Flags.Flag.SEEN));
        } finally {
            mail.stop();
        }
    }
}
