package com.eldaren.email.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.LoggedInAccount;
import com.eldaren.email.model.Account2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.ui.list.info.StatusItem;
import com.eldaren.email.ui.search.SearchActivity;
import com.eldaren.email.ui.search.SearchField;
import com.eldaren.email.ui.search.SearchResultFragment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A message added to the store is indexed (IndexWorker into the Lucene index) and the search
 * screen, opened as HomeActivity opens it (SearchActivity.start), finds it by the start of a word
 * on the chosen field; the submitted query is then offered back as a recent-query suggestion.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private Account2 account;
    /** The search screen in front; the phone pauses it (its results unbind) when it is left. */
    private ActivityController<SearchActivity> shown;

    /** A stored message, once IndexWorker has written it to the index. */
    @Before
    public void storeAMessage() throws Exception {
        account = LoggedInAccount.imapWithInbox();
        String eml = "From: Alice Smith <alice@localhost>\r\nTo: user@localhost\r\nSubject: Quarterly report\r\n"
                + "Message-ID: <report@localhost>\r\nContent-Type: text/plain\r\n\r\nFigures inside.\r\n";
        MessageItem message = ModelFactory.getInstance().parseEml(
                new ByteArrayInputStream(eml.getBytes(StandardCharsets.US_ASCII)), account.findInbox());
        assertNotNull(message);
        // IndexWorker marks a message with this flag once it has written it to the index
        for (int i = 0; i < 100 && !message.hasFlag(Integer.MIN_VALUE); i++) {
            Thread.sleep(50);
        }
    }

    @After
    public void leaveSearch() {
        if (shown != null) {
            shown.pause();
        }
    }

    /** Opens the search screen as HomeActivity does, picks the field and submits the query. */
    private SearchActivity search(SearchField field, String query) throws InterruptedException {
        leaveSearch();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        SearchActivity.start(home, account.getId());
        shown = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        SearchActivity search = shown.get();
        ((Spinner) search.findViewById(R.id.search_field_spinner)).setSelection(field.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery(query, true);
        SearchResultFragment results = (SearchResultFragment) search.getSupportFragmentManager().findFragmentByTag("search_result");
        // the footer syncs until the search reports its end
        for (int i = 0; i < 100 && results.getAdapter().getFooter().getState() == StatusItem.State.SYNCING; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return search;
    }

    @Test
    public void storedMessageIsFoundBySearchScreenAndQueryIsSuggestedAgain() throws Exception {
        SearchActivity search = search(SearchField.ALL, "quarter");
        assertNotNull("the search screen did not list the message", findText(search.getWindow().getDecorView(), "Quarterly report"));

        // the query SearchSuggestAdapter makes (Robolectric's SearchManager gives it no SearchableInfo)
        Uri uri = Uri.parse("content://" + EmailSearchSuggestionsProvider.AUTHORITY + "/search_suggest_query?limit=10");
        try (Cursor cursor = search.getContentResolver().query(uri, null, " ?", new String[]{"qua"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("quarter", cursor.getString(cursor.getColumnIndexOrThrow("suggest_text_1")));
        }
    }

    @Test
    public void searchOnOneFieldMatchesOnlyThatField() throws Exception {
        assertNotNull(findText(search(SearchField.FROM, "alice").getWindow().getDecorView(), "Quarterly report"));
        assertNull(findText(search(SearchField.FROM, "quarter").getWindow().getDecorView(), "Quarterly report"));
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
