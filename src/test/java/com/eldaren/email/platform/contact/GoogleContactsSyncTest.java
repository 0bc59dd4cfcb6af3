package com.eldaren.email.platform.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.eldaren.email.accountsetup.AccountHelper;
import com.eldaren.email.accountsetup.SyncSettings;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.oauth.GoogleAuthenticator;
import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.platform.MemoryProvider;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.registry.AccountLookup;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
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

import standin.google.GoogleContactsStandIn;

/**
 * A Gmail account whose folders were synced (which gives it the GoogleContact folder), signed in
 * again for the contacts scope (SetupActivity: the OAuth tokens stored with Account2.createMessage,
 * then the contact sync switched on with setEnabled), syncs its Google contacts through the
 * program's own job (ImapSyncJobFactory: sync/google/GoogleContactsSyncJob with
 * GoogleContactsClient) against the contacts feed stand-in, which the "googleContactsServer"
 * setting points at; the contact lands in Android's contacts provider (an in-memory stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleContactsSyncTest {
    /** The store is a process singleton and keeps the accounts of the earlier tests: one each. */
    private static int accounts;
    private final String user = "someone" + (++accounts) + "@gmail.com";
    private static final String TOKEN = "access-token-1";

    private final Application app = RuntimeEnvironment.getApplication();
    private GoogleContactsStandIn google;
    private MemoryProvider contacts;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);   // as installed with -g
        contacts = Robolectric.setupContentProvider(MemoryProvider.class, ContactsContract.AUTHORITY);
        // Google Play services, which the program asks for before it offers Google contact sync
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).installPackage(gms);
        google = new GoogleContactsStandIn(user, TOKEN);
        google.start();
        Preferences.getInstance().setGoogleContactsServer(google.getBaseUrl());
    }

    @After
    public void tearDown() {
        google.stop();
    }

    /** The account as the login leaves it: saved, folders synced, with its system account. */
    private Account2 gmailAccount() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", "imap"));
        greenMail.start();
        greenMail.setUser(user, user, "password");
        try {
            com.eldaren.email.app.Email.loadAccounts();   // as Welcome does
            HostAuth hostAuth = HostAuth.createFromParams(user, "password", "127.0.0.1", "127.0.0.1",
                    port, 3025, null, Protocol.IMAP, 0, user, "password", false, false, false, false);
            Account2 account = (Account2) ModelFactory.getInstance().createAccount(user, hostAuth);
            account.save();
            final BlockingQueue<Task.TaskResult> done = new LinkedBlockingQueue<>();
            account.syncFolders(new TaskListener.EmptyTaskListener() {
                @Override
                public void onFinished(Task task, Task.TaskResult result) {
                    done.add(result);
                }
            });
            Task.TaskResult result = null;
            for (int i = 0; i < 300 && result == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                result = done.poll(100, TimeUnit.MILLISECONDS);
            }
            assertTrue(String.valueOf(result), result != null && result.isSuccess());
            assertNotNull("no contacts folder", account.findContactsFolder());
            // the system account, as EldarenService adds it for a new account; AccountHelper and
            // AndroidPlatform keep the AccountManager and context of the first caller, here an
            // earlier test's, whose system accounts are not this test's
            ReflectionHelpers.setStaticField(AccountHelper.class, "accountManager", null);
            ReflectionHelpers.setStaticField(AndroidPlatform.class, "instance", null);
            AndroidPlatform.init(app);
            AccountHelper.addAccount(app, account);
            return account;
        } finally {
            greenMail.stop();
        }
    }

    /** Idles until the provider holds a matching row (30 s at most); gives the row's values. */
    private String[] await(String table, String[] columns, String selection, String... args) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try (Cursor c = contacts.rows(table, columns, selection, args)) {
                if (c.moveToFirst()) {
                    String[] values = new String[columns.length];
                    for (int k = 0; k < values.length; k++) {
                        values[k] = c.getString(k);
                    }
                    return values;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing in " + table + " where " + selection + ": "
                + DatabaseUtils.dumpCursorToString(contacts.rows(table, null, null, null)));
    }

    /**
     * The contact switch makes the authority syncable and turns its auto sync on; the sign-in for
     * the contacts scope stores the tokens and enables the contact sync.
     */
    private void switchOnContactSync(Account2 account) {
        SyncSettings.setContactSyncable(app, user, true);
        SyncSettings.setContactAutoSync(app, user, true);
        OAuthAuthenticator authenticator = AccountLookup.findAuthenticator(user);
        assertTrue(authenticator instanceof GoogleAuthenticator);
        authenticator.initialize();
        account.createMessage("Bearer", TOKEN, "refresh-token-1", 3600, authenticator);
        account.setEnabled(true);
    }

    private static String sourceId(String entryId) {
        return entryId.substring(entryId.lastIndexOf('/') + 1);
    }

    @Test
    public void googleContactLandsInTheContactsProvider() throws Exception {
        String id = google.addContact("Ada", "Lovelace", "ada@example.com", "+44 20 7946 0018");
        switchOnContactSync(gmailAccount());

        String[] raw = await("raw_contacts", new String[]{RawContacts._ID, RawContacts.SOURCE_ID},
                RawContacts.ACCOUNT_NAME + "=?", user);
        assertArrayEquals(new String[]{sourceId(id)}, new String[]{raw[1]});
        String where = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";
        assertArrayEquals(new String[]{"Ada Lovelace", "Ada", "Lovelace"}, await("data", new String[]{
                StructuredName.DISPLAY_NAME, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME}, where, raw[0],
                StructuredName.CONTENT_ITEM_TYPE));
        assertArrayEquals(new String[]{"ada@example.com"},
                await("data", new String[]{Email.ADDRESS}, where, raw[0], Email.CONTENT_ITEM_TYPE));
        assertArrayEquals(new String[]{"+44 20 7946 0018", String.valueOf(Phone.TYPE_MOBILE)},
                await("data", new String[]{Phone.NUMBER, Phone.TYPE}, where, raw[0], Phone.CONTENT_ITEM_TYPE));
    }

    /** The client asks for 50 a page; the 51st contact comes on the second page the feed announces. */
    @Test
    public void contactsPastTheFirstPageAreFetched() throws Exception {
        String last = null;
        for (int i = 1; i <= 51; i++) {
            last = google.addContact("Person", String.valueOf(i), "p" + i + "@example.com", "+44 20 7946 " + (1000 + i));
        }
        switchOnContactSync(gmailAccount());

        await("raw_contacts", new String[]{RawContacts._ID}, RawContacts.SOURCE_ID + "=?", sourceId(last));
    }
}
