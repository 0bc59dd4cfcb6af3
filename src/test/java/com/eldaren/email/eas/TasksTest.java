package com.eldaren.email.eas;

import static org.junit.Assert.assertEquals;

import com.eldaren.email.StartApp;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.sync.model.Attachment;
import com.eldaren.email.sync.model.AttachmentHolder;
import com.eldaren.email.ui.task.editor.TaskEditorActivity;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.eas.EasServerStandIn;

/**
 * Tasks (job 24): the Exchange account's Tasks folder lists the server's tasks, and a task edited
 * in TaskEditorActivity reaches the server as a Sync Change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TasksTest {
    @Test
    public void serverTasksAreListedAndAnEditReachesTheServer() throws Exception {
        EasServerStandIn server = new EasServerStandIn(StartApp.USER, StartApp.PASSWORD);
        server.start();
        try {
            server.addTask("Buy milk", System.currentTimeMillis() + 86400000L);
            StartApp app = new StartApp();
            app.start();
            ExchangeAccount.setUp(app, server, StartApp.PASSWORD);
            Account2 account = (Account2) ExchangeAccount.account();
            Mailbox tasks = account.findTasksFolder();
            account.setSyncTask(true); // the account setting "sync tasks", which syncs the Tasks folder
            app.play("wait:3000;idle");
            List<Attachment> listed = ((AttachmentHolder) tasks).getAttachments();
            assertEquals(1, listed.size());

            TaskEditorActivity.start(app.top(), account.getId(), tasks.getId2(), listed.get(0).getId2());
            app.play("idle;type:subject_editor=Buy oat milk;tap:actionbar_done;wait:3000;idle");
            assertEquals(Collections.singletonList("Buy oat milk"), server.getSubjects("8"));
        } finally {
            server.stop();
        }
    }
}
