/*
 * Opens a small .eml file written to the cache directory through MessageFileActivity's intent and
 * checks that a MultipleReaderFragment shows its subject. openEml first builds and saves an IMAP
 * account and adds it to MailStore. It then creates the attachment mailbox with addMissingTypes
 * and starts the activity. Because the parse result arrives on the main thread, openEml idles the
 * looper until the fragment appears, and it stores the activity in a field for the test to check.
 * texts flattens the visible text so that the tests can look for the subject.
 */
package com.eldaren.email.ui.new_reader.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.eldaren.email.app.Email;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.ui.reader.multiple.MultipleReaderFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An .eml file opened for viewing (the intent of MessageFileActivity.createIntent, as the
 * attachment opener builds it) is parsed into the account's attachment mailbox and shown in a
 * reader fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageFileActivityTest {
    /**
     * The same value is the account's login name and the To address of the .eml.
     */
    private static final String USER = "user@localhost";

    /**
     * Set by openEml, so each test must call openEml before it uses this field.
     */
    private MessageFileActivity activity;

    @Test
    public void showsTheMessageOfTheEmlFile() throws Exception {
        MultipleReaderFragment reader = openEml();
        assertFalse(activity.isFinishing());
        // getMessage is cast to MessageItem to read the subject parsed from the file's Subject
        // header.
        assertEquals("Saved note", ((com.eldaren.email.sync.model.MessageItem) reader.getMessage()).getSubject());
        // The bars around the subject match only a TextView whose whole text is "Saved note" and
        // that comes after another TextView. For example, the texts "From" and "Saved note"
        // flatten to "From|Saved note|".
        assertTrue("the subject is not shown", texts(activity.getWindow().getDecorView()).contains("|Saved note|"));
    }

    /** A long press on the file's only message (the header's delete) hands the item to the activity, which keeps showing it. */
    @Test
    public void longPressOnTheOnlyMessageKeepsItShown() throws Exception {
        MultipleReaderFragment reader = openEml();
        reader.deleteMessage((com.eldaren.email.sync.model.MessageItem) reader.getMessage());
        // The idle runs the work that the delete posted to the main thread before the activity's
        // state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertTrue("the subject is not shown", texts(activity.getWindow().getDecorView()).contains("|Saved note|"));
    }

    private MultipleReaderFragment openEml() throws Exception {
        Email.loadAccounts();
        // The ports and hosts only fill the account's settings, because this test starts no mail
        // server.
        HostAuth hostAuth = HostAuth.createFromParams(USER, "password", "127.0.0.1", "127.0.0.1",
                3143, 3025, null, Protocol.IMAP, 0, USER, "password", false, false, false, false);
        Account2 account = (Account2) ModelFactory.getInstance().createAccount(USER, hostAuth);
        account.save();
        MailStore.getInstance().addAccount(account);   // as LoginTask does
        account.addMissingTypes();   // as the first folder sync does (FolderSyncAdapter): the attachment mailbox
        File eml = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.eml");
        // The header lines end in CRLF, and the empty line separates the headers from the one-line
        // body.
        Files.write(eml.toPath(), ("From: friend@example.test\r\nTo: " + USER + "\r\nSubject: Saved note\r\n"
                + "Content-Type: text/plain; charset=us-ascii\r\n\r\nThe body of the saved note\r\n")
                .getBytes(StandardCharsets.US_ASCII));

        activity = Robolectric.buildActivity(MessageFileActivity.class,
                MessageFileActivity.createIntent(RuntimeEnvironment.getApplication(), Uri.fromFile(eml), account))
                .setup().get();
        MultipleReaderFragment reader = null;
        // Tries up to 100 times with a 50 ms sleep, about five seconds in all, before the
        // assertion reports that no fragment appeared.
        for (int i = 0; i < 100 && reader == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();   // the parse result is posted to the main thread
            reader = (MultipleReaderFragment) activity.getSupportFragmentManager().findFragmentById(
                    cn.eldaren.himail.R.id.fragment_placeholder);
            // The sleep lets the parse on another thread move on between idles.
            Thread.sleep(50);
        }
        assertNotNull("no reader fragment", reader);
        return reader;
    }

    /** The texts of the TextViews under v, each followed by '|'. */
    private static String texts(android.view.View v) {
        // A TextView returns only its own text followed by '|'. Other views that are not
        // ViewGroups return the empty string.
        if (v instanceof android.widget.TextView) {
            return ((android.widget.TextView) v).getText() + "|";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }
}
