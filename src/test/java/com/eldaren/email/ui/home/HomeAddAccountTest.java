package com.eldaren.email.ui.home;

import static com.eldaren.email.ui.home.HomeListTest.SETUP;
import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A second account from the drawer's add-account row: home opens anew (CLEAR_TOP) for it, with
 * Compose in its toolbar, and the home from before, whose toolbar was empty, is gone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeAddAccountTest {
    @Test
    public void secondAccountOpensOneHomeWithItsToolbar() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            mail.setUser("kim@example.test", "kim@example.test", StartApp.PASSWORD);
            StartApp app = new StartApp();
            app.start();
            app.play(SETUP + ";back;drawer;tap:add_account_view;wait:1000;" + SETUP.replace(StartApp.USER, "kim@example.test"));
            assertTrue(app.top() instanceof HomeActivity && app.shows("Compose") && app.shows("kim@example"));
            app.play("back");
            assertTrue("back leaves the app: no older home is left under the new one", app.top().isFinishing());
        } finally {
            mail.stop();
        }
    }
}
