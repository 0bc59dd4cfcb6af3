/*
 * Sets up an Exchange account by hand through the setup screens and taps the client certificate
 * selector. The activity is then fed the result the system chooser would return: RESULT_OK with
 * the alias "my-client-cert". After Done, the saved account's settings must carry that alias. The
 * GreenMail servers and the local Exchange server both run for the test and are stopped in
 * finally.
 */
package com.eldaren.email.eas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.eldaren.email.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.eas.EasServerStandIn;

/**
 * An Exchange account set up from the start with a client certificate picked in the system's
 * certificate chooser: the saved account keeps the chosen alias.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientCertificateFromStartTest {
    @Test
    public void aChosenClientCertificateIsKeptWithTheAccount() throws Exception {
        com.icegreen.greenmail.util.GreenMail mail = StartApp.servers();
        EasServerStandIn server = new EasServerStandIn(StartApp.USER, StartApp.PASSWORD);
        server.start();
        try {
            StartApp app = new StartApp();
            app.start();
            // These are the same steps as ExchangeAccount.setUp up to the port, but the
            // certificate selector is tapped in place of Done.
            app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                    + ";key:MENU;tap:Dialog positive label;tap:exchange;type:account_server=127.0.0.1;tap:show_advance"
                    + ";scroll:scroll_container;tap:account_ssl;type:account_port=" + server.getPort() + ";tap:client_certificate_selector");
            // the system's certificate chooser answers with the alias the user picked
            Intent request = new Intent("com.eldaren.emailcommon.REQUEST_CERT").setData(Uri.parse("eas://com.eldaren.emailcommon/certrequest"));
            // receiveResult looks up the activity's pending request by this intent, so its action
            // and data must equal the intent the selector started for a result.
            shadowOf(app.top()).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("CertificateRequestor.alias", "my-client-cert"));
            // Done starts the login and save, and the 5 s wait lets them finish before the account
            // is read.
            app.play("tap:actionbar_done;wait:5000");
            // ExchangeAccount.account() finds the account by StartApp.USER in MailStore.
            assertEquals("my-client-cert", ExchangeAccount.account().getSettingsInfo().getCertAlias());
        } finally {
            mail.stop();
            server.stop();
        }
    }
}
