package com.eldaren.email.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.eas.EasServerStandIn;

/**
 * A server that demands a policy (job 12 as far as the program's checker allows): every command
 * is refused (HTTP 449) until the device has provisioned; the setup provisions through
 * ProvisionEnforcer (policy, acknowledgement), asks the user to accept the server's remote
 * administration, and the account goes on with the acknowledged policy key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProvisionTest {
    @Test
    public void setupProvisionsThenTheAccountGoesOn() throws Exception {
        EasServerStandIn server = new EasServerStandIn(StartApp.USER, StartApp.PASSWORD);
        server.start();
        try {
            server.requireDevicePassword();
            server.deliver("friend@example.test", StartApp.USER, "Policy applies", "Mail behind the policy");
            StartApp app = new StartApp();
            app.start();
            ExchangeAccount.setUp(app, server, StartApp.PASSWORD);
            assertTrue("the remote administration is asked for",
                    app.shows("Account setup security required title"));

            app.play("tap:Dialog positive label;wait:5000");
            assertEquals(HomeActivity.class, app.top().getClass());
            assertTrue("the inbox syncs with the acknowledged policy key", app.shows("Policy applies"));
        } finally {
            server.stop();
        }
    }
}
