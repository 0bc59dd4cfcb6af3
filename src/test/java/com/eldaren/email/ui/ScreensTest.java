/*
 * Runs one test per row of screens(). Each row names the activity expected in front, the view id
 * to look up (or DIALOG), and a Launch that either returns the caller's intent or starts the
 * activity from the host itself. showsItsFirstScreen grants permissions, builds the host, runs the
 * Launch and follows up to three hops past activities that finish at once. account() and message()
 * create the account and its one message lazily, the first time a row asks for them. tearDown
 * deletes accounts and stops GreenMail, so the singleton store and connection pool carry nothing
 * into the next row.
 */
package com.eldaren.email.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import cn.eldaren.himail.R;

import com.eldaren.email.app.Email;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.imap.ImapConnectionPool;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.SecurityPolicy;
import com.eldaren.email.model.meta.IMailboxMeta;
import com.eldaren.email.oauth.GoogleAuthenticator;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.policy.AccountSecurityActivity;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.contact.ContactHistoryActivity;
import com.eldaren.email.ui.gallery.ImageGalleryActivity;
import com.eldaren.email.ui.help.UserHelpActivity;
import com.eldaren.email.ui.home.HomeActivity;
import com.eldaren.email.ui.home.HomeIntents;
import com.eldaren.email.ui.home.viewcustom.HomeCustomizeActivity;
import com.eldaren.email.ui.new_reader.ReaderActivity;
import com.eldaren.email.ui.preview.FilePreviewActivity;
import com.eldaren.email.ui.search.SearchActivity;
import com.eldaren.email.ui.select.ContactActivity;
import com.eldaren.email.ui.setting.AboutActivity;
import com.eldaren.email.ui.setting.SettingsActivity;
import com.eldaren.email.ui.setting.smime.CertificateActivity;
import com.eldaren.email.ui.setting.smime.CertificateInfo;
import com.eldaren.email.ui.setting.smime.SMIMEActivity;
import com.eldaren.email.ui.setup.SetupActivity;
import com.eldaren.email.ui.setup.TrustCertificateActivity;
import com.eldaren.email.ui.setup.oauth.OAuthLoginActivity;
import com.eldaren.email.ui.setup.oauth.OauthRedirectActivity;
import com.eldaren.email.ui.setup.qq.QQSetupActivity;
import com.eldaren.email.ui.share.ShareEvernoteActivity;
import com.eldaren.email.ui.signature.SelectSignatureActivity;
import com.eldaren.email.ui.subscribe.SubscribeActivity;
import com.eldaren.email.ui.task.editor.TaskEditorActivity;
import com.eldaren.email.ui.timer.TimerActivity;
import com.eldaren.email.ui.widget.SelectAccountActivity;
import com.eldaren.email.ui.widget.SelectMailboxActivity;
import com.eldaren.email.ui.writer.ComposeLauncher;
import com.eldaren.email.ui.writer.MessageCompose;
import com.eldaren.email.upgrade.UpgradeDialogActivity;
import com.eldaren.email.upgrade.check.UpdateInfo;
import com.eldaren.email.widget.filechooser.FileChooserActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Each activity of the manifest, started with the intent its caller builds, inflates its layout
 * and shows its first screen: it is not finishing, and a view its code looks up is there (or, for
 * a screen that opens as a dialog, the dialog shows). An activity that by its own logic routes
 * elsewhere at once is judged by the activity it starts. Callers start from an activity of the
 * app (AboutActivity); the account, where one is needed, is an IMAP account made as the login
 * makes it, against GreenMail on loopback, with one message in its inbox.
 * (ui.new_reader.conversation.MessageFileActivity and ui.share.ShareToContactActivity are not in
 * the build yet.)
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Serves as the GreenMail login, the account's address and part of the test certificate's
     * name.
     */
    private static final String USER = "user@localhost";
    /**
     * Marks "check for a shown dialog" in a row's view id; Android never generates resource id 0,
     * so it cannot clash with a real view.
     */
    private static final int DIALOG = 0;

    /** Builds the caller's intent, or starts it from the host activity and returns null. */
    interface Launch {
        /**
         * host is the resumed AboutActivity; test gives access to the lazily built account and
         * message.
         */
        Intent launch(BaseActivity host, ScreensTest test) throws Exception;
    }

    /**
     * "{0}" labels each run with its row's first field, the screen name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(
                row("Welcome", Welcome.class, R.id.welcome_fragment_container, (h, t) -> new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(h, Welcome.class)),
                row("SetupActivity", SetupActivity.class, R.id.account_email, (h, t) -> { SetupActivity.startSetup(h); return null; }),
                row("QQSetupActivity", QQSetupActivity.class, R.id.webView, (h, t) -> QQSetupActivity.createAuthCodeIntent(h, "user@qq.com")),
                row("OAuthLoginActivity", OAuthLoginActivity.class, R.id.webView, (h, t) -> OAuthLoginActivity.createLoginIntent(h, "user@gmail.com", GoogleAuthenticator.class, 0, null)),
                // the browser's redirect goes through OAuthLoginActivity back to the setup screen
                row("OauthRedirectActivity", SetupActivity.class, R.id.account_email, (h, t) -> new Intent(Intent.ACTION_VIEW,
                        Uri.parse("com.googleusercontent.apps.YOUR_GOOGLE_CLIENT_ID:/oauth2redirect?code=c&state=s")).setClass(h, OauthRedirectActivity.class)),
                row("TrustCertificateActivity", TrustCertificateActivity.class, DIALOG, (h, t) -> TrustCertificateActivity.createTrustIntent(h,
                        new CertificateVerifyException("127.0.0.1", new X509Certificate[]{certificate()}, null))),
                row("AccountSecurityActivity", AccountSecurityActivity.class, R.id.progress, (h, t) -> {
                    SecurityPolicy policy = new SecurityPolicy();   // the policy an Exchange server's provisioning sets
                    policy.save();
                    // The saved policy is set on the account and the account is saved again, so
                    // the activity finds that policy when it loads the account by id.
                    t.account().setConfig(policy);
                    t.account().save();
                    return AccountSecurityActivity.createIntent(h, t.account().getId(), null, true, false);
                }),
                row("HomeActivity", HomeActivity.class, R.id.listView, (h, t) -> HomeIntents.accountIntent(h, t.account().getId())),
                // with no account (e.g. a notification of a removed one), home hands over to the first account's setup
                row("HomeActivity without account", SetupActivity.class, R.id.account_email, (h, t) -> {
                    deleteAccounts();
                    // After the delete no account exists, so id 7 cannot match one.
                    return HomeIntents.accountIntent(h, 7L);
                }),
                row("HomeCustomizeActivity", HomeCustomizeActivity.class, R.id.list_customize_sorting, (h, t) -> {
                    HomeCustomizeActivity.start(h, t.account().getId(), t.account().findInbox().getId2());
                    return null;
                }),
                row("SearchActivity", SearchActivity.class, R.id.search_view, (h, t) -> { SearchActivity.start(h, t.account().getId()); return null; }),
                row("ReaderActivity", ReaderActivity.class, R.id.reader_view_pager, (h, t) -> {
                    // Home is built with the account's intent, and idle() gives its message list
                    // time to load before row 0 is read.
                    HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeIntents.accountIntent(h, t.account().getId())).setup().get();
                    idle();
                    home.openMessageById(home.getMessageListAdapter().getEntityAt(0).getId2());   // a tap on the first row
                    // The reader intent that Home started is returned, so the test starts it
                    // rather than reading it from the host.
                    return shadowOf(home).getNextStartedActivity();
                }),
                row("ContactHistoryActivity", ContactHistoryActivity.class, R.id.show_messages_options, (h, t) -> {
                    ContactHistoryActivity.launch(h, "friend@example.test", t.account().getId());
                    return null;
                }),
                row("ContactActivity", ContactActivity.class, R.id.search_box, (h, t) -> { ContactActivity.startSingleSelect(h, 1); return null; }),
                row("ImageGalleryActivity", ImageGalleryActivity.class, R.id.touch_pic, (h, t) -> new Intent(h, ImageGalleryActivity.class).putExtra("contentUri", image(h))),
                // nothing in the program starts the preview: a file handed over as a viewer intent; on mobile data it asks first
                row("FilePreviewActivity", FilePreviewActivity.class, DIALOG, (h, t) -> new Intent(h, FilePreviewActivity.class).setData(image(h))),
                row("FileChooserActivity", FileChooserActivity.class, R.id.chooser_file_list_view, (h, t) -> FileChooserActivity.createPickIntent(h, "*/*")),
                row("MessageCompose", MessageCompose.class, R.id.msg_to, (h, t) -> { ComposeLauncher.startComposeForAccount(h, t.account().getId(), ""); return null; }),
                row("TimerActivity", TimerActivity.class, R.id.date_picker, (h, t) -> TimerActivity.createIntent(h, t.message().getId())),
                row("SelectSignatureActivity", SelectSignatureActivity.class, R.id.signatureList, (h, t) -> { SelectSignatureActivity.launch(h, t.account(), true, 1); return null; }),
                row("SubscribeActivity", SubscribeActivity.class, R.id.empty_view, (h, t) -> { SubscribeActivity.launch(h); return null; }),
                row("TaskEditorActivity", TaskEditorActivity.class, R.id.subject_editor, (h, t) -> {
                    IMailboxMeta meta = MetaManager.getFactory().createMailboxMeta();   // a tasks folder, as an Exchange folder sync adds it
                    meta.setServerId("Tasks");
                    meta.setType(67);
                    meta.setParentKey(-1L);
                    meta.setDisplayName("Tasks");
                    Mailbox tasks = Mailbox.create(meta);
                    // The folder is added to the account before its id2 is handed to the editor.
                    t.account().addMailbox(tasks);
                    TaskEditorActivity.start(h, t.account().getId(), tasks.getId2(), -1L);
                    return null;
                }),
                row("SettingsActivity", SettingsActivity.class, R.id.account_list_panel, (h, t) -> { t.account(); return SettingsActivity.createIntent(h); }),
                row("AboutActivity", AboutActivity.class, R.id.tv_about_version, (h, t) -> { AboutActivity.start(h); return null; }),
                row("SMIMEActivity", SMIMEActivity.class, R.id.sign_switch, (h, t) -> SMIMEActivity.createIntent(h, t.account().getId())),
                row("CertificateActivity", CertificateActivity.class, R.id.certificate_issuer, (h, t) -> CertificateActivity.createInstallIntent(h,
                        new CertificateInfo(new X509Certificate[]{certificate()}, "alias", t.account().getId()))),
                row("UserHelpActivity", UserHelpActivity.class, R.id.help_edit_problem, (h, t) -> new Intent(h, UserHelpActivity.class)
                        .putExtra("fromPage", "setup").putExtra("currentEmail", USER)),
                // the link a note shared to Evernote carries (EnexWriter.buildAppLink) opens the message at home
                row("ShareEvernoteActivity", HomeActivity.class, R.id.listView, (h, t) -> new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("9mail")
                        .authority("open_message").appendQueryParameter("email_address", USER)
                        .appendQueryParameter("messageId", t.message().getMessageId()).build()).setClass(h, ShareEvernoteActivity.class)),
                row("SelectAccountActivity", SelectAccountActivity.class, R.id.select_account_lsv, (h, t) -> {
                    // As for settings, the call only makes sure an account exists for the widget
                    // configuration to list.
                    t.account();
                    return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(h, SelectAccountActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
                }),
                row("SelectMailboxActivity", SelectMailboxActivity.class, R.id.select_mailbox_lsv, (h, t) -> {
                    t.account();
                    // The widget configuration screen is built directly with widget id 1, the way
                    // a configure request carries it.
                    Activity select = Robolectric.buildActivity(SelectAccountActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)).setup().get();
                    ListView list = select.findViewById(R.id.select_account_lsv);
                    // The click needs the row's view from the adapter; position 0 is the only
                    // account.
                    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);   // the account picked
                    return shadowOf(select).getNextStartedActivity();
                }),
                row("UpgradeDialogActivity", UpgradeDialogActivity.class, R.id.jjdxm_update_id_ok, (h, t) -> { UpgradeDialogActivity.launch(h, update()); return null; })
        );
    }

    /**
     * Packs the row in the order of the constructor's parameters: name, expected activity, view id
     * or DIALOG, launch.
     */
    private static Object[] row(String name, Class<? extends Activity> shown, int viewId, Launch launch) {
        return new Object[]{name, shown, viewId, launch};
    }

    /**
     * The activity class that must be in front once all hops are followed; it may differ from the
     * class the Launch starts.
     */
    private final Class<? extends Activity> shown;
    private final int viewId;
    private final Launch launch;
    /**
     * mail and account stay null until a row calls account(); the runner makes a new instance for
     * each row, so they never carry over.
     */
    private GreenMail mail;
    private Account2 account;

    /**
     * name only serves the runner's label and is not stored.
     */
    public ScreensTest(String name, Class<? extends Activity> shown, int viewId, Launch launch) {
        this.shown = shown;
        this.viewId = viewId;
        this.launch = launch;
    }

    @Test
    public void showsItsFirstScreen() throws Exception {
        // The manifest's permissions are granted, as an install with "adb install -g" has them.
        Application app = RuntimeEnvironment.getApplication();
        // Every permission the manifest requests is granted on the shadow application, so no
        // screen stops at a permission request.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // External storage reports mounted for the screens that read or write files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Accounts already stored are loaded before the screen, or account(), runs.
        Email.loadAccounts();
        // The host is set up through resume, so activities started from it are recorded by its
        // shadow.
        BaseActivity host = Robolectric.buildActivity(AboutActivity.class).setup().get();

        Intent intent = launch.launch(host, this);
        // A null intent means the Launch started the activity itself; the intent is then taken
        // from the host's recorded starts.
        if (intent == null) {
            intent = shadowOf(host).getNextStartedActivity();
        }
        Activity activity = start(intent);
        // A screen that finished right away must have started the next one, and at most three such
        // hops are followed. For example, "HomeActivity without account" starts HomeActivity,
        // which finishes and starts SetupActivity, so one hop is taken and SetupActivity is
        // compared with shown.
        for (int hop = 0; hop < 3 && activity.isFinishing(); hop++) {
            intent = shadowOf(activity).getNextStartedActivity();
            assertNotNull(activity.getClass().getSimpleName() + " finished and started nothing", intent);
            activity = start(intent);
        }
        // An activity still finishing after three hops fails here or at the next assertion.
        assertEquals(shown, activity.getClass());
        assertFalse("finishing", activity.isFinishing());
        if (viewId == DIALOG) {
            assertTrue("no dialog shows", dialogShows((FragmentActivity) activity));
        } else {
            assertNotNull("view not found", activity.findViewById(viewId));
        }
        idle();   // what the screen posts runs without failing
    }

    /** Starts the activity as Android does: one that finishes in onCreate is not started or resumed. */
    private static Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component, so each intent given here must name one.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        // An activity that finished in onCreate keeps its created-only state, as Android would not
        // start it; the caller then reads the intent it started.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** An IMAP account as the login makes it: created, saved, its folders synced, added to the store. */
    private Account2 account() throws Exception {
        // Later calls return the same account, so a row may call account() and message() any
        // number of times.
        if (account != null) {
            return account;
        }
        // Both servers take dynamic ports, so no fixed port is needed; the SMTP port goes into
        // HostAuth next to the IMAP one.
        mail = new GreenMail(new ServerSetup[]{ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.SMTP.dynamicPort()});
        mail.start();
        mail.setUser(USER, USER, "password");
        HostAuth hostAuth = HostAuth.createFromParams(USER, "password", "127.0.0.1", "127.0.0.1",
                mail.getImap().getPort(), mail.getSmtp().getPort(), null, Protocol.IMAP, 0, USER, "password", false, false, false, false);
        account = (Account2) ModelFactory.getInstance().createAccount(USER, hostAuth);
        account.save();
        final BlockingQueue<Task.TaskResult> results = new LinkedBlockingQueue<>();
        // Waits for the folder sync the way AccountWatcherTest does: up to 300 rounds of a
        // main-looper idle and a 100 ms poll.
        account.syncFolders(new TaskListener.EmptyTaskListener() {
            @Override
            public void onFinished(Task task, Task.TaskResult result) {
                results.add(result);
            }
        });
        Task.TaskResult result = null;
        for (int i = 0; i < 300 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = results.poll(100, TimeUnit.MILLISECONDS);
        }
        // The result is the assertion message, so a failed sync shows what came back; null means
        // no result within about 30 seconds.
        assertTrue(String.valueOf(result), result != null && result.isSuccess());
        MailStore.getInstance().addAccount(account);
        // message() calls account() again, which returns at the field check because account was
        // assigned above; assigning it only after this call would recurse without end.
        message();
        return account;
    }

    /** The inbox's message, put there as an opened .eml file is. */
    private MessageItem message() throws Exception {
        // When account() creates the account it calls message() itself, so the inbox may already
        // hold the message here, and that message is returned.
        List<? extends MessageItem> messages = account().findInbox().getMessageItems();
        if (!messages.isEmpty()) {
            return messages.get(0);
        }
        String eml = "From: Friend <friend@example.test>\r\nTo: " + USER + "\r\nSubject: Hello\r\n"
                + "Date: Thu, 17 Dec 2026 08:00:00 +0000\r\nMessage-ID: <1@example.test>\r\n\r\nHello there\r\n";
        // on the server, as the inbox's sync brings it (a local copy only would be taken away by that sync)
        mail.getUserManager().getUserByEmail(USER).deliver(new jakarta.mail.internet.MimeMessage(
                jakarta.mail.Session.getInstance(new java.util.Properties()), new ByteArrayInputStream(eml.getBytes("UTF-8"))));
        // Once the inbox is set running, the loop polls up to 300 times, 100 ms apart, until the
        // message shows in the inbox; if it never does, get(0) throws IndexOutOfBoundsException.
        account.findInbox().setSyncRunning(true);
        for (int i = 0; i < 300 && account.findInbox().getMessageItems().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return account.findInbox().getMessageItems().get(0);
    }

    /** The accounts are deleted as their settings do, so the store (a singleton) is empty for the next screen. */
    @After
    public void tearDown() throws Exception {
        deleteAccounts();
        // GreenMail runs only when a row called account(); the IMAP pool kept under the account's
        // host, port, user and password is removed before the server stops.
        if (mail != null) {
            ImapConnectionPool.getInstance().removePool(new AccountConfig("127.0.0.1", mail.getImap().getPort(), USER, "password", null, false, false));
            mail.stop();
        }
    }

    /**
     * Each deletion waits for its callback through up to 100 rounds of a main-looper idle and a 50
     * ms poll, about five seconds; a failure or a timeout (null) fails the assertEquals. The
     * account list is copied first, so the store's own list can change while accounts are removed.
     */
    public static void deleteAccounts() throws InterruptedException {
        for (Folder stored : new ArrayList<>(MailStore.getInstance().getAccounts())) {
            final BlockingQueue<Boolean> deleted = new LinkedBlockingQueue<>();
            // The callback records the outcome in the queue as true or false.
            stored.setCallback(new Folder.SimpleCallback() {
                @Override
                public void onSuccess() {
                    deleted.add(true);
                }

                @Override
                public void onFailure() {
                    deleted.add(false);
                }
            });
            Boolean result = null;
            for (int i = 0; i < 100 && result == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                result = deleted.poll(50, TimeUnit.MILLISECONDS);
            }
            assertEquals(Boolean.TRUE, result);
        }
    }

    private static boolean dialogShows(FragmentActivity activity) {
        // True when any DialogFragment in the activity has a dialog that is showing; a dialog not
        // yet created, or already dismissed, gives false.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Lets the main looper, and the background work the screen started, run for a while. */
    private static void idle() throws InterruptedException {
        // Each of the 25 rounds advances the main looper's clock by 20 ms and lets real threads
        // run for 20 ms, about half a second both ways.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** A self-signed certificate, as a server or a contact presents one. */
    private static X509Certificate certificate() throws Exception {
        // A 2048-bit RSA key signs its own certificate: issuer and subject are the same name, the
        // serial number is 1, and it is valid from one day (86400000 ms) before now to one day
        // after.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1,E=" + USER);
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - 86400000L), new Date(now + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /** An image file, as an attachment opened from its content uri. */
    private static Uri image(Context context) throws Exception {
        // Each call writes the same 8 by 8 PNG to one file in the cache dir, replacing the
        // previous one, and returns a file uri.
        File file = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** An update as the update check parses it from a status 100 answer. */
    private static UpdateInfo update() {
        UpdateInfo info = new UpdateInfo();
        info.setVersionCode(100);
        info.setTimestamp(1024);
        info.setChangeLog("2.0");
        info.setUrl("Faster sync");
        info.setMd5("http://127.0.0.1/9mail.apk");
        info.setTitle("9mail_test_2.0.apk");
        return info;
    }
}
