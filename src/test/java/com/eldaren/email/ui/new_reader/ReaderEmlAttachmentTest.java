/*
 * Plays the app from account setup to the reader on a mail that carries a text file, a forwarded
 * .eml and a WAV memo. The mail is built with Jakarta Mail and placed straight into the user's
 * mailbox on the GreenMail server. The setup string and the delivery helper are public, and
 * ReaderMoreTest and ReaderSaveAttachmentTest reuse both. After the list row is opened, the test
 * checks three things in order: the audio view shows, a tap on it starts a player, and two taps on
 * the .eml open a second ReaderActivity.
 */
package com.eldaren.email.ui.new_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.eldaren.email.StartApp;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * From the start command: a mail with a forwarded .eml and a voice memo, opened from the home list;
 * the memo shows in the reader's audio list and a tap plays it; a tap downloads the .eml, the next opens it in a reader
 * of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderEmlAttachmentTest {
    public static final String SETUP = "type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
            + ";key:MENU;tap:Dialog positive label;tap:imap;type:account_server=127.0.0.1;scroll:scroll_container;tap:account_security_type;type:account_port=3143"
            + ";tap:account_security_type_smtp;type:account_server_smtp=127.0.0.1;type:account_port_smtp=3025"
            + ";tap:actionbar_done;wait:3000";

    /**
     * The outer mail has four parts in this order: a plain text body, notes.txt with the text "my
     * notes", forwarded.eml carrying a whole inner message, and memo.wav.
     */
    public static void deliverMailWithEml(GreenMail mail) throws Exception {
        // An empty Properties is enough here, because the session only builds messages and sends
        // nothing.
        Session session = Session.getInstance(new Properties());
        MimeMessage inner = new MimeMessage(session);
        inner.setFrom("old@example.test");
        inner.setSubject("Forwarded one");
        inner.setText("inner body");
        // saveChanges updates the inner message's headers before it is embedded as a part.
        inner.saveChanges();
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("See the files");
        parts.addBodyPart(text);
        MimeBodyPart notes = new MimeBodyPart();
        notes.setText("my notes");
        notes.setFileName("notes.txt");
        parts.addBodyPart(notes);
        MimeBodyPart eml = new MimeBodyPart();
        // The message/rfc822 type makes the part carry the inner MimeMessage itself, so the reader
        // sees it as an attached message.
        eml.setContent(inner, "message/rfc822");
        eml.setFileName("forwarded.eml");
        parts.addBodyPart(eml);
        MimeBodyPart memo = new MimeBodyPart();
        // The memo is 2000 zero bytes typed audio/wav.
        memo.setDataHandler(new jakarta.activation.DataHandler(new jakarta.mail.util.ByteArrayDataSource(new byte[2000], "audio/wav")));
        memo.setFileName("memo.wav");
        parts.addBodyPart(memo);
        MimeMessage outer = new MimeMessage(session);
        outer.setFrom("friend@example.test");
        outer.setRecipients(Message.RecipientType.TO, StartApp.USER);
        outer.setSubject("With files");
        outer.setContent(parts);
        outer.saveChanges();
        // The message goes straight into the user's server mailbox, with no SMTP step, so it is
        // there when the app first syncs.
        mail.getUserManager().getUser(StartApp.USER).deliver(outer);
    }

    /**
     * Searches the view tree depth first and returns true at the first view of the given type that
     * isShown. isShown also requires every ancestor to be visible, so a view inside a hidden
     * container does not count.
     */
    private static boolean shows(android.view.View view, Class<?> type) {
        if (type.isInstance(view) && view.isShown()) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void emlAttachmentOpensInItsOwnReader() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            deliverMailWithEml(mail);
            StartApp app = new StartApp();
            app.start();
            // OK closes whatever the finished setup leaves open, and tapping item_message opens
            // the only mail in the reader.
            app.play(SETUP + ";tap:OK;tap:item_message;wait:2000");
            Activity reader = app.top();
            // the audio attachment is in the reader's audio list, the others in its file list
            assertTrue(app.shows("notes.txt") && !app.shows("memo.wav"));
            assertTrue(shows(reader.getWindow().getDecorView(), AudioAttachmentView.class));
            // a tap on the memo downloads it and plays it
            app.play("tap:voice_attachments;wait:500");
            // Passes if any player StartApp has recorded is in the STARTED state after the tap.
            assertTrue(StartApp.PLAYERS.stream().anyMatch(player -> player.getState() == ShadowMediaPlayer.State.STARTED));
            // the first tap downloads the attachment, the second opens it
            app.play("tap:forwarded.eml;wait:3000;tap:forwarded.eml;wait:3000");
            // assertNotSame proves that a new activity came on top, and the class check proves
            // that it is a reader.
            assertNotSame(reader, app.top());
            assertEquals(ReaderActivity.class, app.top().getClass());
            assertTrue("the .eml's own subject shows", app.shows("Forwarded one"));
        } finally {
            mail.stop();
        }
    }
}
