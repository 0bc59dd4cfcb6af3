package com.eldaren.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.eldaren.himail.R;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMail;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Folder editing from the README start (Settings, the account, edit folders): a system folder
 * offers no rename, a folder of the user's is renamed on the server and in the list, and deleted
 * into the Trash.
 * (An account set up here stays in the app's singletons, so the test has its class's JVM alone.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditFolderFromStartTest {
    @Test
    public void userFolderIsRenamedAndInboxIsNot() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.mail = mail;
            app.start();
            String rename = app.top().getString(R.string.edit_folder_rename_folder);
            app.play("folder:Work;" + SettingsFromStartTest.MANUAL_SETUP + ";tap:OK;menu:home_more;tap:" + app.top().getString(R.string.setting_actionbar_title)
                    + ";tap:Example;tap:account_setting_edit_folder;tap:INBOX");
            assertFalse("the inbox is a system folder", app.shows(rename));
            app.play("tap:Dialog negative label;tap:Work");
            assertTrue(app.shows(rename));
            app.play("tap:" + rename + ";type:editor=Archive 2026;tap:Dialog positive label;wait:3000");
            assertEquals("[INBOX, Sent, Drafts, Trash, Junk, Archive 2026]", names(mail));
            assertTrue(app.shows("Archive 2026"));
            app.play("tap:Archive 2026;tap:" + app.top().getString(R.string.edit_folder_delete_folder) + ";tap:Dialog positive label;wait:3000");
            assertEquals("a deleted folder goes under Trash", "[INBOX, Sent, Drafts, Trash, Junk, Trash/Archive 2026]", names(mail));
        } finally {
            mail.stop();
        }
    }

    private static String names(GreenMail mail) throws Exception {
        List<String> names = new ArrayList<>();
        for (MailFolder folder : mail.getManagers().getImapHostManager().listMailboxes(mail.getUserManager().getUser(StartApp.USER), "*")) {
            names.add(folder.getName());
        }
        return names.toString();
    }
}
