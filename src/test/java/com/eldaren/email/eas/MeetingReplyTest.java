/*
 * Delivers a meeting request set one day ahead, sets up the account and opens the message. It then
 * checks the invitation card's place, the calendar intent the card sends, and the Accept reply the
 * server records. A calendar activity with a VIEW filter is registered first, so the intent
 * resolves and app.texts() logs it as leaving for another app.
 */
package com.eldaren.email.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.eldaren.email.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.eas.EasServerStandIn;

/**
 * Meeting reply (job 29): a meeting request synced from the server shows its invitation card in
 * the reader (MeetingInvitationView), Invite calendar opens the calendar at its start, and Accept
 * reaches the server as MeetingResponse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeetingReplyTest {
    @Test
    public void acceptingTheInvitationCardRepliesToTheServer() throws Exception {
        EasServerStandIn server = new EasServerStandIn(StartApp.USER, StartApp.PASSWORD);
        server.start();
        try {
            // One day ahead is 86400000 ms (24 × 60 × 60 × 1000), and the meeting lasts 3600000
            // ms, one hour; the same start value reappears in the calendar URI.
            long start = System.currentTimeMillis() + 86400000L;
            // The server returns the meeting's id, and that id is used at the end to read back the
            // response.
            String id = server.deliverMeetingRequest("boss@example.test", "Planning", start, start + 3600000L, "Room 7");
            StartApp app = new StartApp();
            app.start();
            ExchangeAccount.setUp(app, server, StartApp.PASSWORD);
            app.play("tap:OK;tap:Planning;idle");
            assertTrue("the card shows the meeting's place", app.shows("Room 7"));

            // the phone's calendar app takes its time links: Invite calendar opens it at the start
            ComponentName calendar = new ComponentName("com.android.calendar", "com.android.calendar.AllInOne");
            shadowOf(app.top().getPackageManager()).addActivityIfNotPresent(calendar);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("content");
            filter.addDataAuthority("com.android.calendar", null);
            shadowOf(app.top().getPackageManager()).addIntentFilterForActivity(calendar, filter);
            app.play("tap:invite_calendar;idle");
            String texts = app.texts();
            assertTrue(texts, texts.contains("== to another app: android.intent.action.VIEW | type null | data content://com.android.calendar/time/" + start));

            app.play("tap:accept;wait:3000;idle");
            // After the Accept tap, the server has recorded "1" as this meeting's response.
            assertEquals("1", server.getMeetingResponse(id));
        } finally {
            server.stop();
        }
    }
}
