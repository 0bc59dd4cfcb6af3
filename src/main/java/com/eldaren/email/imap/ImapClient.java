/*
 * Declares the folder-level IMAP client on top of NonExchangeClient: it counts, locates, fetches,
 * searches, appends, flags and moves messages in a named folder, and lists mailboxes. Fetch calls
 * that yield many results return nothing and instead pass each item to a CommandCallback subtype
 * or a ProgressCallback. Batch calls take MoveParams, SetFlagParams or a uid collection and report
 * each message's outcome as an UpSyncResult keyed by String.
 */
package com.eldaren.email.imap;

import com.eldaren.email.api.protocol.SearchParams;
import com.eldaren.email.imap.exception.ImapCmdBadException;
import com.eldaren.email.imap.exception.ImapCmdFailException;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapFolderNotExistException;
import com.eldaren.email.imap.exception.ImapParseException;
import com.eldaren.email.protocol.LiteralCallback;
import com.eldaren.email.protocol.NonExchangeClient;
import com.eldaren.email.protocol.Rfc822;
import com.eldaren.email.protocol.data.MailboxData;
import com.eldaren.email.protocol.data.MessageData;
import com.eldaren.email.utils.email.ProgressCallback;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashMap;
import com.eldaren.email.protocol.mail.Flag;
import java.util.ArrayList;

/**
 * Every call names the folder it works on, except the batch calls, which take a params object, and
 * listMailboxes and disconnect.
 */
public interface ImapClient extends NonExchangeClient {
    int getMessageCount(String folder) throws ImapCmdBadException, ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException;

    /**
     * The index is an int position in the folder, and the uid comes back as a String, the form in
     * which every other call here takes uids.
     */
    String getUidAt(String folder, int index) throws ImapCmdBadException, ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException;

    /**
     * Returns the part as a String and reports progress through the callback; fetchPartLiteral
     * takes the same params but hands the data to a LiteralCallback instead.
     */
    String fetchPart(String folder, FetchPartParams params, ProgressCallback callback) throws ImapCmdBadException, ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException;

    /**
     * Flags go in as an ImapParser.FlagHolder, the same type that fetchFlags reports.
     */
    String appendMessage(String folder, Rfc822 message, boolean force, ImapParser.FlagHolder flags) throws ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException;

    Collection<String> search(String folder, SearchParams params) throws ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException;

    /**
     * These batch calls declare no checked exceptions. Outcomes come back as a map from String to
     * ImapClient.UpSyncResult.
     */
    Map<String, ImapClient.UpSyncResult> moveMessages(ImapClient.MoveParams moveParams);

    Map<String, ImapClient.UpSyncResult> setFlags(ImapClient.SetFlagParams setFlagParams);

    /**
     * Unlike the other calls, this takes a server string and an int flags mask, and returns
     * MessageData keyed by String rather than UpSyncResult.
     */
    Map<String, MessageData> fetchMessages(String server, int flags, List<MessageData> messages);

    /**
     * Reports an outcome for the given uids as UpSyncResult values keyed by String, with no
     * checked exceptions.
     */
    Map<String, ImapClient.UpSyncResult> verifyMessages(String folder, Collection<String> uids);

    /**
     * Returns a Set, so no uid appears twice in the result.
     */
    Set<String> searchUidsByDate(String folder, Date startDate, Date endDate) throws ImapCmdBadException, ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException;

    void fetchPartLiteral(String folder, FetchPartParams params, LiteralCallback callback) throws ImapCmdBadException, ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException;

    void fetchEnvelopeData(String folder, Collection<String> uids, CommandCallback.EnvelopeCallback callback) throws ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException, IOException;

    void fetchInternalDates(String folder, Collection<String> uids, CommandCallback.FetchDateCallback callback) throws ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException, IOException;

    void fetchEmails(String folder, Collection<String> uids, CommandCallback.FetchEmailCallback callback) throws ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException, IOException;

    void fetchFlags(String folder, Collection<String> uids, CommandCallback.FetchFlagCallback callback) throws ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException, IOException;

    void fetchWithProgress(String folder, Collection<String> uids, ProgressCallback callback) throws ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException, IOException;

    boolean containsUid(String folder, String uid) throws ImapCmdBadException, ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException;

    /**
     * Returns an int, while uids everywhere else in this interface are Strings.
     */
    int getUidNext(String folder) throws ImapCmdBadException, ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException;

    List<MailboxData> listMailboxes() throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException;

    /**
     * Takes the same FetchEmailCallback type as fetchEmails.
     */
    void fetchEmailBodies(String folder, Collection<String> uids, CommandCallback.FetchEmailCallback callback) throws ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException, IOException;

    /**
     * Takes a folder index rather than a uid, like getUidAt, and returns a boolean.
     */
    boolean markRead(String folder, int index) throws ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException;

    void disconnect();

    /**
     * Collects the messages to move from one folder to another, keyed by uid.
     */
    public static class MoveParams {
        private final String fromFolder;
        private final String toFolder;
        /**
         * A HashMap, so uid order is not kept, and putting the same uid twice keeps only the last
         * MessageData.
         */
        private final Map<String, MessageData> messages = new HashMap<>();

        public MoveParams(String fromFolder, String toFolder) {
            this.fromFolder = fromFolder;
            this.toFolder = toFolder;
        }

        public String getFromFolder() {
            return this.fromFolder;
        }

        public String getToFolder() {
            return this.toFolder;
        }

        public void putMessage(String uid, MessageData messageData) {
            this.messages.put(uid, messageData);
        }

        public MessageData getMessage(String uid) {
            return this.messages.get(uid);
        }

        /**
         * Returns the map's live key set, not a copy. Later putMessage calls show up in it, and
         * removing a uid from it drops that message from the params.
         */
        public Set<String> getMessageUids() {
            return this.messages.keySet();
        }
    }

    /**
     * Outcome for one message of a batch call: a status, the exception recorded with it, and the
     * uid it refers to.
     */
    public static class UpSyncResult {
        private final UpSyncResult.ResultStatus status;
        private final Exception exception;
        private final String uid;

        public UpSyncResult(UpSyncResult.ResultStatus status, Exception exception, String uid) {
            this.status = status;
            this.exception = exception;
            this.uid = uid;
        }

        public UpSyncResult.ResultStatus getStatus() {
            return this.status;
        }

        public Exception getException() {
            return this.exception;
        }

        public String getUid() {
            return this.uid;
        }

        public enum ResultStatus {
            SUCCESS,
            FAIL_RETRY,
            FAIL_UNDO
        }
    }

    /**
     * Holds one flag, the boolean value to give it, and the uids in a folder to apply it to. The
     * uid list has no setter and starts empty, so callers add uids to the list that getUids
     * returns.
     */
    public static class SetFlagParams {
        private final String folder;
        private final Flag flag;
        private final boolean value;
        /**
         * An ArrayList, so duplicates and insertion order are kept.
         */
        private final List<String> uids = new ArrayList<>();

        public SetFlagParams(String folder, Flag flag, boolean value) {
            this.folder = folder;
            this.flag = flag;
            this.value = value;
        }

        public String getFolder() {
            return this.folder;
        }

        public Flag getFlag() {
            return this.flag;
        }

        public boolean isValue() {
            return this.value;
        }

        /**
         * Returns the live list, not a copy.
         */
        public List<String> getUids() {
            return this.uids;
        }
    }

    public static class ImapClientResult<T> {
    }
}
