/*
 * Sets up an IMAP account through the UI against a local GreenMail server and reads the home list
 * back as row subjects. SETUP and the static helpers are shared with the other home tests: deliver
 * and message build dated mail in the user's inbox, flags reads a message's server flags, pull
 * drags a finger down a view, and rows collects the visible subjects. The test here checks that
 * rows come newest first and that a pull brings new mail in on top.
 */
package com.eldaren.email.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.list.view.MessageListItemView;
import com.icegreen.greenmail.util.GreenMail;

import com.icegreen.greenmail.store.StoredMessage;

import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The home list from the start command: an IMAP account on GreenMail, mail delivered by another
 * sender, the rows as the user sees them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeListTest {
    /**
     * Steps for app.play, split by semicolons; the IMAP port 3143 and SMTP port 3025 on the
     * loopback address must match where StartApp.servers listens, or the account setup cannot
     * connect.
     */
    static final String SETUP = "type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
            + ";key:MENU;tap:Dialog positive label;tap:imap;type:account_server=127.0.0.1;scroll:scroll_container;tap:account_security_type;type:account_port=3143"
            + ";tap:account_security_type_smtp;type:account_server_smtp=127.0.0.1;type:account_port_smtp=3025"
            + ";tap:actionbar_done;wait:3000";

    /** Delivers a message from another sender, dated hoursAgo hours back. */
    static void deliver(GreenMail mail, String from, String subject, int hoursAgo) throws Exception {
        mail.getUserManager().getUserByEmail(StartApp.USER).deliver(message(from, StartApp.USER, subject, hoursAgo));
    }

    static MimeMessage message(String from, String to, String subject, int hoursAgo) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
        message.setFrom(new InternetAddress(from));
        message.setRecipients(jakarta.mail.Message.RecipientType.TO, to);
        message.setSubject(subject);
        // The long literal makes the product long: 1440 hours is 5,184,000,000 ms, past the int
        // maximum of 2,147,483,647.
        message.setSentDate(new Date(System.currentTimeMillis() - hoursAgo * 3600_000L));
        message.setText("Text of " + subject);
        return message;
    }

    /** The flags GreenMail holds for the inbox message with the subject. */
    static Flags flags(GreenMail mail, String subject) throws Exception {
        // The first inbox message whose subject matches wins, so each test gives every message its
        // own subject.
        for (StoredMessage message : mail.getManagers().getImapHostManager()
                .getInbox(mail.getUserManager().getUserByEmail(StartApp.USER)).getMessages()) {
            if (subject.equals(message.getMimeMessage().getSubject())) {
                return message.getFlags();
            }
        }
        // An empty Flags for a missing subject makes every contains check false instead of
        // throwing.
        return new Flags();
    }

    /** A finger drawn down the view, as a pull to refresh. */
    static void pull(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves every 40 px from y 40 down to the height, each timed y ms after the press; a 600
        // px view gets 15 moves, then the release at the bottom one second in.
        for (int y = 40; y <= view.getHeight(); y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, view.getHeight(), 0));
    }

    /** The subjects of the list's rows, top to bottom. */
    static List<String> rows(StartApp app) {
        RecyclerView list = (RecyclerView) app.top().findViewById(R.id.listView);
        List<String> subjects = new ArrayList<>();
        // Only laid-out children are visited, so rows scrolled off screen are left out, and
        // children that are not message rows, such as a footer, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof MessageListItemView) {
                subjects.add(((TextView) list.getChildAt(i).findViewById(R.id.second_line_text)).getText().toString());
            }
        }
        return subjects;
    }

    @Test
    public void rowsComeNewestFirstOneAMessage() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            deliver(mail, "bob@example.test", "Older", 30);
            deliver(mail, "carol@example.test", "Newest", 1);
            deliver(mail, "bob@example.test", "Middle", 5);
            StartApp app = new StartApp();
            app.start();
            app.play(SETUP);
            // Delivered as 30, 1 and 5 hours back, the rows must come sorted by date, not by order
            // of arrival.
            assertEquals(Arrays.asList("Newest", "Middle", "Older"), rows(app));
            // bodies not fetched yet are not told as empty
            assertFalse(app.shows(app.top().getString(R.string.mainlist_empty_snippet)));

            // mail that arrives later comes with a pull on the list, on top
            deliver(mail, "dave@example.test", "Latest", 0);
            pull(app.top().findViewById(R.id.pull_to_refresh_container));
            // Real time passes for the refresh, then an app wait, before the list is read again.
            Thread.sleep(6000);
            app.play("wait:2000");
            assertEquals(Arrays.asList("Latest", "Newest", "Middle", "Older"), rows(app));
        } finally {
            mail.stop();
        }
    }

}
