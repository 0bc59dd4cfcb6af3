/*
 * Shares two temporary files with a text into the composer, sends the mail, then checks the
 * server's Sent folder. The folder must hold exactly one message with the typed subject and a
 * multipart body of three parts. The GreenMail servers and the cloud service are fields so that
 * tearDown can stop both after the test, whether it passes or fails.
 */
package com.eldaren.email;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.store.StoredMessage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import jakarta.mail.Multipart;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A mail composed from two shared files (job 31) files its Sent copy, with both files, on the server. */
@RunWith(PhoneRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SentCopyKeepsFilesFromStartTest {
    private final StartApp app = new StartApp();
    private standin.cloud.CloudServiceStandIn cloud;

    @After
    public void tearDown() {
        app.mail.stop();
        cloud.stop();
    }

    @Test
    public void sentCopyCarriesTheFiles() throws Exception {
        app.mail = StartApp.servers();
        cloud = StartApp.cloud();
        // The files get content before the play starts, so the share step finds them filled.
        File plan = File.createTempFile("plan", ".txt");
        File sheet = File.createTempFile("sheet", ".csv");
        Files.write(plan.toPath(), "Plan for Friday".getBytes());
        Files.write(sheet.toPath(), "a,b\n1,2\n".getBytes());
        app.play("type:account_email=" + StartApp.USER + ";type:account_password_editor=" + StartApp.PASSWORD
                + ";tap:next;wait:5000;tap:OK;share:" + plan + "," + sheet + "|Hello;wait:2000;type:msg_to=bob@example.test,"
                + ";type:msg_subject=Two files;menu:menu_send;wait:30000;pull;wait:10000");
        List<String> sent = new ArrayList<>();
        for (StoredMessage message : app.mail.getManagers().getImapHostManager()
                .getFolder(app.mail.getUserManager().getUser(StartApp.USER), "Sent").getMessages()) {
            // Subject and part count are joined into one string per message, so the list
            // comparison catches a missing copy, a duplicate or a lost part in a single check.
            sent.add(message.getMimeMessage().getSubject() + " " + ((Multipart) message.getMimeMessage().getContent()).getCount());
        }
        // Three parts are expected: the text body and the two files.
        assertEquals(List.of("Two files 3"), sent);
    }
}
