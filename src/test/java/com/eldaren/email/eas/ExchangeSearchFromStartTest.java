package com.eldaren.email.eas;

import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.writer.recipient.Recipient;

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
        server.start();
        try {
            StartApp app = new StartApp();
            app.start();
            ExchangeAccount.setUp(app, server, StartApp.PASSWORD);
            app.play("tap:OK;menu:home_more;tap:Setting actionbar title;wait:1000;tap:Example;wait:1000");
            assertTrue(app.shows("Account setting ooo"));
            app.play("back;back;wait:2000;tap:Compose;wait:2000;type:msg_to=Lovel;wait:3000");
            // what the To field's completion list offers
            ListAdapter found = field(app.top().findViewById(R.id.msg_to)).getAdapter();
            boolean ada = false;
            for (int i = 0; i < found.getCount(); i++) {
                ada |= found.getItem(i) instanceof Recipient && "ada@corp.example.test".equals(((Recipient) found.getItem(i)).getAddress());
            }
            assertTrue(ada);
        } finally {
            server.stop();
        }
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
