/*
 * Installs an S/MIME identity into the shadowed KeyChain, creates an account through the login
 * screen, turns encryption on in SMIMEActivity, then sends twice from the composer. Sending to the
 * account's own address yields one received message whose content type is pkcs7-mime, no leftover
 * plain-text copies in the cache, and a reader that shows the body decrypted. Sending to an
 * address with no certificate stops at the contact security prompt, so GreenMail's count stays at
 * one.
 */
package com.eldaren.email.ui.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.eldaren.email.model.Account2;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.ui.setting.smime.SMIMEActivity;
import com.eldaren.email.ui.setting.smime.SmimeIdentityTest;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 41: with encryption on in the account's S/MIME settings, a new message takes it: sending
 * to a recipient without a certificate is held back with the contact security prompt, and a
 * message to oneself (the own certificate) reaches GreenMail encrypted and reads decrypted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = StartApp.KeyChainShadow.class)
public class ComposeSmimeTest {
    @Test
    public void encryptionIsRefusedWithoutCertificateAndSentToSelf() throws Exception {
        // The identity has to be in the KeyChain shadow before the install_identity click below
        // reads it.
        StartApp.KeyChainShadow.install(SmimeIdentityTest.identity(StartApp.USER).getPath(), "secret");
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            // The server fields point at loopback with ports that have to match the servers
            // StartApp.servers started, or the login cannot connect.
            app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                    + ";key:MENU;tap:Dialog positive label;tap:imap;type:account_server=127.0.0.1;scroll:scroll_container;tap:account_security_type;type:account_port=3143"
                    + ";tap:account_security_type_smtp;type:account_server_smtp=127.0.0.1;type:account_port_smtp=3025"
                    + ";tap:actionbar_done;wait:3000");
            // Takes the account the login just created as the store's default account.
            Account2 account = (Account2) MailStore.getInstance().getDefaultAccount();
            SMIMEActivity settings = Robolectric.buildActivity(SMIMEActivity.class,
                    SMIMEActivity.createIntent(RuntimeEnvironment.getApplication(), account.getId2())).setup().get();
            settings.findViewById(cn.eldaren.himail.R.id.install_identity).performClick();
            app.play("wait:2000");
            settings.findViewById(cn.eldaren.himail.R.id.encryption_switch).performClick();   // asks for the certificate
            app.play("idle");
            // Confirms every certificate chooser that is open; if none is showing, nothing is
            // clicked and the encryption check below fails.
            for (android.support.v4.app.Fragment chooser : settings.getSupportFragmentManager().getFragments()) {
                if (chooser instanceof com.eldaren.email.ui.setting.smime.CertificateChooserDialog) {
                    ((com.eldaren.email.ui.setting.smime.CertificateChooserDialog) chooser).getDialog()
                            .findViewById(cn.eldaren.himail.R.id.positiveButton).performClick();   // the own one, preselected
                }
            }
            app.play("idle");
            assertTrue(account.isEncryptionEnabled());

            // Send is followed by a tap on Send anyway, confirming a prompt shown for this message
            // before it goes out.
            app.play("tap:OK;tap:Compose;wait:2000;type:msg_to=" + StartApp.USER + ",;type:msg_subject=Secret;type:msg_body_text=Hidden words;tap:Send;wait:1000;tap:Send anyway;wait:5000");
            assertEquals(1, mail.getReceivedMessages().length);
            // startsWith because the content type carries parameters after the media type.
            assertTrue(mail.getReceivedMessages()[0].getContentType(), mail.getReceivedMessages()[0].getContentType().startsWith("application/pkcs7-mime"));
            String[] plainCopies = RuntimeEnvironment.getApplication().getCacheDir()
                    .list((dir, name) -> name.startsWith("originalplain"));   // the spooled plain text is gone
            // File.list returns null when the directory cannot be read, which counts here as no
            // copies.
            assertEquals(0, plainCopies == null ? 0 : plainCopies.length);
            app.play("pull;wait:5000;tap:Secret;wait:3000");   // decrypted with the own identity in the reader
            assertTrue(app.shows("Hidden words"));
            app.play("back");

            // Unlike the first send there is no Send anyway tap, so the message stays at the
            // prompt and nothing more reaches the server.
            app.play("tap:Compose;wait:2000;type:msg_to=friend@example.test,;type:msg_subject=Secret;type:msg_body_text=Hidden words;tap:Send;wait:2000");
            assertTrue(app.shows(app.top().getString(cn.eldaren.himail.R.string.smime_confirm_contact_security)));
            assertEquals(1, mail.getReceivedMessages().length);
        } finally {
            mail.stop();
        }
    }
}
