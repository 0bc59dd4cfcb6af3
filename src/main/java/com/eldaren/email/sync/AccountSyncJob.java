/*
 * Caches a mailbox's sync window for a sync job and decides whether the sync runs at all. The
 * constructor copies the window from the mailbox, getCachedState re-reads it from the mailbox only
 * while the cache still holds -2, and setCachedState writes a new value to both the cache and the
 * mailbox inside a unit of work. doMailboxWork checks the task priority and the account's auto
 * sync settings, then calls the subclass's syncMessages and reports false only when a cancel was
 * requested while it ran.
 */
package com.eldaren.email.sync;

import com.eldaren.email.eas.EasSyncException;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.RetryException;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.UnitOfWork;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.task.Task;

import java.io.IOException;

/**
 * Base class for mailbox sync jobs that keep track of the mailbox's sync window.
 */
public abstract class AccountSyncJob extends MailboxJob {
   /**
    * Last known sync window; it starts as the mailbox's value and may be -2 until a real value is
    * set.
    */
   private int cachedState;

   public AccountSyncJob(Mailbox mailbox) {
      super(mailbox);
      cachedState = mailbox.getSyncWindow();
   }

   // -2 marks a sync window that has not been set yet
   protected boolean isUnset() {
      return getMailbox().getSyncWindow() == -2;
   }

   public int getCachedState() {
      // Once the cache holds a real value it is returned as is, even if the mailbox's window later
      // changes elsewhere.
      if (cachedState == -2) {
         if (cachedState != getMailbox().getSyncWindow()) {
            cachedState = getMailbox().getSyncWindow();
         }
      }
      return cachedState;
   }

   protected void setCachedState(int state) {
      // Passing -2 is ignored, so this method can never reset the cache or the mailbox back to
      // unset.
      if(state != -2) {
         cachedState = state;
         UnitOfWork.begin();
         try {
            // This test runs before setSyncWindow below, so the account value is set only when an
            // inbox window goes from unset to a value for the first time.
            if (getMailbox().getSyncWindow() == -2 && getMailbox().isInbox()) {
               getAccount().setSyncWindowChecked(state);
            }
            getMailbox().setSyncWindow(state);
         } finally {
            // Commit sits in finally, so the unit of work is closed even when one of the setters
            // throws.
            UnitOfWork.current().commit();
         }
      }
   }

   @Override
   protected boolean doMailboxWork() throws LoginException, MailException, StorageException, RemoteException2, RetryException,
         ConfigException, ProtocolException2, EasStatusException, EasSyncException, ImapException, PopServerException,
         PopParseException, StoreException, LoginSecurityException, IOException {
      boolean result = true;
      // && binds tighter than ||. UI priority or higher always syncs; lower priorities (a poll)
      // sync only while the account's mail auto sync is on and background sync is allowed.
      // Skipping the sync still returns true.
      if (getPriority().getValue() >= Task.TaskPriority.UI.getValue()
            || getAccount().isEmailAutoSync()
            && PlatformServices.getInstance().isBackgroundSyncAllowed(getAccount())) {
         syncMessages();
         if (isCancelRequested()) {
            result = false;
         }
      }
      return result;
   }

   protected abstract void syncMessages() throws LoginException, MailException, StorageException, RemoteException2,
         RetryException, ConfigException, ProtocolException2, EasStatusException, EasSyncException, ImapException,
         PopServerException, PopParseException, StoreException, LoginSecurityException, IOException;
}
