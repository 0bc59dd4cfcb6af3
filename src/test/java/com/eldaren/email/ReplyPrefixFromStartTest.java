/*
 * Checks the subject a reply gets when the original already starts with a forward prefix. A mail
 * is put on the local server by SMTP and the account is set up by hand. The mail is then opened
 * and answered, and the reply's subject is read back from the server.
 */
package com.eldaren.email;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A reply to a forwarded mail gets "Re: " before the subject's "Fwd: ".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReplyPrefixFromStartTest {
    @Test
    public void replyToAForwardedMailIsPrefixedRe() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            GreenMailUtil.sendTextEmail(StartApp.USER, "friend@example.test", "Fwd: Concert tickets", "See below", mail.getSmtp().getServerSetup());
            StartApp app = new StartApp();
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";tap:OK;tap:item_message;wait:2000;tap:Conversation reply;wait:2000"
                    + ";type:msg_body_text=Count me in;tap:Send;wait:5000");
            // Index 1 because GreenMail keeps received messages in arrival order: the seeded mail
            // is at 0 and the reply sent afterwards is at 1.
            assertEquals("Re: Fwd: Concert tickets", mail.getReceivedMessages()[1].getSubject());
        } finally {
            mail.stop();
        }
    }
}
