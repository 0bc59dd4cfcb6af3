package com.eldaren.email.ui.setup.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.eldaren.email.StartApp;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.ui.home.HomeActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.cloud.CloudServiceStandIn;
import standin.oauth.OAuthProviderStandIn;

/**
 * A new Outlook.com account, played from the start as a user does (StartApp): the address alone
 * finds its servers through the cloud's auto-config, which makes it an OAuth sign-in, so the
 * sign-in screen opens the provider's page (the OAuth stand-in) in its web view; the page's
 * redirect back to the app is followed (the start command's signin step), the code is traded for
 * the stand-in's tokens, and with them the account lists its mail and sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OAuthSetupTest {
    private static final String USER = "user@outlook.com";

    private GreenMail mail;
    private CloudServiceStandIn cloud;
    private OAuthProviderStandIn oauth;

    @Before
    public void setUp() throws Exception {
        mail = StartApp.servers();
        cloud = StartApp.cloud();
        oauth = new OAuthProviderStandIn(USER);
        oauth.start();
        Preferences.getInstance().setOAuthServer(oauth.getBaseUrl());
        // the account's mail server, which takes the stand-in's access tokens, holds one message
        mail.setUser(USER, USER, StartApp.PASSWORD);
        StartApp.acceptTokens(mail, USER, oauth);
        GreenMailUtil.sendTextEmail(USER, "ann@example.test", "Hello Outlook", "First mail", mail.getSmtp().getServerSetup());
    }

    @After
    public void tearDown() {
        mail.stop();
        cloud.stop();
        oauth.stop();
    }

    @Test
    public void newOutlookAccountSignsInOnTheProvidersPageListsAndSendsMail() throws Exception {
        StartApp app = new StartApp();
        app.start();
        app.play("type:account_email=" + USER + ";tap:next;wait:3000");
        assertEquals(OAuthLoginActivity.class, app.top().getClass());
        WebView page = webView(app.top().getWindow().getDecorView());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(oauth.getBaseUrl()));
        // the provider's page redirects back; the code is traded for the stand-in's tokens, with
        // which the app logs in to IMAP and SMTP (XOAUTH2)
        app.play("signin;wait:8000");
        assertEquals(HomeActivity.class, app.top().getClass());
        assertTrue(app.shows("Hello Outlook"));
        app.play("tap:OK;tap:Compose;wait:2000;type:msg_to=bob@example.test,;type:msg_subject=Via OAuth;type:msg_body_text=Sent;menu:menu_send;wait:5000");
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals("Via OAuth", received[received.length - 1].getSubject());
        assertEquals(USER, received[received.length - 1].getFrom()[0].toString());
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
