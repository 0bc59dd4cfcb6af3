package com.eldaren.email;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.eldaren.email.ui.new_reader.ReaderEmlAttachmentTest;
import com.eldaren.email.ui.writer.ComposeDraft;
import com.eldaren.email.ui.writer.MessageComposeFragment;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/** From the start command, with two accounts: two chosen files, then the other account picked as sender, which the composer's kept state names; each file is sent with its own content. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwitchSenderFilesFromStartTest {
    @Test
    public void filesKeepTheirContentWhenTheSenderChanges() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.mail = mail;
            app.start();
            String setup = ReaderEmlAttachmentTest.SETUP;
            // the From picker lists the phone's contacts: the first account's address is one
            app.play("user:kim@example.test;contact:Work Self|" + StartApp.USER + ";push:pom.xml;push:README.md;" + setup
                    + ";back;drawer;tap:add_account_view;wait:1000;" + setup.replace(StartApp.USER, "kim@example.test")
                    + ";tap:Compose;wait:2000;tap:iv_add_attachment;wait:500;tap:Add attachment file;wait:1000;tap:Download;wait:500"
                    + ";tap:pom.xml;wait:500;tap:README.md;wait:500;tap:Chooser file list complete;wait:1000"
                    + ";tap:account_name_text;wait:2000;tap:" + StartApp.USER + ";wait:2000");
            // the state the system keeps, as a parcel, for a composer it stops names the chosen sender
            Fragment composer = null;
            for (Fragment f : ((FragmentActivity) app.top()).getSupportFragmentManager().getFragments()) {
                if (f instanceof MessageComposeFragment) composer = f;
            }
            Bundle state = new Bundle();
            composer.onSaveInstanceState(state);
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(state);
            parcel.setDataPosition(0);
            Bundle kept = parcel.readBundle(composer.getClass().getClassLoader());
            assertEquals(StartApp.USER, kept.<ComposeDraft>getParcelable("savedComposeData").getAccount().getRemoteId());
            app.play("type:msg_to=bob@example.test,;type:msg_subject=Two files;menu:menu_send");
            // the send waits out its 5 s undo hold: a second on every clock at a time until the mail is in, at most 30
            for (int i = 0; i < 30 && mail.getReceivedMessages().length == 0; i++) {
                app.play("wait:1000");
            }
            MimeMessage[] received = mail.getReceivedMessages();
            assertEquals(1, received.length);
            assertEquals(StartApp.USER, received[0].getFrom()[0].toString());
            MimeMultipart parts = (MimeMultipart) received[0].getContent();
            assertEquals(3, parts.getCount());
            for (int i = 1; i <= 2; i++) {
                String name = parts.getBodyPart(i).getFileName();
                assertEquals(name, new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(name)), "UTF-8"),
                        new String(parts.getBodyPart(i).getInputStream().readAllBytes(), "UTF-8"));
            }
        } finally {
            mail.stop();
        }
    }
}
