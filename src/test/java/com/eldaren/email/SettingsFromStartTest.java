package com.eldaren.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import cn.eldaren.himail.R;
import com.eldaren.email.model.Account2;
import com.eldaren.email.platform.database.DatabaseManager;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.service.EldarenService;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.SyncConfig;
import com.eldaren.email.ui.home.HomeActivity;
import com.eldaren.email.ui.setting.SettingsActivity;
import com.eldaren.email.ui.setup.qq.QQSetupActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.ui.setup.TrustCertificateActivity;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Settings and setup jobs from the README start: the home toolbar's overflow (the "More" entry
 * and the menu key) opens the popup whose rows lead to the settings, an account's check
 * frequency applies and is kept, a qq.com address takes the QQ login, the reader shares a message
 * with another app, and an unknown server certificate's details show its subject and issuer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsFromStartTest {
    static final String MANUAL_SETUP = "type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
            + ";key:MENU;tap:Dialog positive label;tap:imap;tap:account_security_type;tap:account_security_type_smtp"
            + ";type:account_server=127.0.0.1;type:account_port=3143;type:account_server_smtp=127.0.0.1;type:account_port_smtp=3025"
            + ";tap:actionbar_done;wait:3000";

    /** The popup showing over the app, or null. */
    private static PopupWindow popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    private static View row(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = row(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row of a list showing the text, as a finger on a list row does. */
    private static void listRow(View root, String text) {
        View row = row(root, text);
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        AbsListView list = (AbsListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /** Starts the app as StartApp does, and runs the service that its start asks for, as Android does. */
    private static StartApp start() throws Exception {
        StartApp app = new StartApp();
        app.start();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(EldarenService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(EldarenService.class, service).create().startCommand(0, 1);
        return app;
    }

    @Test
    public void homeOverflowOpensSettings() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            app.play(MANUAL_SETUP);
            assertEquals(HomeActivity.class, app.top().getClass());

            app.play("key:MENU");
            assertNotNull("the menu key shows the popup", popup());
            popup().dismiss();

            app.play("menu:home_more");
            View settings = row(popup().getContentView(), app.top().getString(R.string.setting_actionbar_title));
            assertNotNull("the popup offers the settings", settings);
            settings.performClick();
            app.play("idle");
            assertEquals(SettingsActivity.class, app.top().getClass());
        } finally {
            mail.stop();
        }
    }

    @Test
    public void qqAddressTakesTheQqLogin() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            // the switch between auth code and password, tapped twice, comes back to the code
            app.play("type:account_email=someone@qq.com;tap:qq_switch_mode;tap:qq_switch_mode;tap:next");
            assertEquals(QQSetupActivity.class, app.top().getClass());
        } finally {
            mail.stop();
        }
    }

    @Test
    public void syncIntervalIsAppliedAndKeptForTheNextStart() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = start();
            app.play(MANUAL_SETUP + ";menu:home_more");
            row(popup().getContentView(), app.top().getString(R.string.setting_actionbar_title)).performClick();
            // the account row, then its check frequency: push, changed to every 15 minutes
            app.play("idle;tap:Example;tap:account_sync_interval");
            listRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    app.top().getString(R.string.account_setup_options_mail_check_frequency_15min));
            app.play("idle");
            Account2 account = (Account2) MailStore.getInstance().getAccounts().iterator().next();
            assertEquals("the worker polls every 15 minutes", 15, account.getWorker().getSyncFrequency());
            // the database holds it for the next start (read past the session's cache of the row)
            DatabaseManager.getDefaultSession().getAccountMetaDao().detachAll();
            String saved = MetaManager.getProvider().getAccountRepository().findById(account.getId()).getAutoSyncFrequencyConfig();
            assertEquals(15, SyncConfig.fromJson(saved).getGeneralSyncInterval());
        } finally {
            mail.stop();
        }
    }

    @Test
    public void readerSharesTheMessageWithAnotherApp() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            GreenMailUtil.sendTextEmail(StartApp.USER, "friend@example.test", "Notes for later", "Worth keeping", mail.getSmtp().getServerSetup());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            StartApp app = start();
            // the message's options in the reader's header, then share, then another app
            app.play(MANUAL_SETUP + ";tap:item_message;wait:2000;tap:message_ops");
            listRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.top().getString(R.string.share_action));
            app.play("idle");
            listRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.top().getString(R.string.share_by_other_app));
            Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            try (InputStream eml = app.top().getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
                assertTrue(new String(eml.readAllBytes()).contains("Subject: Notes for later"));
            }
        } finally {
            mail.stop();
        }
    }

    /** The certificate of a server whose issuer the phone doesn't know, as the login's TLS check meets it. */
    @Test
    public void certificateDetailsShowSubjectAndIssuer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Example CA,O=Example"), BigInteger.ONE, new Date(now - 86400000L), new Date(now + 86400000L),
                new X500Name("CN=127.0.0.1,O=Mail host"), keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        StartApp app = new StartApp();
        app.start();
        app.top().startActivity(TrustCertificateActivity.createTrustIntent(app.top(),
                new CertificateVerifyException("127.0.0.1", new X509Certificate[]{certificate}, null)));
        app.play("idle;tap:" + app.top().getString(R.string.cert_trust_decision_show_details));
        View top = app.top().getWindow().getDecorView();
        TextView subject = top.findViewById(R.id.cert_subject_dn).findViewById(R.id.cert_dn_common_name);
        TextView issuer = top.findViewById(R.id.cert_issuer_dn).findViewById(R.id.cert_dn_common_name);
        assertEquals("127.0.0.1", subject.getText().toString());
        assertEquals("Example CA", issuer.getText().toString());
    }
}
