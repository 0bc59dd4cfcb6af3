/*
 * Plays the Android system's part in the app's account integration. Robolectric builds each
 * service, the test calls its binder interface directly, and answers come back through
 * BlockingQueues polled with a timeout. setUp grants every permission the manifest requests plus
 * ACCOUNT_MANAGER, and clears AccountHelper's cached manager so each test reaches the current
 * Robolectric AccountManager. tearDown resets ShadowBinder, whose calling uid the sync test sets
 * to the system uid. Each test builds its own service, so the three don't depend on their order.
 */
package com.eldaren.email.accountsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.service.EldarenService;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.syncadapter.AutoSyncProvider;
import com.eldaren.email.syncadapter.AutoSyncService;
import com.eldaren.email.syncadapter.CalendarSyncService;
import com.eldaren.email.syncadapter.ContactSyncService;
import com.eldaren.email.syncadapter.TaskSyncService;
import com.eldaren.email.ui.setup.SetupActivity;

import java.lang.reflect.Field;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

/**
 * The system side of accounts: EldarenService gives each account added to the store a system
 * account of type cn.eldaren.himail (AccountHelper) with the app's auto sync on; the
 * authenticator bound by the system answers "add account" with the app's setup screen; and the
 * sync adapter services, bound and started by the system's sync manager, run their sync.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // requestedPermissions is the manifest's list of uses-permission entries for this package.
        String[] wanted = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(wanted);
        // held by the system process that binds authenticators and sync adapters
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // AccountHelper keeps the AccountManager of the process; Robolectric makes one per test
        Field cached = AccountHelper.class.getDeclaredField("accountManager");
        cached.setAccessible(true);
        // Field.set with a null target works here only because the field is static, so the next
        // AccountHelper call fetches a fresh manager.
        cached.set(null, null);
    }

    @After
    public void tearDown() {
        // Without this reset, the system uid set by the sync test would stay the calling uid in
        // the tests that run after it.
        ShadowBinder.reset();
    }

    @Test
    public void storeAccountGetsASystemAccountWithAutoSync() throws Exception {
        // create() then startCommand with flags 0 and start id 1 runs the service as a started
        // service would run.
        ServiceController<EldarenService> controller = Robolectric.buildService(EldarenService.class, new Intent());
        EldarenService service = controller.create().startCommand(0, 1).get();
        // the service handles its start (store listener, account load) on its own looper
        Field looper = EldarenService.class.getSuperclass().getDeclaredField("looper");
        looper.setAccessible(true);
        // Running the looper's queued work first registers the store listener; an account added
        // before that would get no system account.
        shadowOf((Looper) looper.get(service)).idle();

        // No mail server is started in this test: only what the store listener does with the added
        // account is checked.
        HostAuth hostAuth = HostAuth.createFromParams("user@localhost", "password", "127.0.0.1", "127.0.0.1",
                3143, 3025, null, Protocol.IMAP, 0, "user@localhost", "password", false, false, false, false);
        Account2 account = (Account2) ModelFactory.getInstance().createAccount("user@localhost", hostAuth);
        account.save();
        MailStore.getInstance().addAccount(account);   // as LoginTask does after the login
        Account system = AccountHelper.findAccount(app, "user@localhost");
        assertNotNull(system);
        assertEquals("cn.eldaren.himail", system.type);
        // Auto sync must be switched on for the AutoSyncProvider authority of the new system
        // account.
        assertTrue(ContentResolver.getSyncAutomatically(system, AutoSyncProvider.AUTHORITY));
        controller.destroy();   // its store listener goes with it
    }

    @Test
    public void authenticatorAnswersAddAccountWithTheSetupScreen() throws Exception {
        // This is the action the system binds authenticators with, so onBind returns the
        // authenticator binder.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        Service service = Robolectric.buildService(AccountAuthenticatorService.class, bind).create().get();
        // For a local binder, asInterface returns the service's own implementation, so addAccount
        // runs in this thread's process directly.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
        final BlockingQueue<Bundle> results = new LinkedBlockingQueue<>();
        // Only onResult fills the queue. On an error, poll returns null after 5 seconds and the
        // getParcelable call below fails with a NullPointerException instead of an assertion.
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                results.add(result);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
            }
        }, "cn.eldaren.himail", null, null, new Bundle());
        // The authenticator answers with an intent to launch under KEY_INTENT rather than with a
        // finished account.
        Intent setup = results.poll(5, TimeUnit.SECONDS).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
    }

    @Test
    public void syncAdapterServicesRunTheirSync() throws Exception {
        Account account = new Account("user@localhost", "cn.eldaren.himail");
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);   // the sync manager's calls
        shadowOf(app).clearStartedServices();   // the one the app's start asked for
        // The two arrays run in parallel: index i pairs a service with the authority it syncs, so
        // their lengths and order must match.
        Class<?>[] services = {AutoSyncService.class, ContactSyncService.class, CalendarSyncService.class, TaskSyncService.class};
        String[] authorities = {AutoSyncProvider.AUTHORITY, "cn.eldaren.himail.contactProvider",
                "cn.eldaren.himail.calendarProvider", "cn.eldaren.himail.taskProvider"};
        for (int i = 0; i < services.length; i++) {
            Intent bind = new Intent("android.content.SyncAdapter");
            @SuppressWarnings("unchecked")
            Service service = Robolectric.buildService((Class<? extends Service>) services[i], bind).create().get();
            ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(bind));
            final BlockingQueue<SyncResult> finished = new LinkedBlockingQueue<>();
            // Heartbeats are ignored, and only the finished result is collected.
            adapter.startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    finished.add(result);
                }
            }, authorities[i], account, new Bundle());
            // poll returns null after 10 seconds, which the next assertion reports by the
            // service's name.
            SyncResult result = finished.poll(10, TimeUnit.SECONDS);
            assertNotNull(services[i].getSimpleName() + " did not finish", result);
            assertTrue(services[i].getSimpleName() + ": " + result, !result.hasError());
            // each adapter hands the work to EldarenService (contacts and calendar then to SyncService)
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(EldarenService.class.getName(), started.getComponent().getClassName());
            shadowOf(app).clearStartedServices();
        }
    }
}
