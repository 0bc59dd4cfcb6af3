/*
 * Turns IMAP envelopes for given uids of one server folder into messages of a local mailbox. It is
 * set up through chained setters: uids are required, while a minimum timestamp and a map of local
 * messages are optional. loadMessages then fetches the envelopes. Messages already in the mailbox
 * are refreshed in place, and envelopes matching a local message by key update that message. The
 * remaining envelopes inside the date range become new messages, which are added to the mailbox
 * and returned.
 */
package com.eldaren.email.sync.imap;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.imap.ImapMailStore;
import com.eldaren.email.imap.ResultCallback;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Operation;
import com.eldaren.email.model.OperationType;
import com.eldaren.email.model.ValueUtils;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.mailutil.MailHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ImapMessageLoader {
  private final ImapMailStore folder;
  private final String folderName;
  private final Mailbox account;
  /**
   * -1 turns the date filter off; any value of 0 or more drops envelopes older than it.
   */
  private long minTimestamp = -1;

  private Collection<String> uids;
  /**
   * Local messages keyed by the angle-bracket id; an entry is removed from this map once it is
   * matched.
   */
  private Map<String, MailMessage> localMessages;

  public ImapMessageLoader(ImapMailStore folder, String folderName, Mailbox account) {
    super();
    this.folder = folder;
    this.folderName = folderName;
    this.account = account;
  }

  ImapMessageLoader setMinTimestamp(long minTimestamp) {
    this.minTimestamp = minTimestamp;
    return this;
  }

  ImapMessageLoader setUids(Collection<String> uids) {
    this.uids = uids;
    return this;
  }

  ImapMessageLoader setLocalMessages(Map<String, MailMessage> localMessages) {
    this.localMessages = localMessages;
    return this;
  }

  /**
   * setUids must have been called first, since the uid collection is read without a null check.
   * Only newly built messages are returned; refreshed or matched ones are changed in place.
   */
  List<MessageItem> loadMessages() throws ImapException, IOException {
    final List<MessageItem> result = new ArrayList<>();

    if (!uids.isEmpty()) {
      folder.fetchMessages(folderName, uids, new ResultCallback.FlagCallback() {
        @Override
        public void onResult(SendContext envelope) {
          // A known entity is refreshed in place and left out of the result. The search mailbox
          // holds hits of several folders, and uids are per folder: there it is this folder's.
          MessageItem message = account.findMessage(envelope.getMessageId());
          if (message != null && account.isSearchMailbox() && !folderName.equals(((MailMessage) message).getProtocolSearchInfo())) {
            message = null;
          }

          if (message == null) {
            message = resolveMessage(envelope, localMessages);

            if (message != null) {
              if (account.isSearchMailbox()) {
                ((MailMessage) message).setProtocolSearchInfo(folderName);
              }

              result.add(message);
            }
          } else {
            ((MailMessage) message).applyMime(envelope);
            // The same state value 1 is given to newly built messages in resolveMessage.
            message.setState(1);
          }
        }
      });
    }

    // Runs even when no uid was given, then with an empty list.
    account.addMessages(result);

    return result;
  }

  /**
   * Returns null both for an envelope outside the date range and for one that matched a local
   * message.
   */
  private MailMessage resolveMessage(SendContext sendContext, Map<String, MailMessage> localMessages) {
    MailMessage msg = null;

    if (isInDateRange(sendContext.getMessage())) {
      // The key is the envelope's getMailboxName value cut down to its angle-bracket part; an
      // empty key never matches a local message.
      String serverId = MailHelper.stripToAngleBrackets(sendContext.getMessage().getMailboxName());

      if (localMessages == null || TextUtils2.isEmpty(serverId) || !localMessages.containsKey(serverId)) {
        // A null attachment count counts as 0; when the count carries the flag 67108864, the
        // envelope's attachments are cleared before the message is built.
        if (ValueUtils.containsFlag(Defaults.firstNonNull(sendContext.getMessage().getAttachmentCount(), 0), 67108864)) {
          sendContext.clearAttachments();
        }

        msg = (MailMessage) ModelFactory.getInstance().buildMessage(sendContext);
        msg.setState(1);
      } else {
        // A matching local message is updated in place and not returned as a new one.
        MailMessage localMessage = localMessages.remove(serverId);
        localMessage.setServerId(sendContext.getMessageId());
        localMessage.clearFlag(1024);
        localMessage.setConversationId(sendContext.getMessage().getImportanceLabel());

        // In the sent mailbox, a pending APPEND operation is added to the message's operations
        // again.
        if (localMessage.getMailbox().isSent()) {
          Operation appendOperation = localMessage.getPendingOperation(OperationType.APPEND);
          if (appendOperation != null) {
            localMessage.addOperation(appendOperation);
          }
        }

        // An empty subject value leaves the Gmail id unchanged.
        if (!TextUtils2.isEmpty(sendContext.getMessage().getSubject())) {
          localMessage.setGmailId(sendContext.getMessage().getSubject());
        }
      }
    }

    return msg;
  }

  private boolean isInDateRange(com.eldaren.email.send.dto.MailMessage mail) {
    boolean inRange = true;
    if (minTimestamp >= 0) {
      // The received time wins when it is non-zero; otherwise the timestamp is used, and a missing
      // one counts as 0. Example: minTimestamp 1000, received time null and timestamp 900 give 900
      // < 1000, so the message is out of range.
      long timeStamp = Defaults.firstNonNull(mail.getReceivedTime(), 0L);
      long timeStamp2 = Defaults.firstNonNull(mail.getTimestamp(), 0L);
      if (timeStamp != 0) {
        timeStamp2 = timeStamp;
      }

      if (timeStamp2 < minTimestamp) {
        // Only logs; the range decision is made below whatever the log level.
        if (Logger2.DEBUG || Logger2.VERBOSE) {
          Date d = new Date(timeStamp2);
          Date minDate = new Date(minTimestamp);
          SimpleDateFormat formatter = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.US);
          Logger2.debug("MailClient", "Message not in date range. Timestamp:%s, Range:%s", formatter.format(d), formatter.format(minDate));
        }
      }

      inRange = timeStamp2 < minTimestamp ? false : true;
    }
    return inRange;
  }
}
