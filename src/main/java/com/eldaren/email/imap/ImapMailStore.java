/*
 * Declares what an IMAP-backed mail store offers over folders and messages: counting, fetching
 * headers, flags, parts and MIME data, searching, appending, creating, listing, renaming and
 * deleting folders, and batched move, flag and delete calls. Most fetch methods push their results
 * to typed ResultCallback or ProgressListener arguments instead of returning them. The nested
 * classes carry data: Snapshot and FetchBatch are inputs to the batch calls, and SyncResult2 is
 * the value type of their result maps.
 */
package com.eldaren.email.imap;

import com.eldaren.email.exception.FolderException;
import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.exception.RetryableException;
import com.eldaren.email.search.term.SearchTerm;
import com.eldaren.email.send.MessageBody;
import com.eldaren.email.send.MessageSink;
import com.eldaren.email.send.Openable;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.mime.MessageFlag;
import com.eldaren.email.contact.ProgressListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ImapMailStore extends Openable {
    int countMessages(String folderId) throws ImapException;
    boolean hasCapability(int errorCode);
    boolean idle(String folderId, int uid, ListCallback listener) throws ImapException;
    void fetchConversationId(String folderId, String folderName, ResultCallback<String> listing) throws ImapException, IOException;
    void fetchUidRange(String folderId, String query, String match, ResultCallback.LongPairCallback callback) throws ImapException, IOException;
    void fetchMessageHeader(String folderId, String match, List<FetchAttribute> attributes, ResultCallback.MessageCallback callback) throws ImapException, IOException;
    void fetchFlags(String folderId, Collection<String> queryList, long since, ResultCallback.ListCallback callback) throws ImapException;
    void fetchTimestamps(String folderId, Collection<String> queryList, ResultCallback.LongPairCallback callback) throws ImapException, IOException;
    void fetchMessages(String folderId, Collection<String> queryList, ResultCallback.FlagCallback callback) throws ImapException, IOException;
    void fetchLabels(String folderId, Collection<String> queryList, ResultCallback.FlagCallback callback) throws ImapException, IOException;
    void fetchGmailMessageIds(String folderId, Collection<String> queryList, ResultCallback.PairCallback callback) throws ImapException, IOException;
    void fetchMime(String folderId, Collection<String> queryList, ProgressListener listener) throws ImapException, IOException;
    void fetchMessagePart(String folderId, BodyPart part, MessageSink sink) throws ImapException;
    Set<String> searchUids(String folderId, Collection<String> queryList) throws ImapException;
    String appendMessage(String folderId, MessageBody body, boolean complete, ImapModels.MessageInfo info) throws ImapException;
    String fetchPart(String folderId, BodyPart part, ProgressListener listener) throws ImapException;
    void disconnect();
    void enableKeepAlive();
    Collection<String> searchMessages(String folderId, SearchFilter query) throws ImapException;
    Collection<String> searchMessagesByQuery(String folderId, SearchTerm term) throws ImapException;
    Set<String> searchSince(String folderId, Date since, Date before) throws ImapException;
    int getNextUid(String folderId) throws ImapException;
    MailboxState getFolderStatus(String folderId) throws ImapException;
    MessageOptions createFolder(String folderId, String uid) throws FolderException, BadResponseException, NoResponseException, RetryableException;
    List<MessageOptions> listFolders() throws BadResponseException, NoResponseException, RetryableException;
    boolean deleteFolder(String folderId) throws BadResponseException, NoResponseException, RetryableException;
    String findServerIdFromServer(String serverId, int serverIdType ,String clientId);
    String renameFolder(String serverId, String clientId, String uid) throws FolderException, BadResponseException, NoResponseException, RetryableException;
    /**
     * These three batch calls declare no checked exceptions, so failures surface only through the
     * SyncResult2 values in the returned map or as unchecked exceptions.
     */
    Map<String, SyncResult2> moveMessages(Snapshot folder);
    Map<String, SyncResult2> updateFlags(FetchBatch batch);
    Map<String, SyncResult2> deleteMessages(String localId, Collection<String> uids);
    String getFolderPath(String remoteId, String localId) throws ImapException;

    /**
     * Holds an Outcome together with whatever exception and message the caller supplies; the
     * constructor accepts any of them as null without checking.
     */
    class SyncResult2 {
        private final Outcome outcome;
        private final Exception exception;
        private final String message;

        public SyncResult2(Outcome outcome, Exception exception, String message) {
            this.outcome = outcome;
            this.exception = exception;
            this.message = message;
        }

        public Outcome getOutcome() {
            return outcome;
        }

        public Exception getException() {
            return exception;
        }

        public String getMessage() {
            return message;
        }

        public enum Outcome {
            SUCCESS, FAIL_RETRY, FAIL_UNDO
        }

    }

    /**
     * A mutable collection of messages from one folder, keyed by id. The folder and server ids are
     * fixed at construction, and entries are added afterwards through putEntry.
     */
    class Snapshot {
        private final String folderId;
        private final String serverId;
        private final Map<String, MailMessage> entries;

        public Snapshot(String folderId, String serverId) {
            this.entries = new HashMap<>();
            this.folderId = folderId;
            this.serverId = serverId;
        }

        public String getFolderId() {
            return folderId;
        }

        public String getServerId() {
            return serverId;
        }

        /**
         * Backed by a HashMap, so a second put with the same id replaces the earlier message, and
         * a null id is accepted.
         */
        public void putEntry(String id, MailMessage message) {
            entries.put(id, message);
        }

        /**
         * Returns null when the key is absent.
         */
        public MailMessage getEntry(String key) {
            return entries.get(key);
        }

        /**
         * Returns the map's live key view, not a copy: later putEntry calls show up in it, and
         * removing a key from it removes the entry.
         */
        public Set<String> getIds() {
            return entries.keySet();
        }
    }

    /**
     * Groups message ids for one folder with a MessageFlag and a full flag. The id list starts
     * empty and the class has no add method, so callers fill it through getIds.
     */
    class FetchBatch {
        private final List<String> ids;
        private final String folderId;
        private final MessageFlag options;
        private final boolean full;

        public FetchBatch(String folderId, MessageFlag options, boolean full) {
            this.ids = new ArrayList<>();
            this.folderId = folderId;
            this.options = options;
            this.full = full;
        }

        public String getFolderId() {
            return folderId;
        }

        public MessageFlag getOptions() {
            return options;
        }

        public boolean isFull() {
            return full;
        }

        /**
         * Returns the internal list itself, so changes made through it alter the batch.
         */
        public List<String> getIds() {
            return ids;
        }
    }
}
