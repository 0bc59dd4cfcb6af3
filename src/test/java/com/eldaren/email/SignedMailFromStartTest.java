package com.eldaren.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.eldaren.himail.R;
import com.eldaren.email.ui.setting.smime.SmimeIdentityTest;
import com.icegreen.greenmail.util.GreenMail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A signed message that arrives in the inbox shows its signature state in the reader
 * (MessageSignatureView): a message signed with the user's identity verifies, and the same message
 * changed on the way shows an invalid signature; one encrypted to another certificate shows the
 * encryption view (install a certificate) in place of its body.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = StartApp.KeyChainShadow.class)
public class SignedMailFromStartTest {
    @Test
    public void signedMessageVerifiesAndAChangedOneShowsInvalid() throws Exception {
        StartApp.KeyChainShadow.install(SmimeIdentityTest.identity(StartApp.USER).getPath(), "secret");
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";key:MENU;tap:" + app.top().getString(R.string.setting_actionbar_title)
                    + ";tap:Example;tap:smime_action_item;wait:1000;tap:install_identity;wait:2000;tap:me;wait:1000");
            // job 49, the identity's details: the bar's two actions stand apart, the start date above the end date
            android.view.View top = app.top().getWindow().getDecorView();
            android.widget.TextView action = top.findViewById(R.id.actionbar_action_text), cancel = top.findViewById(R.id.actionbar_cancel);
            int[] a = new int[2], c = new int[2], start = new int[2], end = new int[2];
            action.getLocationOnScreen(a);
            cancel.getLocationOnScreen(c);
            float gap = c[0] + cancel.getTotalPaddingLeft() + cancel.getLayout().getLineLeft(0)
                    - (a[0] + action.getTotalPaddingLeft() + action.getLayout().getLineRight(0));
            assertTrue(action.getText() + " | " + cancel.getText() + ": " + gap, gap >= 8 * top.getResources().getDisplayMetrics().density);
            top.findViewById(R.id.certificate_date_start).getLocationOnScreen(start);
            top.findViewById(R.id.certificate_date_end).getLocationOnScreen(end);
            assertTrue(start[1] < end[1]);
            app.play("back;wait:1000;tap:sign_switch;tap:Dialog positive label;back;back;back");
            app.play("tap:OK;tap:Compose;wait:2000;type:msg_to=" + StartApp.USER + ",;type:msg_subject=Signed hello;type:msg_body_text=Signed words;tap:Send;wait:5000");
            assertEquals(1, mail.getReceivedMessages().length);

            // the same message with one bit of its signed body changed, under another subject
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            mail.getReceivedMessages()[0].writeTo(raw);
            String[] message = raw.toString("ISO-8859-1").split("\r\n\r\n", 2);
            byte[] signed = Base64.getMimeDecoder().decode(message[1]);
            int at = new String(signed, StandardCharsets.ISO_8859_1).indexOf("base64\r\n\r\n") + 10;   // the signed body's first letter
            assertTrue(at > 10);
            signed[at] ^= 1;
            String changed = message[0].replace("Subject: Signed hello", "Subject: Changed on the way") + "\r\n\r\n" + Base64.getMimeEncoder().encodeToString(signed);
            mail.getUserManager().getUser(StartApp.USER).deliver(new jakarta.mail.internet.MimeMessage(mail.getImap().createSession(),
                    new ByteArrayInputStream(changed.getBytes(StandardCharsets.ISO_8859_1))));

            // the conversation holds the received message and the sent copy (in the provider's Sent): the
            // received one shows collapsed under its placeholder snippet, and a tap opens it
            app.play("pull;wait:5000;tap:Signed hello;wait:3000;tap:" + app.top().getString(R.string.mainlist_encrypt_message) + ";wait:3000");
            assertTrue(app.shows("Signed words"));
            assertTrue(app.shows(app.top().getString(R.string.message_signature_valid_not_installed)));
            app.play("back;tap:Changed on the way;wait:3000");
            assertTrue(app.shows(app.top().getString(R.string.message_signature_invalid)));

            // encrypted, as openssl smime -encrypt does, to another certificate than the installed one
            java.security.KeyStore other = java.security.KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = new java.io.FileInputStream(SmimeIdentityTest.identity("other@example.test"))) {
                other.load(in, "secret".toCharArray());
            }
            org.bouncycastle.cms.CMSEnvelopedDataGenerator envelope = new org.bouncycastle.cms.CMSEnvelopedDataGenerator();
            envelope.addRecipientInfoGenerator(new org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator(
                    (java.security.cert.X509Certificate) other.getCertificate("me")));
            byte[] enveloped = envelope.generate(new org.bouncycastle.cms.CMSProcessableByteArray("Content-Type: text/plain\r\n\r\nNot for me".getBytes(StandardCharsets.US_ASCII)),
                    new org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder(org.bouncycastle.cms.CMSAlgorithm.AES256_CBC).build()).getEncoded();
            String encrypted = "From: friend@example.test\r\nTo: " + StartApp.USER + "\r\nSubject: Not for you\r\nMIME-Version: 1.0\r\n"
                    + "Content-Disposition: attachment; filename=\"smime.p7m\"\r\nContent-Type: application/x-pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\"\r\n"
                    + "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(enveloped) + "\r\n";
            mail.getUserManager().getUser(StartApp.USER).deliver(new jakarta.mail.internet.MimeMessage(mail.getImap().createSession(),
                    new ByteArrayInputStream(encrypted.getBytes(StandardCharsets.US_ASCII))));
            app.play("back;pull;wait:5000;tap:Not for you;wait:3000");   // the installed identity can't open it
            assertTrue(app.shows("Message encryption install certificate"));
        } finally {
            mail.stop();
        }
    }
}
