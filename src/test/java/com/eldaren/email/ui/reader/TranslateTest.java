package com.eldaren.email.ui.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.reader.widget.MessageView;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import standin.cloud.CloudServiceStandIn;

/**
 * Translate in the reader, played from the start as a user does (StartApp): the message's
 * options offer translation, the cloud stand-in answers, and the reader shows the translation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TranslateTest {
    private GreenMail mail;
    private CloudServiceStandIn cloud;

    @Before
    public void setUp() throws Exception {
        mail = StartApp.servers();
        cloud = StartApp.cloud();
    }

    @After
    public void tearDown() {
        mail.stop();
        cloud.stop();
    }

    @Test
    public void readerShowsTheTranslation() throws Exception {
        GreenMailUtil.sendTextEmail(StartApp.USER, "friend@example.test", "Bonjour", "Le train part à midi", mail.getSmtp().getServerSetup());
        StartApp app = new StartApp();
        app.start();
        app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                + ";tap:next;wait:5000;tap:OK;tap:item_message;wait:2000;tap:message_ops;tap:Translate action;wait:3000");
        // the stand-in's translation (the text marked with the phone's language) is the page of
        // the message's web view (Robolectric runs no page script, which would show the web view)
        String page = page(app.top().getWindow().getDecorView());
        assertTrue(page, page.contains("[en] Le train part &#224; midi"));

        // translating back renders the original again
        app.play("tap:message_ops;tap:Translate back action;wait:3000");
        page = page(app.top().getWindow().getDecorView());
        assertTrue(page, page.contains("Le train part &#224; midi") && !page.contains("[en]"));
    }

    private static String page(View view) {
        if (view instanceof MessageView && view.isShown()) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf(((MessageView) view).getMessageWebView()).getLastLoadDataWithBaseURL();
            return data == null ? null : data.data;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String page = page(((ViewGroup) view).getChildAt(i));
            if (page != null) {
                return page;
            }
        }
        return null;
    }
}
