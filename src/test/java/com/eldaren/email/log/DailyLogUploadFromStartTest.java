package com.eldaren.email.log;

import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.eldaren.email.ui.new_reader.ReaderEmlAttachmentTest;
import com.icegreen.greenmail.util.GreenMail;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.cloud.CloudServiceStandIn;

/**
 * From the start command (job 53): on Wi-Fi, with the online log on (the cloud's answer to the
 * setup), the log that the process began a day ago is rotated when the app starts anew and goes
 * up to the cloud. The day passes on the log's own clock, the start time its file's name bears
 * (as after wait:86500000).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyLogUploadFromStartTest {
    @Test
    public void yesterdaysLogGoesUpAfterARestart() throws Exception {
        GreenMail mail = StartApp.servers();
        CloudServiceStandIn cloud = StartApp.cloud();
        try {
            StartApp app = new StartApp();
            app.play("wifi");
            app.start();
            app.play(ReaderEmlAttachmentTest.SETUP);
            String yesterday = new java.text.SimpleDateFormat("yyMMdd_HHmmss").format(System.currentTimeMillis() - 25 * 3600000L);
            File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
            for (File log : dir.listFiles((d, name) -> name.startsWith("LocalCache_OnlineLog_"))) {
                assertTrue(log.renameTo(new File(dir, "LocalCache_OnlineLog_" + yesterday + ".txt")));
            }
            app.play("restart;idle;wait:5000");
            String arrived = String.join("\n", cloud.getArrived());
            assertTrue(arrived, arrived.contains("/api/UploadLog {DeviceApp=1"));
        } finally {
            cloud.stop();
            mail.stop();
        }
    }
}
