/*
 * Adds a date window to AccountSyncJob for jobs that pull remote messages: syncMessages only
 * delegates to the subclass's fetchRemoteMessages, and the helpers compare local messages and
 * server uids against the earliest time SyncOptions derives from the cached sync window.
 * removeInvalidMessages prunes local messages that no longer belong, and findUnSyncedMessages
 * lists server uids still to fetch. isMessageInRange and getRangeStartMillis share one cached
 * range start that is recomputed only when the sync window changes.
 */
package com.eldaren.email.sync;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.SyncOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class DateRangeSyncJob extends AccountSyncJob {
   /**
    * Used only to format the timestamps in trace messages about messages outside the range.
    */
   private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.US);

   /**
    * -1 means the range start has not been computed yet; with lastState it forms a cache that is
    * refreshed whenever getCachedState returns a different window.
    */
   private long rangeStartMillis = -1;
   private int lastState;

   /**
    * Date form of rangeStartMillis, kept only for the trace message in isMessageInRange.
    */
   private Date rangeStart;

   public DateRangeSyncJob(Mailbox mailbox) {
      super(mailbox);
   }

   @Override
   protected void syncMessages() throws LoginException, MailException, StorageException, RemoteException2,
         ConfigException, ProtocolException2, ImapException, PopServerException, PopParseException, StoreException, LoginSecurityException, IOException {
      fetchRemoteMessages();
   }

   protected void removeInvalidMessages(Set<String> uids, Collection<MailMessage> localMessages) {
      if (Logger2.IMAP_DEBUG) {
         Logger2.debug(Logger2.LogCategory.IMAP, "removeLocalInvalidMsgs() RemoteMessageCount=%d, LocalMessageCount=%d", uids.size(), localMessages.size());
      }
      // Removal goes through this iterator, so the caller's collection itself shrinks, and the
      // removed messages are gathered in changedItems.
      Iterator<MailMessage> iterator = localMessages.iterator();
      // Computed fresh here rather than through the cached getRangeStartMillis.
      long rangeStart = SyncOptions.getStartTimeMillis(getCachedState());
      List<MessageItem> changedItems = new ArrayList<MessageItem>();
      int removedCount = 0;

      while (iterator.hasNext()) {
         // Since && binds tighter than ||, a message without a server id is kept only in sent or
         // drafts. A remote message must both appear in uids and pass the date check.
         MailMessage messageItem = iterator.next();
         // keep local-only sent/draft messages, messages held for syncing, flagged messages, outbox messages and remote messages in range
         if (TextUtils2.isEmpty(messageItem.getServerId()) && (
               messageItem.getMailbox().isSent() || messageItem.getMailbox().isDrafts()) ||
               messageItem.hasPendingSyncOperation() ||
               messageItem.hasFlag(1024) ||
               messageItem.getMailbox().isOutbox() ||
               uids.contains(messageItem.getServerId()) && isTimestampInRange(messageItem, rangeStart)) {
            continue;
         }
         // Everything else is removed, for example a message whose uid the server no longer lists,
         // or a listed one older than rangeStart.
         removedCount++;
         changedItems.add(messageItem);
         iterator.remove();
      }
      // The removed messages go to the account grouped by mailbox; this call runs even when
      // nothing was removed.
      getAccount().groupByMailbox(changedItems);
      if (Logger2.IMAP_DEBUG) {
         Logger2.debug(Logger2.LogCategory.IMAP, "removed %d message(s).", removedCount);
      }
   }

   /**
    * Returns remote uids that no local message carries; local messages without a server id, or
    * moved in and still carrying their uid in the mailbox they came from, are ignored. Example:
    * uids {a, b, c} with local ids {b} gives a and c.
    */
   protected List<String> findUnSyncedMessages(Set<String> uids, Collection<MailMessage> localMessages) {
      if (Logger2.IMAP_DEBUG) {
         Logger2.debug(Logger2.LogCategory.IMAP, "findUnSyncedMessages() AllUidsCount=%d, LocalMessageCount=%d", uids.size(), localMessages.size());
      }
      Set<String> localUids = new HashSet<String>();
      for (MailMessage message : localMessages) {
         if (!TextUtils2.isEmpty(message.getServerId()) && message.getServerMailbox() == getMailbox()) {
            localUids.add(message.getServerId());
         }
      }

      // The result follows the iteration order of uids, which depends on the Set passed in.
      List<String> unSyncedHeaders = new ArrayList<String>();
      for (String uid : uids) {
         if (!localUids.contains(uid)) {
            unSyncedHeaders.add(uid);
         }
      }
      return unSyncedHeaders;
   }

   protected boolean isMessageInRange(com.eldaren.email.send.dto.MailMessage message) {
      // The -1 test forces the first computation even when the window equals lastState's default
      // of 0.
      if (lastState != getCachedState() || rangeStartMillis == -1) {
         rangeStartMillis = SyncOptions.getStartTimeMillis(getCachedState());
         rangeStart = new Date(rangeStartMillis);
         lastState = getCachedState();
      }
      // A present, nonzero received time wins; otherwise the timestamp is used, and a missing one
      // counts as 0. Example: received null and timestamp 5000 gives 5000.
      long messageTimestamp = Defaults.firstNonNull(message.getReceivedTime(), 0L);
      long timestamp = Defaults.firstNonNull(message.getTimestamp(), 0L);
      if (messageTimestamp != 0) {
         timestamp = messageTimestamp;
      }
      // Tracing happens only for messages before the range start and only with date or verbose
      // debugging on; it does not change the result.
      if (timestamp < rangeStartMillis && (Logger2.DEBUG_DATES || Logger2.VERBOSE)) {
         Date localDate = new Date(timestamp);
         Logger2.trace("JadeMail", "Message not in date range. Timestamp:%s, Range:%s",
               dateFormat.format(localDate),
               dateFormat.format(rangeStart));
      }
      // The check is inclusive, so a timestamp equal to the range start is in range.
      return timestamp >= rangeStartMillis;
   }

   /**
    * Uses the same refresh rule as isMessageInRange, so both read one cached value.
    */
   protected long getRangeStartMillis() {
      if (lastState != getCachedState() || rangeStartMillis == -1) {
         rangeStartMillis = SyncOptions.getStartTimeMillis(getCachedState());
         rangeStart = new Date(rangeStartMillis);
         lastState = getCachedState();
      }
      return rangeStartMillis;
   }

   /**
    * Unlike isMessageInRange, this uses only getTimestamp and takes the earliest date from the
    * caller; the bound is inclusive as well.
    */
   protected boolean isTimestampInRange(MailMessage message, long earnliestDate) {
      long timestamp = message.getTimestamp();
      if (timestamp < earnliestDate && (Logger2.DEBUG_DATES || Logger2.VERBOSE)) {
         Date localDate = new Date(timestamp);
         Logger2.trace("JadeMail", "Message not in date range. Timestamp:%s, Range:%s",
               dateFormat.format(localDate),
               dateFormat.format(new Date(earnliestDate)));
      }
      return timestamp >= earnliestDate;
   }

   /**
    * Looks the message up by server id. If that lookup throws EntityException, the given message is
    * added to the mailbox and returned itself.
    */
   protected com.eldaren.email.model.MailMessage getOrStoreMessage(com.eldaren.email.model.MailMessage message) {
      MailMessage emailMessage;
      try {
         emailMessage = (MailMessage) getMailbox().getMessageByKey(message.getServerId());
      } catch (EntityException e) {
         getMailbox().addMessage(message);
         emailMessage = message;
      }
      return emailMessage;
   }

   /**
    * Implemented by each protocol job; it is the whole body of syncMessages here.
    */
   protected abstract void fetchRemoteMessages() throws LoginException, MailException, StorageException, RemoteException2,
         ConfigException, ProtocolException2, ImapException, PopServerException, PopParseException, StoreException, LoginSecurityException, IOException;
}
