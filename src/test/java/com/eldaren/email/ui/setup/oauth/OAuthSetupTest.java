package com.eldaren.email.ui.setup.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.eldaren.email.StartApp;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.ui.setup.SetupActivity;
import com.icegreen.greenmail.util.GreenMail;

import java.net.HttpURLConnection;
import java.net.URL;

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
 * redirect back to the app is played here, as the web view would follow it, and the code is
 * traded for the stand-in's tokens.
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
    }

    @After
    public void tearDown() {
        mail.stop();
        cloud.stop();
        oauth.stop();
    }

    @Test
    public void newOutlookAccountSignsInOnTheProvidersPage() throws Exception {
        StartApp app = new StartApp();
        app.start();
        app.play("type:account_email=" + USER + ";tap:next;wait:3000");
        assertEquals(OAuthLoginActivity.class, app.top().getClass());
        WebView page = webView(app.top().getWindow().getDecorView());
        String authorize = shadowOf(page).getLastLoadedUrl();
        assertTrue(authorize, authorize.startsWith(oauth.getBaseUrl()));
        HttpURLConnection connection = (HttpURLConnection) new URL(authorize).openConnection();
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        assertTrue(authorize + " -> " + redirect, shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        app.play("wait:3000");
        // the code was traded for the stand-in's tokens, which go back to the running setup
        // screen (onNewIntent) and into the settings it validates
        assertEquals(SetupActivity.class, app.top().getClass());
        assertEquals(USER, field(SetupActivity.class, "email", app.top()));
        Object settings = field(SetupActivity.class, "config", app.top());
        assertTrue(oauth.isValidAccessToken((String) field(com.eldaren.email.account.AccountSettingsBuilder.class, "address", settings)));
    }

    private static Object field(Class<?> type, String name, Object owner) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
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
