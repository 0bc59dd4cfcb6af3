package com.eldaren.email;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;
import cn.eldaren.himail.R;
import com.eldaren.email.ui.home.HomeActivity;
import com.eldaren.email.ui.setup.SetupActivity;
import com.icegreen.greenmail.util.GreenMail;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A server with a self-signed certificate met in the account setup from the README start (GreenMail
 * over TLS). The account set up stays in the app's singletons, so the test has its class's JVM alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelfSignedServerFromStartTest {
    /**
     * Manual IMAP setup over TLS against GreenMail's self-signed certificate: the details show its
     * subject and issuer; denied, the setup stays on the form; trusted, it goes on to the inbox.
     */
    @Test
    public void selfSignedServerIsDeniedThenTrusted() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                    + ";key:MENU;tap:Dialog positive label;tap:imap;type:account_server=127.0.0.1;scroll:scroll_container;type:account_port=3993"
                    + ";type:account_server_smtp=127.0.0.1;type:account_port_smtp=3465;tap:actionbar_done;wait:3000"
                    + ";tap:" + app.top().getString(R.string.cert_trust_decision_show_details));
            View top = app.top().getWindow().getDecorView();
            TextView subject = top.findViewById(R.id.cert_subject_dn).findViewById(R.id.cert_dn_organization);
            TextView issuer = top.findViewById(R.id.cert_issuer_dn).findViewById(R.id.cert_dn_common_name);
            assertEquals("Icegreen Technologies", subject.getText().toString());
            assertEquals("GreenMail selfsigned Test Certificate", issuer.getText().toString());

            // the bar's labels take the tap
            app.play("tap:" + app.top().getString(R.string.cert_trust_decision_deny));
            assertEquals(SetupActivity.class, app.top().getClass());
            app.play("tap:actionbar_done;wait:3000;tap:" + app.top().getString(R.string.cert_trust_decision_show_details)
                    + ";tap:" + app.top().getString(R.string.cert_trust_decision_accept) + ";wait:3000");
            assertEquals(HomeActivity.class, app.top().getClass());
        } finally {
            mail.stop();
        }
    }
}
