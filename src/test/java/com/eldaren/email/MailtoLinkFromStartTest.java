/*
 * Writes an HTML mail whose only link is a mailto: URL with an encoded subject, delivers it before
 * the app starts, follows the link into the composer, sends to two recipients, then counts how
 * often the "received" step reports the subject in console output captured around that one step.
 */
package com.eldaren.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A tap on a mailto: link in a mail (job 36) opens the composer with its address and subject; the
 * mail sent to two recipients is received once (the received step, jobs 35, 40).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailtoLinkFromStartTest {
    @Test
    public void theLinksAddressIsWrittenToAndReceivedOnce() throws Exception {
        StartApp app = new StartApp();
        app.mail = StartApp.servers();
        try {
            java.nio.file.Path eml = java.nio.file.Files.createTempFile("link", ".eml");
            // CRLF line ends and an empty line part the headers from the body; %20 in the query
            // decodes to a space, giving the "Two seats" checked below.
            java.nio.file.Files.writeString(eml, "From: events@club.example.test\r\nTo: " + StartApp.USER + "\r\nSubject: Concert\r\n"
                    + "Content-Type: text/html\r\n\r\n<p><a href=\"mailto:carol@club.example.test?subject=Two%20seats\">Write to Carol</a></p>\r\n");
            app.play("deliver:" + eml);
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";back;tap:Concert;wait:3000;link:Write to Carol;wait:2000");
            assertTrue(app.shows("carol@club.example.test") && app.shows("Two seats"));
            // Adds a second address after the link's; the trailing comma closes the last token.
            app.play("type:msg_to=carol@club.example.test,dan@example.test,;menu:menu_send;wait:6000");
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            java.io.PrintStream console = System.out;
            // Output goes to a buffer only while "received" runs and is restored in finally, so
            // later printing reaches the console again.
            System.setOut(new java.io.PrintStream(out, true));
            try {
                app.play("received");
            } finally {
                System.setOut(console);
            }
            // With limit -1 trailing empty strings stay, so pieces minus one counts occurrences
            // even at the end: "a== received: Two seats" splits into "a" and "", giving 1, where
            // the default limit would give 0.
            assertEquals(out.toString(), 1, out.toString().split("== received: Two seats", -1).length - 1);
        } finally {
            app.mail.stop();
        }
    }
}
