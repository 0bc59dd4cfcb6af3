/*
 * Runs the share-to-contact screen against a fake contacts provider that holds one e-mail address,
 * with one IMAP account whose missing mailboxes have been created. It ticks that contact and taps
 * the done action, then checks the compose intent that the activity starts. The test looks up the
 * draft named by that intent in the mail store and checks its recipient and mailbox type. It also
 * checks that the share screen finishes itself. The account must be saved and added to MailStore
 * before the activity starts, because the draft is stored in that account.
 */
package com.eldaren.email.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.eldaren.email.app.Email;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.ui.writer.MessageCompose;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sharing to a contact picked from the list (ShareToContactActivity, started as its start()
 * does) saves a draft addressed to that contact and opens the compose screen on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToContactTest {
    private static final String USER = "user@localhost";
    private static final String FRIEND = "friend@example.test";

    /** The contacts provider's one e-mail row: FRIEND, named "Friend"; no groups. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor always has every column the shown queries need, so a query that matches
            // nothing still returns a valid, empty cursor instead of null.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Data._ID, ContactsContract.Data.DATA1,
                    ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.RAW_CONTACT_ID,
                    ContactsContract.Groups.DELETED, ContactsContract.Groups.TITLE});
            // Only a query on the Data table whose first selection argument is the e-mail MIME
            // type gets the row; a groups query, for example, gets zero rows, which is what "no
            // groups" means here.
            if (uri.equals(ContactsContract.Data.CONTENT_URI) && args != null
                    && ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(args[0])) {
                // The columns are _ID 1, address FRIEND, name "Friend", raw contact 7, deleted 0
                // and a null title.
                cursor.addRow(new Object[]{1L, FRIEND, "Friend", 7L, 0, null});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void sharesToTheChosenContactThroughTheComposer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the app's manifest requests, so permission checks such as
        // contacts access do not stop the activity.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Registering under the contacts authority sends ContentResolver queries on
        // ContactsContract URIs to the Contacts class above.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        Email.loadAccounts();
        HostAuth hostAuth = HostAuth.createFromParams(USER, "password", "127.0.0.1", "127.0.0.1",
                3143, 3025, null, Protocol.IMAP, 0, USER, "password", false, false, false, false);
        Account2 account = (Account2) ModelFactory.getInstance().createAccount(USER, hostAuth);
        account.save();
        MailStore.getInstance().addAccount(account);   // as LoginTask does
        account.addMissingTypes();   // as the first folder sync does (FolderSyncAdapter): the drafts mailbox

        ShareToContactActivity activity = Robolectric.buildActivity(ShareToContactActivity.class,
                new Intent(app, ShareToContactActivity.class)).setup().get();
        // Runs the work the activity has posted to the main thread, so the list is filled before
        // its count is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        // One row, matching the provider's single e-mail row.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);   // the user ticks the contact
        // the user taps the done action of the contact list
        shadowOf(activity).getOptionsMenu().findItem(cn.eldaren.himail.R.id.action).getActionView().performClick();
        // The done action's handling is posted to the main thread, so the looper is run again
        // before the started intent is looked for.
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity returns null when nothing was started, which the next assertion
        // reports.
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the composer was not started", compose);
        assertEquals(MessageCompose.class.getName(), compose.getComponent().getClassName());
        // A missing extra_draftId extra gives -1, which finds no message.
        MessageItem draft = MailStore.getInstance().getMessageById(compose.getLongExtra("extra_draftId", -1));
        assertTrue(draft.getTo(), draft.getTo().contains(FRIEND));
        // The draft must sit in a mailbox of type 3, which the account has only after
        // addMissingTypes above.
        assertEquals(3, draft.getMailbox().getType());
        assertTrue(activity.isFinishing());
    }
}
