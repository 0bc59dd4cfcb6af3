/*
 * Sends the restart action as a broadcast with a title extra and expects that title on screen,
 * showing the app's receiver handled it; no mail server is started, as no account is needed.
 */
package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Another app's restart broadcast (README "Start", broadcast step) reaches the app's receiver, which asks the user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RestartBroadcastFromStartTest {
    @Test
    public void restartBroadcastAsksTheUser() throws Exception {
        StartApp app = new StartApp();
        app.start();
        // The bar splits the action from the title extra, and the title is the text the assert
        // then looks for.
        app.play("broadcast:com.eldaren.email.third.RestartAppBroadcastReceiver.ACTION_RESTART_APP|title=Restart for the new keyboard");
        assertTrue("the receiver's question shows", app.shows("Restart for the new keyboard"));
    }
}
