/*
 * Writes two HTML messages with mailto links, delivers them before the app starts, opens Note two,
 * swipes the pager, and then checks which page texts lists first and which link the finger
 * reaches.
 */
package com.eldaren.email;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 25, 36: after a swipe in the reader, the finger reaches the page that shows, not the pager's
 * neighbour pages (README "Start"), and texts lists the shown page first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderShownPageFromStartTest {
    @Test
    public void linkAfterSwipeIsTheShownMails() throws Exception {
        StartApp app = new StartApp();
        // The servers are set on the app before start, because the deliver steps below run before
        // it.
        app.mail = StartApp.servers();
        try {
            for (String n : new String[]{"one|14", "two|15"}) {
                String[] p = n.split("\\|");
                Path eml = Files.createTempFile("page", ".eml");
                // CRLF ends each header, and an empty line parts the headers from the body.
                Files.writeString(eml, "From: ann@example.test\r\nTo: " + StartApp.USER + "\r\nSubject: Note " + p[0] + "\r\nDate: " + p[1]
                        + " Dec 2026 10:00:00 +0000\r\nContent-Type: text/html\r\n\r\n<a href=\"mailto:" + p[0] + "@example.test\">Write " + p[0] + "</a>\r\n");
                app.play("deliver:" + eml);
            }
            app.start();
            app.play(SettingsFromStartTest.MANUAL_SETUP + ";back;tap:Note two;wait:3000;swipe:reader_view_pager;wait:2000");
            String texts = app.texts();
            int shown = texts.indexOf("[page] Note one");
            // If Note two's page is missing, indexOf gives -1 and shown < -1 fails, so both pages
            // must be listed.
            assertTrue(texts, shown >= 0 && shown < texts.indexOf("[page] Note two"));
            // The link is only in Note one, so reaching it shows that the tap went to the page
            // shown after the swipe.
            app.play("link:Write one;wait:2000");
            assertTrue(app.shows("one@example.test"));
        } finally {
            app.mail.stop();
        }
    }
}
