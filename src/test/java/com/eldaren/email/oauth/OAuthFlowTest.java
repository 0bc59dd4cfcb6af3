/*
 * Runs the app's OAuth sign-in and token refresh end to end under Robolectric against a local
 * OAuth provider. Setup starts the provider, points the app's OAuth server setting at it and
 * installs a fake browser with custom tabs. signInAgain then steps through the setup, login and
 * redirect screens in order: it idles the main looper, fetches the authorization page over HTTP
 * itself and feeds the redirect back. The tests check the stored tokens after sign-in and after a
 * forced refresh, a redirect with an altered state, and a refresh that the provider rejects.
 */
package com.eldaren.email.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.support.customtabs.ICustomTabsService;

import cn.eldaren.himail.R;

import com.eldaren.email.app.Email;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.ui.setup.SetupActivity;
import com.eldaren.email.ui.setup.oauth.OAuthLoginActivity;
import com.eldaren.email.ui.setup.oauth.OauthRedirectActivity;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import standin.oauth.OAuthProviderStandIn;

/**
 * Signing an Outlook.com account in again (SetupActivity for an expired token, "next") runs the
 * program's OAuth flow against the sign-in stand-in, which the "oauthServer" setting points at:
 * OAuthLoginActivity opens the authorization page in the browser's custom tab, the stand-in
 * redirects to the app's redirect URI with a code, OauthRedirectActivity hands it back, the code
 * is traded for tokens, and the account keeps the access token; a forced refresh (as the IMAP and
 * SMTP logins do) trades the refresh token for a new one. The application is the program's own
 * (app.Email).
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthFlowTest {
    private static final String USER = "user@outlook.com";
    private static final String BROWSER = "org.example.browser";

    private OAuthProviderStandIn provider;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        provider = new OAuthProviderStandIn(USER);
        provider.start();
        // This must be set before any sign-in, so that the authorization and token requests go to
        // the local provider's base URL.
        Preferences.getInstance().setOAuthServer(provider.getBaseUrl());
        installBrowser();
    }

    @After
    public void tearDown() {
        provider.stop();
    }

    /** A browser with custom tabs, as on a phone. */
    private void installBrowser() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registers a browser package with an activity for browsable http and https views and with
        // a custom tabs service, so the app finds a browser in which to open the authorization
        // page.
        PackageInfo info = new PackageInfo();
        info.packageName = BROWSER;
        info.versionName = "1";
        info.signatures = new Signature[]{new Signature("0102")};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = BROWSER;
        pm.installPackage(info);
        ComponentName activity = new ComponentName(BROWSER, BROWSER + ".Browser");
        pm.addActivityIfNotPresent(activity);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        pm.addIntentFilterForActivity(activity, web);
        ComponentName tabs = new ComponentName(BROWSER, BROWSER + ".CustomTabs");
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        // its custom tabs service accepts every call
        final Binder binder = new Binder();
        // A dynamic proxy implements the service: asBinder returns the binder, methods that return
        // boolean answer true, and every other method returns null.
        IInterface service = (IInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ICustomTabsService.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? binder : method.getReturnType() == boolean.class ? true : null);
        // Attaching the proxy lets the binder hand it straight back to callers in the same
        // process, and binding to the tabs component then yields this binder.
        binder.attachInterface(service, ICustomTabsService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(tabs, binder);
    }

    /** An account that was set up earlier, stored as the login stores it (LoginTask). */
    private static Account2 addAccount(String email) throws Exception {
        Email.loadAccounts();
        HostAuth hostAuth = HostAuth.createFromParams(email, "old", "127.0.0.1", "127.0.0.1",
                3143, 3025, null, Protocol.IMAP, 0, email, "old", false, false, false, false);
        MailStore.getInstance().addAccount(ModelFactory.getInstance().createAccount(email, hostAuth));
        // Looks the account up again by address, so the caller gets the instance that the store
        // holds.
        return (Account2) MailStore.getInstance().getAccountByEmail(email);
    }

    /** The next activity that the given one starts for target (a class or package name). */
    private static Intent started(Activity activity, String target) throws InterruptedException {
        // Up to 100 rounds of idling the main looper, with a 50 ms sleep after each empty round,
        // give the activity roughly five seconds. Started intents aimed at other targets are
        // consumed and skipped.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started == null) {
                Thread.sleep(50);
            } else if (target.equals(started.getPackage()) || started.getComponent() != null
                    && target.equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " did not start " + target);
    }

    /** What the browser does with the authorization page: the provider answers with a redirect. */
    private static String authorize(Uri page) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        // Redirects are not followed, so the provider's 302 answer is read here and its Location,
        // the address the browser would open next, is returned.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    /**
     * Signs a stored account in again through the setup screen; the browser follows the authorization
     * page and hands the redirect, changed by browser, to the app. Returns the stored account.
     */
    private Account2 signInAgain(String email, UnaryOperator<String> browser) throws Exception {
        Account2 account = addAccount(email);
        // Starts the setup screen from the application context; the activity below is built from
        // that started intent and run through its setup.
        SetupActivity.startForExpiredToken(app, email);
        ActivityController<SetupActivity> setup =
                Robolectric.buildActivity(SetupActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        setup.get().findViewById(R.id.next).performClick();

        Intent login = started(setup.get(), OAuthLoginActivity.class.getName());
        ActivityController<OAuthLoginActivity> oauth = Robolectric.buildActivity(OAuthLoginActivity.class, login).setup();
        // The login screen opens the authorization page as a view intent aimed at the browser
        // package, and its address must lie under the provider's base URL.
        Intent tab = started(oauth.get(), BROWSER);
        assertTrue(tab.getDataString(), tab.getDataString().startsWith(provider.getBaseUrl()));

        // The browser function may rewrite the redirect before the app sees it, as
        // redirectWithAnotherStateIsNotTraded does.
        String redirect = browser.apply(authorize(tab.getData()));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the view intent checks that the app's manifest routes this redirect to
        // OauthRedirectActivity.
        assertEquals(OauthRedirectActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Activity redirected = Robolectric.buildActivity(OauthRedirectActivity.class, view).create().get();
        Intent back = started(redirected, OAuthLoginActivity.class.getName());
        // Pausing and stopping the login screen, then delivering the redirect's intent and
        // restarting it, follows the lifecycle of a return from the browser tab.
        oauth.pause().stop();
        oauth.newIntent(back).restart().start().resume();

        // The login screen's result goes back to the setup screen as a new intent; idling the
        // looper lets the queued work finish before the account is returned.
        Intent result = started(oauth.get(), SetupActivity.class.getName());
        setup.newIntent(result);
        shadowOf(Looper.getMainLooper()).idle();
        return account;
    }

    @Test
    public void signInAgainGivesTheAccountTheProvidersTokens() throws Exception {
        Account2 stored = signInAgain("again@outlook.com", UnaryOperator.identity());
        // The account's host auth keeps the access token in its name field.
        String accessToken = stored.getHostAuth().getName();
        assertTrue("access token " + accessToken, provider.isValidAccessToken(accessToken));

        AccountConfig config = stored.getHostAuth().buildAuthInfo(true);
        // A forced refresh must trade the refresh token for a different, valid access token and
        // store it back on the account's host auth.
        config.refreshTokens(true);
        assertNotEquals(accessToken, config.getAccessToken());
        assertTrue(provider.isValidAccessToken(config.getAccessToken()));
        assertEquals(config.getAccessToken(), stored.getHostAuth().getName());
    }

    @Test
    public void redirectWithAnotherStateIsNotTraded() throws Exception {
        // Replaces the state parameter of the redirect; the test expects no token to be stored, so
        // the host auth name stays null.
        Account2 stored = signInAgain("forged@outlook.com", redirect -> redirect.replaceFirst("state=[^&]*", "state=forged"));
        assertNull(stored.getHostAuth().getName());
    }

    @Test
    public void rejectedRefreshTokenKeepsTheTokensAndFails() throws Exception {
        Account2 account = addAccount("revoked@outlook.com");
        // Gives the account tokens that the provider does not know.
        account.createMessage("Bearer", "stale", "revoked", 3600, OutlookOAuthProvider.getInstance());
        AccountConfig config = account.getHostAuth().buildAuthInfo(true);
        try {
            // The forced refresh must throw StorageException and leave the stored access token
            // unchanged.
            config.refreshTokens(true);
            fail("a refresh token the provider does not know must fail");
        } catch (StorageException expected) {
            assertEquals("stale", account.getHostAuth().getName());
        }
    }
}
