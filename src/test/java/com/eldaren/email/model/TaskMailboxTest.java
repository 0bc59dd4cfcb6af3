package com.eldaren.email.model;

import static org.junit.Assert.assertTrue;

import com.eldaren.email.model.meta.MailboxMeta;
import com.eldaren.email.model.meta.TaskMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Tasks folder's record of what the next sync sends to the server. */
@RunWith(RobolectricTestRunner.class)
public class TaskMailboxTest {
    /** A task removed before any sync gave it a server id is no deletion for the server. */
    @Test
    public void aTaskRemovedBeforeItsFirstSyncIsNotSentAsDeleted() {
        MailboxMeta mailboxMeta = new MailboxMeta();
        mailboxMeta.setType(67);
        TaskMailbox mailbox = (TaskMailbox) Mailbox.create(mailboxMeta);
        TaskMeta taskMeta = new TaskMeta();
        taskMeta.setId(1L);
        Task task = Task.create(taskMeta, mailbox);
        mailbox.addTask(task);
        mailbox.removeTask(task, false);
        assertTrue(mailbox.getMaxSyncWindow().getDeleted().isEmpty());
    }
}
