/*
 * Declares the store-level IMAP operations. They cover folders (status, listing, create, rename,
 * delete, access checks), appends, and fetches of headers, flags, labels, dates and bodies. Flag
 * and label stores, UID searches and raw commands are also declared. Many fetches hand results to
 * a ResultCallback or progress listener instead of returning them. Folder-changing calls report
 * success as a boolean, and searches return UID sets.
 */
package com.eldaren.email.imap;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.contact.ProgressListener;
import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.ImapCommandException;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.exception.RetryableException;
import com.eldaren.email.search.term.SearchTerm;
import com.eldaren.email.send.MessageBody;
import com.eldaren.email.send.MessageSink;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.mime.GmailLabel;
import com.eldaren.email.mime.MessageFlag;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

public interface ImapStore {
    /**
     * Three access states; checkFolderAccess itself takes an int mode, not this enum.
     */
    enum AccessMode {
        READ_WRITE, READ_ONLY, INVALID;
    }

    ImapModels.ExtendedFolderStatus getFolderStatus(String name) throws ImapException;

    String getFolderPath(String folder) throws RetryableException;

    String appendMessage(String folder, MessageBody message, ImapModels.MessageInfo messageInfo)
            throws ImapException ;

    List<String> listFolders() throws BadResponseException, NoResponseException, RetryableException;

    /**
     * Delivers its result through the callback rather than a return value.
     */
    void fetchThreadId(String uid, ResultCallback<String> callback)
            throws BadResponseException, NoResponseException, IOException;

    /**
     * Two overloads: one takes a single uid with a section string, the other a collection of uids.
     * Each delivers pairs of a String and a Long to the callback.
     */
    void fetchInternalDates(String uid, String section, ResultCallback<Pair2<String, Long>> callback)
            throws BadResponseException, NoResponseException, IOException;

    void fetchInternalDates(Collection<String> uids, ResultCallback<Pair2<String, Long>> callback)
            throws BadResponseException, NoResponseException, IOException;

    void fetchLabels(Collection<String> uids, ResultCallback<SendContext> callback) throws BadResponseException,
            NoResponseException, IOException;

    /**
     * The folder and a preformatted uid set string are passed, together with the FetchAttribute
     * list that decides which header fields are fetched.
     */
    void fetchMessageHeaders(String folder, String uidSet,
                                    List<FetchAttribute> headerField, ResultCallback<MailMessage> callback)
            throws BadResponseException, NoResponseException, IOException;

    void fetchMessageIds(Collection<String> uids, ResultCallback.PairCallback callback)
            throws BadResponseException, NoResponseException, IOException;

    /**
     * Declares only BadResponse, NoResponse and RetryableException, not IOException like the other
     * callback fetches.
     */
    void fetchMessagesSince(Collection<String> uids, long since, ResultCallback<ImapModels.MessageInfo> callback)
            throws BadResponseException, NoResponseException, RetryableException;

    void fetchFlags(Collection<String> uids, ResultCallback<SendContext> callback)
            throws BadResponseException, NoResponseException, IOException;

    /**
     * Returns the collected response data directly instead of streaming it to a callback.
     */
    ImapModels.ResponseData fetchMessageParts(Collection<String> uids, String format)
            throws IOException ;

    ImapModels.ResponseData fetchParts(Collection<String> uids, String format)
            throws IOException ;

    void updateFolder(BodyPart part, MessageSink progressCallback) throws ImapException;

    void close() throws RetryableException;

    boolean createFolder(String folderName) throws BadResponseException, NoResponseException, RetryableException;

    boolean renameFolder(String oldName, String newName) throws BadResponseException, NoResponseException,
            RetryableException;

    boolean deleteFolder(String name) throws BadResponseException, NoResponseException, RetryableException;

    boolean checkFolderAccess(int mode, ListCallback callback) throws ImapException;

    void fetchMessageBodies(Collection<String> messageIds, ProgressListener cb) throws BadResponseException,
            NoResponseException, IOException;

    /**
     * Takes host, credentials, folder and timeout per call, with a progress listener; it returns a
     * String.
     */
    String sendRawCommand(String host, String folderName, String username, String password,
                                 String command, int timeoutSeconds, ProgressListener cb)
            throws ImapException;

    String getUidAt(int messageNum) throws RetryableException;

    List<MessageOptions> getNamespaces() throws BadResponseException, NoResponseException, RetryableException;

    /**
     * Takes a single MessageFlag with an add/remove boolean and returns message info objects.
     */
    List<ImapModels.MessageInfo> searchMessages(Collection<String> uids, MessageFlag filter, boolean addFiter)
            throws BadResponseException, NoResponseException,RetryableException;

    List<ImapModels.NamedList>  searchMessagesByLabel(Collection<String> uids, Collection<GmailLabel> labels,
                                                             boolean addLabel)
            throws BadResponseException, NoResponseException, RetryableException;

    /**
     * Each search variant returns a Set, so a UID reported twice appears once.
     */
    Set<String> searchUids(SearchTerm term) throws RetryableException, ImapCommandException;

    Set<String> searchUids(SearchFilter filter) throws RetryableException, ImapCommandException;

    Set<String> filterUids(Collection<String> uids) throws RetryableException;

    Set<String> searchUidsByDate(Date from, Date end) throws RetryableException;
}
