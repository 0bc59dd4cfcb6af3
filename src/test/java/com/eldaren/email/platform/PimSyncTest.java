package com.eldaren.email.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.calendar.Attendee;
import com.eldaren.email.eas.calendar.EventDetails;
import com.eldaren.email.eas.sync.MailboxParams;
import com.eldaren.email.eas.sync.contact.ContactSyncResult;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Contact;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.sync.SyncJobFactory;
import com.eldaren.email.sync.eas.MailboxSyncJob;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.syncadapter.ContactSyncAdapter;
import com.eldaren.email.syncadapter.SyncService;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;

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

import standin.eas.EasServerStandIn;

/**
 * An Exchange account's Contacts and Calendar folders are synced by the program's own jobs
 * (EasJobFactory: MailboxSyncJob, EasCalendarSyncAdapter), started as the account settings'
 * switches start them (Account2.setContactAutoSync / setCalendarAutoSync), against the loopback
 * EAS stand-in; the contact and the event land in Android's contacts and calendar providers,
 * which here are an in-memory stand-in for the two authorities.
 */
@RunWith(RobolectricTestRunner.class)
public class PimSyncTest {
    private static final String USER = "user@localhost";
    private static final String PASSWORD = "password";
    private EasServerStandIn server;
    /**
     * Two separate instances, each with its own in-memory database; tests read them directly
     * through rows() rather than through a ContentResolver.
     */
    private MemoryProvider contacts;
    private MemoryProvider calendar;

    @Before
    public void setUp() throws Exception {
        // The sync code reads and writes both providers, so every permission it could check is
        // granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR);
        // setupContentProvider creates the provider, runs onCreate and registers it under the
        // authority, so resolver calls to that authority reach this instance's database.
        contacts = Robolectric.setupContentProvider(MemoryProvider.class, ContactsContract.AUTHORITY);
        calendar = Robolectric.setupContentProvider(MemoryProvider.class, CalendarContract.AUTHORITY);
        server = new EasServerStandIn(USER, PASSWORD);
        // A new server is started for each test and stopped in tearDown, so contacts and events
        // added by one test do not reach another.
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Account2 easAccount() throws InterruptedException {
        com.eldaren.email.app.Email.loadAccounts();   // as Welcome does: the store and its id counters
        HostAuth hostAuth = HostAuth.createFromParams(USER, PASSWORD, server.getHost(), server.getHost(),
                server.getPort(), server.getPort(), null, Protocol.EAS, 0, USER, PASSWORD, false, false, false, false);
        Account2 account = (Account2) ModelFactory.getInstance().createAccount(USER, hostAuth);
        account.save();
        // The listener may run on a worker thread; the queue hands its result to the test thread,
        // which polls for it.
        final BlockingQueue<Task.TaskResult> results = new LinkedBlockingQueue<>();
        account.syncFolders(new TaskListener.EmptyTaskListener() {
            @Override
            public void onFinished(Task task, Task.TaskResult result) {
                results.add(result);
            }
        });
        Task.TaskResult result = null;
        // At most 300 rounds of idling the main looper and then waiting 100 ms, about 30 s in all.
        // The idling runs any work the task posts to the main looper, which it may need in order
        // to finish.
        for (int i = 0; i < 300 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = results.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull("the folder sync did not finish", result);
        // The message is the result's error, so a failed folder sync shows its cause.
        assertTrue(String.valueOf(result.getError()), result.isSuccess());
        return account;
    }

    /**
     * Idles until the provider holds a row of the table that matches, or 30 s pass; gives the
     * row's values of the columns.
     */
    private static String[] await(MemoryProvider provider, String table, String[] columns, String selection,
            String... args) throws InterruptedException {
        // 300 rounds of idle, query and 100 ms sleep bound the wait to about 30 s plus query time.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // rows() creates a missing table and columns before querying, so polling before the
            // sync has written anything gives an empty cursor rather than an SQL error.
            try (Cursor c = provider.rows(table, columns, selection, args)) {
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
        // On timeout the whole table, with all of its columns, is dumped into the message to show
        // what did land.
        throw new AssertionError("nothing in " + table + " where " + selection + ": "
                + android.database.DatabaseUtils.dumpCursorToString(provider.rows(table, null, null, null)));
    }

    @Test
    public void contactAndEventLandInTheProvidersWithTheirFields() throws Exception {
        long start = 1798189200000L;   // 2026-12-25 09:00 UTC
        // One hour later: 3,600,000 ms after start.
        long end = start + 3600000L;
        // The returned server id is what the sync must store as the raw contact's SOURCE_ID.
        String contactId = server.addContact("Ada", "Lovelace", "ada@example.com", "+44 20 7946 0018",
                "Analytical Engines", "12 St James's Square", "London");
        String eventId = server.addEvent("uid-1", "Design review", start, end, "Room 4");
        Account2 account = easAccount();
        account.setDisplayName("Example");   // the setup's name; the phone files under the address

        // Switching these on is what starts the contact and calendar sync jobs here; nothing else
        // in this test triggers them.
        account.setContactAutoSync(true);
        account.setCalendarAutoSync(true);

        // raw[0] is the raw contact's _id, used below to select its data rows; raw[1] is its
        // source id.
        String[] raw = await(contacts, "raw_contacts", new String[]{RawContacts._ID, RawContacts.SOURCE_ID},
                RawContacts.ACCOUNT_NAME + "=?", USER);
        assertEquals(contactId, raw[1]);
        String where = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";
        // rows() reads the raw data table, not the provider's joined view, so the display name
        // checked here is the data1 the sync itself wrote.
        assertArrayEquals(new String[]{"Ada Lovelace", "Ada", "Lovelace"}, await(contacts, "data", new String[]{
                StructuredName.DISPLAY_NAME, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME}, where, raw[0],
                StructuredName.CONTENT_ITEM_TYPE));
        assertArrayEquals(new String[]{"ada@example.com"},
                await(contacts, "data", new String[]{Email.ADDRESS}, where, raw[0], Email.CONTENT_ITEM_TYPE));
        // The type comes back as text, hence String.valueOf of the constant.
        assertArrayEquals(new String[]{"+44 20 7946 0018", String.valueOf(Phone.TYPE_MOBILE)}, await(contacts, "data",
                new String[]{Phone.NUMBER, Phone.TYPE}, where, raw[0], Phone.CONTENT_ITEM_TYPE));
        assertArrayEquals(new String[]{"Analytical Engines"}, await(contacts, "data",
                new String[]{Organization.COMPANY}, where, raw[0], Organization.CONTENT_ITEM_TYPE));
        assertArrayEquals(new String[]{"12 St James's Square", "London", String.valueOf(StructuredPostal.TYPE_HOME)},
                await(contacts, "data", new String[]{StructuredPostal.STREET, StructuredPostal.CITY,
                        StructuredPostal.TYPE}, where, raw[0], StructuredPostal.CONTENT_ITEM_TYPE));

        // The last two columns are only used for the follow-up lookups: event[4] finds the
        // calendar row and event[5] the reminders.
        String[] event = await(calendar, "events", new String[]{Events.DTSTART, Events.DTEND, Events.EVENT_LOCATION,
                Events._SYNC_ID, Events.CALENDAR_ID, Events._ID}, Events.TITLE + "=?", "Design review");
        // copyOf keeps the first four values: start, end, location and sync id.
        assertArrayEquals(new String[]{String.valueOf(start), String.valueOf(end), "Room 4", eventId},
                java.util.Arrays.copyOf(event, 4));
        // The event's calendar must belong to the synced account and carry the name "Calendar".
        assertArrayEquals(new String[]{USER, "Calendar"}, await(calendar, "calendars",
                new String[]{Calendars.ACCOUNT_NAME, Calendars.CALENDAR_DISPLAY_NAME}, "_id=?", event[4]));
        // Expects a 15-minute reminder row attached to the event's _id.
        assertArrayEquals(new String[]{"15"},
                await(calendar, "reminders", new String[]{Reminders.MINUTES}, Reminders.EVENT_ID + "=?", event[5]));
        // the job also indexes the contact for the composer's recipient suggestions
        Contact indexed = (Contact) MailStore.getInstance().findContactByEmail("ada@example.com");
        assertEquals("Ada Lovelace", indexed.getName());
    }

    /**
     * Below UI priority, as when the system runs the contact sync adapter (ContactSyncAdapter,
     * which hands the account to SyncService), the contact sync runs for an account with contact
     * auto sync on and brings a contact added on the server later.
     */
    @Test
    public void backgroundContactSyncBringsALaterContact() throws Exception {
        ContentResolver.setMasterSyncAutomatically(true);   // a phone's default
        server.addContact("Ada", "Lovelace", "ada@example.com", "+44 20 7946 0018", null, null, null);
        Account2 account = easAccount();
        MailStore.getInstance().addAccount(account);   // as the login leaves it
        // The listener is attached before the switch below, so the first sync's finish is queued.
        BlockingQueue<Task> finished = contactSyncs(account);
        account.setContactAutoSync(true);
        awaitSync(finished, "the first contact sync did not finish");
        String[] id = {RawContacts._ID};
        // Waiting for the first contact here means the contact added next is the only one the
        // background sync can bring.
        await(contacts, "raw_contacts", id, RawContacts.ACCOUNT_NAME + "=?", USER);

        String later = server.addContact("Charles", "Babbage", "charles@example.com", "+44 20 7946 0019",
                null, null, null);
        // The adapter is called as the system would call it, for the system account under the
        // program's account type.
        new ContactSyncAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(
                new android.accounts.Account(USER, "cn.eldaren.himail"), new Bundle(), ContactsContract.AUTHORITY, null,
                new SyncResult());
        // Other services may have been started earlier, so started intents are skipped until a
        // SyncService one is found or none remain.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && !SyncService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull("the adapter started no SyncService", started);
        // Robolectric does not run started services by itself; handleIntent runs the service's
        // work for that intent on the test thread.
        Robolectric.buildIntentService(SyncService.class, started).handleIntent();
        // Passes only if the background sync fetched the contact added after the first sync.
        await(contacts, "raw_contacts", id, RawContacts.SOURCE_ID + "=?", later);
    }

    /**
     * A contact deleted on the phone goes to the server as a Delete with the next contact sync;
     * the server takes it without a word, so the raw contact leaves the provider.
     */
    @Test
    public void aContactDeletedOnThePhoneLeavesTheProvider() throws Exception {
        // Only name and email, so the contact carries no phone, company or address rows.
        String contactId = server.addContact("Ada", "Lovelace", "ada@example.com", null, null, null, null);
        Account2 account = easAccount();
        BlockingQueue<Task> finished = contactSyncs(account);
        account.setContactAutoSync(true);
        awaitSync(finished, "the first contact sync did not finish");
        String[] raw = await(contacts, "raw_contacts", new String[]{RawContacts._ID}, RawContacts.SOURCE_ID + "=?", contactId);
        // the contacts app's delete: the row stays, marked deleted and dirty, for the sync adapter
        android.content.ContentValues deleted = new android.content.ContentValues();
        // The row is updated rather than deleted, so the sync adapter can still find it and send
        // the Delete.
        deleted.put(RawContacts.DELETED, 1);
        deleted.put(RawContacts.DIRTY, 1);
        // The uri ends with the numeric id, so MemoryProvider.update narrows the write to _id
        // equal to it.
        RuntimeEnvironment.getApplication().getContentResolver().update(
                android.content.ContentUris.withAppendedId(RawContacts.CONTENT_URI, Long.parseLong(raw[0])), deleted, null, null);

        // Starts the second sync; the queue holds only finishes after the first, which awaitSync
        // already polled out.
        account.findContactsFolder().setSyncRunning(true);
        awaitSync(finished, "the second contact sync did not finish");
        // raw holds exactly one value, the _id, so it serves directly as the selection's args.
        try (Cursor c = contacts.rows("raw_contacts", new String[]{RawContacts._ID}, "_id=?", raw)) {
            // An empty cursor means the sync removed the raw contact after the server took the
            // Delete.
            assertEquals(0, c.getCount());
        }
    }

    /**
     * A contact whose address is edited on the phone goes to the server as a Change with each
     * part of the address under its own tag.
     */
    @Test
    public void anAddressEditedOnThePhoneReachesTheServerUnderItsTags() throws Exception {
        String contactId = server.addContact("Ada", "Lovelace", "ada@example.com", null, null,
                "12 St James's Square", "London");
        Account2 account = easAccount();
        BlockingQueue<Task> finished = contactSyncs(account);
        account.setContactAutoSync(true);
        awaitSync(finished, "the first contact sync did not finish");
        String[] raw = await(contacts, "raw_contacts", new String[]{RawContacts._ID}, RawContacts.SOURCE_ID + "=?", contactId);
        // the contacts app's edit: the postcode is added to the address and the contact marked dirty
        android.content.ContentValues postcode = new android.content.ContentValues();
        postcode.put(StructuredPostal.POSTCODE, "SW1Y 4LE");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Data.CONTENT_URI has a single path segment, so the provider applies this selection
        // unchanged; POSTCODE becomes a new column on the data table.
        resolver.update(Data.CONTENT_URI, postcode, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[]{raw[0], StructuredPostal.CONTENT_ITEM_TYPE});
        android.content.ContentValues dirty = new android.content.ContentValues();
        dirty.put(RawContacts.DIRTY, 1);
        // The dirty flag marks the raw contact for upload on the next sync.
        resolver.update(android.content.ContentUris.withAppendedId(RawContacts.CONTENT_URI, Long.parseLong(raw[0])),
                dirty, null, null);

        account.findContactsFolder().setSyncRunning(true);
        awaitSync(finished, "the second contact sync did not finish");
        // Street and city are checked as well as the new postcode, so the Change must carry the
        // whole address, each part under its own tag.
        assertEquals("12 St James's Square", server.getContactField(contactId, EasTag.Contacts_HomeAddressStreet));
        assertEquals("London", server.getContactField(contactId, EasTag.Contacts_HomeAddressCity));
        assertEquals("SW1Y 4LE", server.getContactField(contactId, EasTag.Contacts_HomeAddressPostalCode));
    }

    /** The contact syncs of the account, as they finish. */
    private static BlockingQueue<Task> contactSyncs(Account2 account) {
        final BlockingQueue<Task> finished = new LinkedBlockingQueue<>();
        // The listener is on the account's worker, so it also hears the account's other jobs.
        account.getWorker().addJobListener(new TaskListener.EmptyTaskListener() {
            @Override
            public void onFinished(Task task, Task.TaskResult result) {
                // Only MailboxSyncJob finishes are queued; any other job the worker runs is
                // ignored.
                if (task instanceof MailboxSyncJob) {
                    finished.add(task);
                }
            }
        });
        return finished;
    }

    private static void awaitSync(BlockingQueue<Task> finished, String message) throws InterruptedException {
        Task done = null;
        // Same bound as the other waits: about 30 s of idling and 100 ms polls.
        for (int i = 0; i < 300 && done == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            done = finished.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(message, done);
    }

    /** An event with an attendee, as the calendar sync fills it, goes through Java serialization. */
    @Test
    public void anEventWithAnAttendeeSerializes() throws Exception {
        EventDetails event = new EventDetails("1");
        Attendee attendee = new Attendee();
        attendee.setEmail("ada@example.com");
        // Gives the event one attendee, so serialization also has to write the attendee list.
        event.applyAttendees(java.util.Collections.singletonList(attendee), USER, 1, "ada@example.com");
        // writeObject throws if anything reachable from the event is not serializable; reaching
        // the next line is the test.
        new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(event);
        assertEquals(1, event.getAttendees().size());
    }

    /** A contact that the server sends as an Add comes in the result's added contacts. */
    @Test
    public void aServerAddIsAnAddedContact() throws Exception {
        server.addContact("Ada", "Lovelace", "ada@example.com", null, null, null, null);
        Account2 account = easAccount();
        // The program's sync job factory builds the client, cast to EasClient so syncContacts can
        // be called without running a job.
        EasClient client = (EasClient) SyncJobFactory.createSyncJob(account, false);
        MessageOptions folder = account.findContactsFolder().toEntity();
        // The first call's sync key is stored on the folder entity, so the second call, made with
        // that key, is the one whose result is checked.
        folder.setSignatureId(client.syncContacts(new MailboxParams(folder)).getSyncKey());
        ContactSyncResult result = client.syncContacts(new MailboxParams(folder));
        // The one server contact must arrive as an Add, and nothing as a Change.
        assertEquals(1, result.getAddedContacts().size());
        assertTrue(result.getChangedContacts().isEmpty());
    }
}
