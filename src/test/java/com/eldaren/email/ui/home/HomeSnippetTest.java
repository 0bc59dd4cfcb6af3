/*
 * Checks that a message row in the home list gets its body snippet once the reader has opened the
 * message. The test delivers one message, opens it from the list, comes back, and reads the
 * snippet view of the list screen.
 */
package com.eldaren.email.ui.home;

import static com.eldaren.email.ui.home.HomeListTest.SETUP;
import static com.eldaren.email.ui.home.HomeListTest.deliver;
import static com.eldaren.email.ui.home.HomeListTest.message;
import static com.eldaren.email.ui.home.HomeListTest.rows;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.StartApp;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The list row shows the snippet of a body the reader has downloaded. Its own class: the app's accounts stay for the tests of one class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeSnippetTest {
    @Test
    public void bodyReadInTheReaderGivesTheRowItsSnippet() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            deliver(mail, "bob@example.test", "Notes", 2);
            StartApp app = new StartApp();
            app.start();
            // The 3000 ms wait gives the reader time to fetch the body, and the closing back and
            // 1000 ms wait return to the list so that the row can redraw.
            app.play(SETUP + ";back;tap:item_message;wait:3000;back;wait:1000");
            // After the back, top() is the home screen again, so this finds the row's snippet
            // view.
            TextView snippet = (TextView) app.top().findViewById(R.id.message_snippet);
            // trim drops any leading or trailing whitespace, so only the visible text is compared.
            assertEquals("Text of Notes", snippet.getText().toString().trim());
        } finally {
            mail.stop();
        }
    }
}
