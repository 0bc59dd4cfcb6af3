package com.eldaren.email.ui.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.EditText;

import cn.eldaren.himail.R;

import com.eldaren.email.app.Email;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.imap.ImapConnectionPool;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.ui.dialog.ListDialog;
import com.eldaren.email.ui.writer.view.PickupToView;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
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

/**
 * An address typed into the To row of the compose screen (MessageCompose, opened by
 * ComposeLauncher as the list's compose button does) is committed by the row's RecipientEditor,
 * and "save as draft" on Back stores it as the To address of the message in the account's Drafts;
 * the typed address leaves the stored type-ahead blacklist, whose other addresses stay.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeRecipientTest {
    private static final String USER = "composer@localhost";
    private static final int IMAP_PORT = 3843;   // apart from the other tests' servers
    private GreenMail greenMail;
    private Account2 account;

    /** An IMAP account as LoginTask leaves it: saved, folders synced, added to the store. */
    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        greenMail = new GreenMail(new ServerSetup(IMAP_PORT, "127.0.0.1", "imap"));
        greenMail.start();
        greenMail.setUser(USER, USER, "password");
        Email.loadAccounts();
        HostAuth hostAuth = HostAuth.createFromParams(USER, "password", "127.0.0.1", "127.0.0.1",
                IMAP_PORT, 3825, null, Protocol.IMAP, 0, USER, "password", false, false, false, false);
        account = (Account2) ModelFactory.getInstance().createAccount(USER, hostAuth);
        account.save();
        final BlockingQueue<Task.TaskResult> results = new LinkedBlockingQueue<>();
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
        assertTrue(String.valueOf(result), result != null && result.isSuccess());
        MailStore.getInstance().addAccount(account);
    }

    @After
    public void tearDown() {
        ImapConnectionPool.getInstance().removePool(
                new AccountConfig("127.0.0.1", IMAP_PORT, USER, "password", null, false, false));
        greenMail.stop();
    }

    /** Runs the main looper while the draft is saved on the serial executor. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void typedRecipientBecomesToAddressOfTheSavedDraft() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // addresses kept out of the type-ahead; the one typed is taken out, the other stays
        AppSettings.getInstance().setTypeHeadBlackList(new HashSet<>(Arrays.asList("bob@example.com", "carol@example.com")));
        ComposeLauncher.startComposeForAccount(app, account.getId2(), "");
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        assertFalse(compose.isFinishing());

        PickupToView to = (PickupToView) compose.findViewById(R.id.msg_to);
        EditText input = null;
        for (int i = 0; i < to.getEditor().getChildCount(); i++) {
            if (to.getEditor().getChildAt(i) instanceof EditText) {
                input = (EditText) to.getEditor().getChildAt(i);
            }
        }
        input.setText("bob@example.com,");   // a trailing comma ends an address
        idle();
        assertEquals(1, to.getEditor().getAddressCount());
        assertEquals(Collections.singleton("carol@example.com"),
                app.getSharedPreferences("Jademail.Main", 0).getStringSet("typeHeadBlackList", null));

        compose.onBackPressed();   // asks to save or discard
        idle();
        ListDialog dialog = null;
        for (Fragment f : compose.getSupportFragmentManager().getFragments()) {
            if (f instanceof ListDialog) {
                dialog = (ListDialog) f;
            }
        }
        assertNotNull("no save/discard dialog", dialog);
        AbsListView actions = (AbsListView) dialog.getDialog().findViewById(R.id.action_list);
        actions.performItemClick(actions.getChildAt(0), 0, 1);   // "save as draft"
        idle();
        assertTrue(compose.isFinishing());

        Message2 drafts = account.getMessageAt(3);   // type 3, the drafts mailbox (Mailbox.isDrafts)
        assertEquals("Drafts", drafts.getName());    // named by type, from mailbox_display_names
        List<? extends MessageItem> saved = drafts.getMessageItems();
        assertEquals(1, saved.size());
        assertEquals("bob@example.com", saved.get(0).getTo());
    }
}
