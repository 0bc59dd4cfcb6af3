package com.eldaren.email.ui.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldaren.email.PhoneRunner;
import com.eldaren.email.StartApp;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.ui.new_reader.ReaderEmlAttachmentTest;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.map.MapServerStandIn;

/**
 * From the start command (job 37, location): with a position fix, the composer's location
 * attachment puts the place's address and its static map (from the mapServer setting's host) into
 * the message, which is sent. The fix comes after a long wait, on the phone's clock.
 */
@RunWith(PhoneRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationAttachFromStartTest {
    @Test
    public void thePositionIsAttachedAndSent() throws Exception {
        GreenMail mail = StartApp.servers();
        StartApp.maps = new MapServerStandIn();
        StartApp.maps.start();
        try {
            Preferences.getInstance().setMapServer(StartApp.maps.getBaseUrl());
            StartApp app = new StartApp();
            app.start();
            app.play(ReaderEmlAttachmentTest.SETUP + ";tap:OK;wait:600000;tap:Compose;wait:2000;position:48.8584,2.2945|Champ de Mars, Paris"
                    + ";tap:iv_add_attachment;wait:500;tap:Add attachment location;wait:3000");
            assertTrue(StartApp.maps.getRequests().toString(), StartApp.maps.getRequests().stream().anyMatch(r -> r.contains("size=300x300")));
            app.play("type:msg_to=bob@example.test,;type:msg_subject=Where I am;menu:menu_send;wait:5000");
            assertEquals(1, mail.getReceivedMessages().length);
            assertTrue(String.valueOf(mail.getReceivedMessages()[0].getContent()).contains("Champ de Mars, Paris"));
        } finally {
            StartApp.maps.stop();
            mail.stop();
        }
    }
}
