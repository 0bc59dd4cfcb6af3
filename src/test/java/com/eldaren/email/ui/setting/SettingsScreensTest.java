/*
 * Each test starts from a real IMAP account on a local GreenMail server. setUp saves the account,
 * syncs its folders, adds it to MailStore and runs the service that creates its system account,
 * and only then opens SettingsActivity. Tests walk the sub-screens with tap, which checks that the
 * view shows, clicks it and drains the main looper, and with text, a depth-first search for a
 * shown TextView. Results are read from AppSettings or from the account object, not from the
 * screen. tearDown drops this user's pooled IMAP connections and stops the server.
 */
package com.eldaren.email.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AccountHelper;
import com.eldaren.email.app.Email;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.imap.ImapConnectionPool;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.service.EldarenService;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.ui.dialog.EditDialog;
import com.eldaren.email.widget.setting.SwitchItem;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings sub-screens open from SettingsActivity's list as the program opens them (a row of
 * SettingsFragment calls the activity, which pushes the screen), and a choice made there is kept
 * where the program reads it: AppSettings, or the account's mailboxes.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /** The store is a process singleton and keeps the accounts of the earlier tests: one each. */
    private static int accounts;
    /**
     * JUnit makes a new instance for each test method, so the static counter gives each test its
     * own address: settings1@localhost, then settings2@localhost, and so on.
     */
    private final String user = "settings" + (++accounts) + "@localhost";
    private static final int IMAP_PORT = 3844;   // apart from the other tests' servers
    private GreenMail greenMail;
    private Account2 account;
    private Activity settings;

    /** An IMAP account as the setup leaves it (saved, folders synced, in the store), then settings. */
    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests before any screen runs, so no permission
        // check stops a step.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);   // as installed with -g
        greenMail = new GreenMail(new ServerSetup(IMAP_PORT, "127.0.0.1", "imap"));
        greenMail.start();
        greenMail.setUser(user, user, "password");
        // Adds a second mailbox named Work on the server, which the folder-sync test finds and
        // toggles after the folder sync.
        greenMail.getManagers().getImapHostManager().createMailbox(
                greenMail.getManagers().getUserManager().getUser(user), "Work");
        Email.loadAccounts();
        HostAuth hostAuth = HostAuth.createFromParams(user, "password", "127.0.0.1", "127.0.0.1",
                IMAP_PORT, 3826, null, Protocol.IMAP, 0, user, "password", false, false, false, false);
        account = (Account2) ModelFactory.getInstance().createAccount(user, hostAuth);
        account.save();
        final BlockingQueue<Task.TaskResult> results = new LinkedBlockingQueue<>();
        // The listener hands the result to a blocking queue, so the test thread can wait for it.
        account.syncFolders(new TaskListener.EmptyTaskListener() {
            @Override
            public void onFinished(Task task, Task.TaskResult result) {
                results.add(result);
            }
        });
        Task.TaskResult result = null;
        // At most 300 rounds. Each round first drains the main looper, for any callback posted
        // there, then polls for up to 100 ms. That is about 30 seconds of polling, and the loop
        // stops at the first result.
        for (int i = 0; i < 300 && result == null; i++) {
            idle();
            result = results.poll(100, TimeUnit.MILLISECONDS);
        }
        // A timeout leaves result null and fails here, as a failed sync does; the result's text is
        // the message.
        assertTrue(String.valueOf(result), result != null && result.isSuccess());
        MailStore.getInstance().addAccount(account);
        // the service that the app's start asked for runs, as Android runs it, and gives the
        // account its system account with its sync switches; AccountHelper keeps the
        // AccountManager of the first caller, here an earlier test's
        ReflectionHelpers.setStaticField(AccountHelper.class, "accountManager", null);
        // Robolectric records started services without running them. So the test checks that the
        // next one recorded is EldarenService, then creates it and calls startCommand with flags 0
        // and start id 1.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(EldarenService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(EldarenService.class, service).create().startCommand(0, 1);
        // Polls up to 200 times at 50 ms each, about 10 seconds, until the system account for this
        // user exists.
        for (int i = 0; i < 200 && AccountHelper.findAccount(app, user) == null; i++) {
            Thread.sleep(50);
        }

        // setup() takes the activity through create, start, resume and visible. The idle
        // afterwards runs what it posted, and the isFinishing check shows that it did not close
        // itself at start.
        settings = Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.createIntent(app)).setup().get();
        idle();
        assertFalse(settings.isFinishing());
    }

    @After
    public void tearDown() {
        // The key repeats the host, port, user and password that the account was created with.
        ImapConnectionPool.getInstance().removePool(
                new AccountConfig("127.0.0.1", IMAP_PORT, user, "password", null, false, false));
        greenMail.stop();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        View v = settings.findViewById(id);
        // isShown needs the view and every ancestor to be visible. The message names the id's
        // resource entry, which stays readable when the view is null.
        assertTrue("no view " + settings.getResources().getResourceEntryName(id), v != null && v.isShown());
        v.performClick();
        idle();
    }

    private static TextView text(View v, String text) {
        // contentEquals compares as a CharSequence, so the text must match exactly but may carry
        // spans. The search returns the first match in child order.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        // The loop only runs for view groups, so a leaf that did not match returns null. Inside a
        // hidden group nothing is shown, so nothing there matches.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = text(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void networkScreenStoresPictureMode() {
        tap(R.id.settings_network);
        tap(R.id.auto_network_pictures);
        // pictures over mobile data: mode 0, and the wifi switch is forced on with it
        assertEquals(0, AppSettings.getEnableNetworkImage());
        assertTrue(((SwitchItem) settings.findViewById(R.id.auto_wifi_pictures)).getValue());
        // the switch rows fit on the screen, the last one too (a finger touches only what shows)
        assertTrue(settings.findViewById(R.id.background_sync).getGlobalVisibleRect(new android.graphics.Rect()));
        // A tap on the wifi switch, forced on by the step before, changes the stored mode from 0
        // to 2.
        tap(R.id.auto_wifi_pictures);
        assertEquals(2, AppSettings.getEnableNetworkImage());
    }

    @Test
    public void notificationScreenStoresVipOnlyAndVibrate() {
        tap(R.id.settings_notification);
        tap(R.id.notification_only_vip);
        // Choosing VIP-only stores notification setting 2.
        assertEquals(2, AppSettings.getInstance().getNotificationSetting());
        // Reads vibrate before the tap, so the test holds for either stored default; the tap must
        // flip it.
        boolean vibrate = AppSettings.getInstance().isNotificationVibrateEnabled();
        assertTrue("the vibrate row shows on the screen", settings.findViewById(R.id.notification_vibrate).getGlobalVisibleRect(new android.graphics.Rect()));
        tap(R.id.notification_vibrate);
        assertEquals(!vibrate, AppSettings.getInstance().isNotificationVibrateEnabled());
    }

    private void openAccountSettings() {
        // Finds the account row by display name anywhere in the window, then climbs to the first
        // clickable ancestor, since the text view itself takes no clicks.
        View row = text(settings.getWindow().getDecorView(), account.getDisplayName());
        assertNotNull("no account row", row);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
    }

    @Test
    public void signatureDialogStoresTheAccountSignature() {
        openAccountSettings();
        tap(R.id.account_setting_signature);
        EditDialog dialog = null;
        // Scans every fragment of the support manager and keeps the last EditDialog found.
        for (Fragment f : ((FragmentActivity) settings).getSupportFragmentManager().getFragments()) {
            dialog = f instanceof EditDialog ? (EditDialog) f : dialog;
        }
        assertNotNull("no signature dialog", dialog);
        ((EditText) dialog.getDialog().findViewById(R.id.editor)).setText("Sent from the tests");
        dialog.getDialog().findViewById(R.id.positiveButton).performClick();
        idle();
        // Only requires the typed text to appear within the stored signature; the actual signature
        // is the failure message.
        assertTrue(account.getSignature(), account.getSignature().contains("Sent from the tests"));
    }

    @Test
    public void syncFoldersScreenTurnsSyncOnForTheTappedFolder() {
        openAccountSettings();
        tap(R.id.account_synced_mail_folders);
        // Before any tap, the Work folder has sync off.
        assertFalse(account.findMailboxByServerId("Work").isSyncEnabled());

        ListView folders = (ListView) settings.findViewById(R.id.folder_list);
        View work = text(folders, "Work");
        assertNotNull("no Work row", work);
        // Climbs from the matched text to the list's direct child, the row view that
        // getPositionForView and performItemClick expect.
        while (work.getParent() != folders) {
            work = (View) work.getParent();
        }
        int position = folders.getPositionForView(work);
        // Passes the adapter's item id for that position, as a touch on the row would.
        folders.performItemClick(work, position, folders.getItemIdAtPosition(position));
        settings.onBackPressed();   // leaving the screen hands the choice to the activity
        idle();
        assertTrue(account.findMailboxByServerId("Work").isSyncEnabled());
        // the account settings screen comes back with its switches as they were: mail sync on
        assertTrue(account.isEmailAutoSync());
    }

    @Test
    public void displayNameRowShowsTheNameAndEditsOnTap() {
        openAccountSettings();
        View row = settings.findViewById(R.id.account_display_name);
        EditText editor = row.findViewById(R.id.value);
        // The value editor stays hidden until the row is tapped; the tap must show it and give it
        // focus.
        assertFalse("the editor waits for a tap", editor.isShown());
        row.performClick();
        idle();
        assertTrue(editor.isShown() && editor.hasFocus());
        editor.setText("Work mail");
        // Sends the keyboard's done action, which must hide the editor and store the typed name on
        // the account.
        editor.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle();
        assertFalse(editor.isShown());
        assertEquals("Work mail", account.getDisplayName());
    }

    @Test
    public void shareTheAppOffersMail() {
        tap(R.id.settings_share);
        // getLatestDialog returns the last dialog shown; it must still be showing.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // Looks for the share_by_mail string in the dialog's own window, not in the activity's.
        View mail = text(dialog.getWindow().getDecorView(), settings.getString(R.string.share_by_mail));
        assertNotNull("no mail channel", mail);
    }
}
