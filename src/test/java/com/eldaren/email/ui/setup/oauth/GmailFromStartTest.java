package com.eldaren.email.ui.setup.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import cn.eldaren.himail.R;

import com.eldaren.email.StartApp;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.platform.MemoryProvider;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.cloud.CloudServiceStandIn;
import standin.gmail.GmailApiStandIn;
import standin.google.GoogleContactsStandIn;
import standin.oauth.OAuthProviderStandIn;

/**
 * A new Gmail account from the start, as a user sets it up: the address opens Google's sign-in
 * (the OAuth stand-in); the account then reads its mail from the server that the gmailImapServer
 * setting names in place of imap.gmail.com (GreenMail). Switching on contact sync asks for the
 * contacts scope (a second sign-in); the system's contact sync then brings the address book of
 * the Google contacts stand-in into the phone's contacts provider. A mail written then is sent
 * through Gmail's web API (the stand-in that the gmailApiServer setting names, which hands it to
 * GreenMail's SMTP), not through SMTP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GmailFromStartTest {
    private static final String USER = "user@gmail.com";

    @Test
    public void gmailListsItsMailAndItsContactsReachThePhoneAndItSendsThroughTheGmailApi() throws Exception {
        GreenMail mail = StartApp.servers();
        CloudServiceStandIn cloud = StartApp.cloud();
        OAuthProviderStandIn oauth = new OAuthProviderStandIn(USER);
        oauth.start();
        GoogleContactsStandIn google = new GoogleContactsStandIn(USER, oauth::isValidAccessToken);
        google.start();
        GmailApiStandIn gmailApi = new GmailApiStandIn(USER, oauth::isValidAccessToken, "127.0.0.1", 3025);
        gmailApi.start();
        try {
            Preferences settings = Preferences.getInstance();
            settings.setOAuthServer(oauth.getBaseUrl());
            settings.setGoogleContactsServer(google.getBaseUrl());
            settings.setGmailApiServer(gmailApi.getBaseUrl());
            settings.setGmailImapServer("127.0.0.1:3143");
            settings.setGmailSmtpServer("127.0.0.1:3025");
            mail.setUser(USER, USER, StartApp.PASSWORD);
            StartApp.acceptTokens(mail, USER, oauth);
            GreenMailUtil.sendTextEmail(USER, "ann@example.test", "Hello Gmail", "First mail", mail.getSmtp().getServerSetup());
            google.addContact("Ada", "Lovelace", "ada@example.test", "+1 555 0100");

            StartApp app = new StartApp();
            MemoryProvider contacts = app.phoneContacts();
            app.start();
            app.play("type:account_email=" + USER + ";tap:next;wait:3000;signin;wait:8000");
            assertTrue(app.shows("Hello Gmail"));
            app.play("tap:OK;menu:home_more;tap:" + app.top().getString(R.string.setting_actionbar_title) + ";tap:Gmail;tap:enable_contact_sync;wait:2000;tap:"
                    + app.top().getString(R.string.dialog_positive_label) + ";wait:2000;tap:next;wait:3000;signin;wait:5000;tap:enable_contact_sync;wait:2000;sync;wait:10000");
            try (Cursor contact = contacts.rows("data", new String[]{"data1"}, "data1=?", new String[]{"ada@example.test"})) {
                assertTrue("the Google contact is not on the phone", contact.moveToFirst());
            }
            app.play("back;back;tap:Compose;wait:2000;type:msg_to=bob@example.test,;type:msg_subject=Via the API;type:msg_body_text=Sent by Gmail;menu:menu_send;wait:6000");
            MimeMessage sent = mail.getReceivedMessagesForDomain("bob@example.test")[0];
            assertEquals("Via the API", sent.getSubject());
            // GreenMail names the SMTP client's greeting: the Gmail API's relay, not the app's SMTP
            assertTrue(sent.getHeader("Received")[0], sent.getHeader("Received")[0].contains("gmail.standin"));
        } finally {
            gmailApi.stop();
            google.stop();
            oauth.stop();
            cloud.stop();
            mail.stop();
        }
    }
}
