package com.eldaren.email.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.eldaren.email.policy.AccountSecurityActivity;
import com.eldaren.email.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.eas.EasServerStandIn;

/**
 * A server that demands a device password (job 12): every command is refused (HTTP 449) until the
 * device has provisioned; the setup provisions through ProvisionEnforcer, whose checker
 * (policy.SecurityPolicy) finds the device short of the policy, asks the user to accept the
 * server's remote administration and opens AccountSecurityActivity; once the device admin is on
 * and a screen lock set, the account is provisioned again and its inbox syncs.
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

            app.play("tap:Dialog positive label;wait:3000");
            assertEquals("the device doesn't meet the policy yet", AccountSecurityActivity.class, app.top().getClass());

            // the system screens it opens: the device admin, then a screen lock of the policy's length
            app.play("admin;screenlock:2580;wait:5000");
            assertEquals(HomeActivity.class, app.top().getClass());
            assertTrue("the inbox syncs with the acknowledged policy key", app.shows("Policy applies"));
        } finally {
            server.stop();
        }
    }
}
