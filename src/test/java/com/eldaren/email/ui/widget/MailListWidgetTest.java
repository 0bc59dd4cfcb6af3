/*
 * Covers the mail-list widget from both sides. The first test configures a widget: it picks an
 * account in SelectAccountActivity, runs the mailbox picker that this starts, and feeds the
 * picker's result back. The widget then has its list view, and the list service's factory returns
 * one row with the stored message's subject. The second test recreates the configure activity
 * between starting the picker and receiving its result. It then checks that the chosen account is
 * still saved for that widget id in Preferences.
 */
package com.eldaren.email.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.LoggedInAccount;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.sync.model.ModelFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A placed mail-list widget is configured through its configure activity (account, then the
 * mailbox picker's result), which hands the widget its views; the list service's factory then
 * shows the mailbox's messages as rows.
 */
@RunWith(RobolectricTestRunner.class)
public class MailListWidgetTest {
    @Test
    public void configuredWidgetListsTheMailboxMessages() throws Exception {
        Account2 account = LoggedInAccount.imapWithInbox();
        Mailbox inbox = account.findInbox();
        String eml = "From: Alice <alice@localhost>\r\nTo: user@localhost\r\nSubject: Weekly plan\r\n"
                + "Message-ID: <plan@localhost>\r\nContent-Type: text/plain\r\n\r\nMonday first.\r\n";
        // parseEml stores the raw message in the inbox, and a null result would mean nothing was
        // stored for the factory to list.
        assertNotNull(ModelFactory.getInstance().parseEml(new ByteArrayInputStream(eml.getBytes(StandardCharsets.US_ASCII)), inbox));

        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // createWidget places a widget of this provider with the given layout and returns its new
        // id, which every later step refers to.
        int widgetId = shadowOf(manager).createWidget(MailListWidget.class, R.layout.widget_mail_list);
        // the launcher opens the configure activity of the widget's provider info
        SelectAccountActivity select = Robolectric.buildActivity(SelectAccountActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
                .setup().get();
        ListView accounts = select.findViewById(R.id.select_account_lsv);
        // The adapter must hold the very same Account2 object, since indexOf compares by identity.
        int accountRow = indexOf(accounts, account);
        accounts.setSelection(accountRow);   // accounts of earlier tests may push the row off screen
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only the visible children, so the first visible position is
        // subtracted. For example, row 5 with row 3 at the top is child 2.
        accounts.performItemClick(accounts.getChildAt(accountRow - accounts.getFirstVisiblePosition()), accountRow, 0);
        // Choosing the account starts the mailbox picker; that intent is used both to build the
        // picker and to route its result back.
        Intent pick = shadowOf(select).getNextStartedActivity();
        SelectMailboxActivity mailboxes = Robolectric.buildActivity(SelectMailboxActivity.class, pick).setup().get();
        ListView folders = mailboxes.findViewById(R.id.select_mailbox_lsv);
        shadowOf(folders).performItemClick(0);   // the inbox, the only folder on GreenMail
        // Passes the picker's result code and data to the configure activity, the way the system
        // would when the picker closes.
        shadowOf(select).receiveResult(pick, shadowOf(mailboxes).getResultCode(), shadowOf(mailboxes).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The configure activity must report RESULT_OK, which tells the launcher to keep the
        // widget.
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertNotNull(shadowOf(manager).getViewFor(widgetId).findViewById(R.id.mail_list_view));

        // the host binds the list service with the adapter intent of the widget's views
        Intent adapterIntent = new Intent(context, MailListWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra("extra_account", account.getId().longValue())
                .putExtra("extra_mailbox", inbox.getId2().longValue());
        MailListWidgetService service = Robolectric.buildService(MailListWidgetService.class, adapterIntent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(adapterIntent);
        // The factory loads its rows in onCreate, so getCount is read only after it.
        factory.onCreate();
        assertEquals(1, factory.getCount());
        RemoteViews row = factory.getViewAt(0);
        // Applying the RemoteViews turns the row into real views so its text can be read.
        View rowView = row.apply(context, new FrameLayout(context));
        assertEquals("Weekly plan", ((TextView) rowView.findViewById(R.id.second_line_text)).getText().toString());
        // Releases what the factory holds once the row has been checked.
        factory.onDestroy();
    }

    @Test
    public void accountChosenBeforeTheScreenIsRecreatedConfiguresTheWidget() throws Exception {
        Account2 account = LoggedInAccount.imapWithInbox();
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int widgetId = shadowOf(manager).createWidget(MailListWidget.class, R.layout.widget_mail_list);
        ActivityController<SelectAccountActivity> controller = Robolectric.buildActivity(SelectAccountActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        ListView accounts = controller.get().findViewById(R.id.select_account_lsv);
        int accountRow = indexOf(accounts, account);
        accounts.setSelection(accountRow);
        shadowOf(Looper.getMainLooper()).idle();
        accounts.performItemClick(accounts.getChildAt(accountRow - accounts.getFirstVisiblePosition()), accountRow, 0);
        Intent pick = shadowOf(controller.get()).getNextStartedActivity();
        SelectMailboxActivity mailboxes = Robolectric.buildActivity(SelectMailboxActivity.class, pick).setup().get();
        shadowOf((ListView) mailboxes.findViewById(R.id.select_mailbox_lsv)).performItemClick(0);
        // the configure screen is recreated (e.g. the phone turned) while the mailbox picker is open
        SelectAccountActivity select = controller.recreate().get();
        shadowOf(select).receiveResult(pick, shadowOf(mailboxes).getResultCode(), shadowOf(mailboxes).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The saved widget account is keyed by the widget id, and here it must be the chosen
        // account's id.
        assertEquals(account.getId().longValue(), Preferences.getInstance().getAppWidgetAccount(widgetId));
    }

    /**
     * Returns the first position whose adapter item is the same object as item. If no position
     * matches, it throws an AssertionError that names the item, which fails the test.
     */
    private static int indexOf(ListView list, Object item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == item) {
                return i;
            }
        }
        throw new AssertionError("not listed: " + item);
    }
}
