package com.eldaren.email.ui.home;

import static com.eldaren.email.ui.home.HomeListTest.SETUP;
import static com.eldaren.email.ui.home.HomeListTest.deliver;
import static com.eldaren.email.ui.home.HomeListTest.message;
import static com.eldaren.email.ui.home.HomeListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.eldaren.himail.R;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.list2.MailboxListItem;
import com.icegreen.greenmail.util.GreenMail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The drawer lists the server's folders, an unsynced "Archive" too.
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
    public void serverArchiveFolderIsListed() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            mail.getManagers().getImapHostManager().createMailbox(mail.getUserManager().getUserByEmail(StartApp.USER), "Archive");
            StartApp app = new StartApp();
            app.start();
            app.play(SETUP + ";back");
            openDrawer(app);
            ListAdapter folders = ((ListView) app.top().findViewById(R.id.menu_list)).getAdapter();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < folders.getCount(); i++) {
                if (folders.getItem(i) instanceof MailboxListItem) {
                    names.add(((MailboxListItem) folders.getItem(i)).getMailbox().getName());
                }
            }
            assertTrue(names.toString(), names.contains("Archive"));
        } finally {
            mail.stop();
        }
    }
}
