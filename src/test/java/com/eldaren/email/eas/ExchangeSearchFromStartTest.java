package com.eldaren.email.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.writer.recipient.Recipient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.eldaren.himail.R;
import standin.eas.EasServerStandIn;

/**
 * From the start command: an Exchange server that searches (OPTIONS lists Search) gets the account
 * settings' out-of-office row (job 47); the composer looks a typed name up in its address list
 * (GAL, jobs 35/38).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExchangeSearchFromStartTest {
    @Test
    public void outOfOfficeShowsAndTheAddressListIsSearched() throws Exception {
        EasServerStandIn server = new EasServerStandIn(StartApp.USER, StartApp.PASSWORD);
        server.addGalEntry("Ada Lovelace", "ada@corp.example.test", null, null);
        server.addGalEntry("Ben Lovell", "ben@corp.example.test", null, null);
        server.start();
        try {
            StartApp app = new StartApp();
            app.start();
            ExchangeAccount.setUp(app, server, StartApp.PASSWORD);
            app.play("tap:OK;menu:home_more;tap:Setting actionbar title;wait:1000;tap:Example;wait:1000");
            assertTrue(app.shows("Account setting ooo"));
            app.play("back;back;wait:2000;tap:Compose;wait:2000;type:msg_to=Lovel;wait:3000");
            // what the To field's completion list offers: both matches, no "load more" row after them
            ListAdapter found = field(app.top().findViewById(R.id.msg_to)).getAdapter();
            assertTrue(rows(found).contains("ada@corp.example.test"));
            assertEquals(rows(found).toString(), -1, rows(found).indexOf("load more"));
            // more than a page (20) of matches: "load more" after the first 20; its tap brings the other 3, each once
            List<String> moss = new ArrayList<>();
            for (int i = 0; i < 23; i++) {
                moss.add("kai" + i + "@corp.example.test");
                server.addGalEntry("Kai Moss" + (char) ('a' + i), moss.get(i), null, null);
            }
            app.play("type:msg_to=Moss;wait:3000");
            assertEquals(20, rows(found).indexOf("load more"));
            found.getView(20, null, null).performClick();
            app.play("wait:3000");
            List<String> rows = rows(found);
            Collections.sort(moss);
            Collections.sort(rows);
            assertEquals(moss, rows);
        } finally {
            server.stop();
        }
    }

    /** The list's rows: each person's address, "load more" for the row after them. */
    private static List<String> rows(ListAdapter list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItem(i) instanceof Recipient ? ((Recipient) list.getItem(i)).getAddress() : "load more");
        }
        return rows;
    }

    private static AutoCompleteTextView field(android.view.View v) {
        if (v instanceof AutoCompleteTextView) {
            return (AutoCompleteTextView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                AutoCompleteTextView inside = field(((android.view.ViewGroup) v).getChildAt(i));
                if (inside != null) {
                    return inside;
                }
            }
        }
        return null;
    }
}
