package com.eldaren.email.ui.reader;

import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.cloud.CloudServiceStandIn;

/**
 * Translate in the reader, played from the start as a user does (StartApp): the message's
 * options offer translation, the cloud stand-in answers, and the reader shows the translation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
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
                + ";tap:next;wait:5000;tap:item_message;wait:2000;texts;tap:message_ops;texts;tap:Translate action;wait:3000;texts");
        assertTrue(app.shows("Le train part à midi"));
    }
}
