/*
 * Declares message-level IMAP operations, most of which take no folder argument. selectFolder
 * opens a folder in an OpenMode and returns an ImapParser.SelectResult; copy, move, fetch, flag
 * and search calls then work by uid or by index. In IMAP such commands act on the mailbox chosen
 * by the last SELECT or EXAMINE, so selection comes first. Streaming fetches hand each parsed item
 * to a CommandCallback, and copy and move both return an ImapParser.UidCopyResult.
 */
package com.eldaren.email.imap;

import android.util.Pair;
import com.eldaren.email.api.protocol.SearchParams;
import com.eldaren.email.imap.exception.ImapCmdBadException;
import com.eldaren.email.imap.exception.ImapCmdFailException;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapFolderNotExistException;
import com.eldaren.email.imap.exception.ImapParseException;
import com.eldaren.email.protocol.LiteralCallback;
import com.eldaren.email.protocol.Rfc822;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.protocol.data.MailboxData;
import com.eldaren.email.protocol.data.MessageData;
import com.eldaren.email.protocol.mail.Body;
import com.eldaren.email.protocol.mail.Flag;
import com.eldaren.email.utils.email.ProgressCallback;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

public interface ImapCmdOperator {
    /**
     * The only call here that declares ImapFolderNotExistException.
     */
    ImapParser.SelectResult selectFolder(String folder, ImapCmdOperator.OpenMode mode) throws ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException;

    /**
     * Returns an ImapParser.UidCopyResult, the same type moveMessages returns, and unlike most
     * calls here it also declares IOException.
     */
    ImapParser.UidCopyResult copyMessages(Collection<String> uids, String destPath) throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException, IOException;

    /**
     * Fetches one part of one uid; size is an int here, while FetchPartParams carries long offsets
     * and lengths.
     */
    Body fetchBody(String uid, String partId, String mimeType, int size, ProgressCallback callback) throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException;

    /**
     * Maps a position in the selected folder to its uid; isMessageSeen takes the same kind of
     * index.
     */
    String getUidByIndex(int index) throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException;

    String getFolderPath(String folder) throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException;

    String appendRawMessage(String folder, Rfc822 message, ImapParser.FlagHolder flags) throws ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException, ImapParseException;

    /**
     * Results come back as a list of ImapParser.FlagHolder, the same type that fetchFlags hands to
     * its callback.
     */
    List<ImapParser.FlagHolder> setMessageFlags(Collection<String> uids, Flag flag, boolean value) throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException;

    Set<String> search(SearchParams params) throws ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException, ImapParseException;

    /**
     * Returns a Set, so no uid appears twice in the result.
     */
    Set<String> filterExistingUids(Collection<String> uids) throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException;

    Set<String> searchUidsByDate(Date startDate, Date endDate) throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException;

    void noop() throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException;

    void fetchPartLiteral(FetchPartParams params, LiteralCallback callback) throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException;

    /**
     * Unlike the other fetches, this takes a folder and a single uid, along with a list of
     * FetchField items to request.
     */
    void fetchMessageFields(String folder, String uid, List<FetchField> fields, CommandCallback<MessageData> callback) throws ImapConnectionClosedException, ImapParseException, IOException;

    void fetchInternalDates(Collection<String> uids, CommandCallback<Pair<String, Long>> callback) throws ImapConnectionClosedException, ImapParseException, IOException;

    /**
     * Reports through a ProgressCallback rather than a CommandCallback, as
     * ImapClient.fetchWithProgress does.
     */
    void fetchWithProgress(Collection<String> uids, final ProgressCallback callback) throws ImapConnectionClosedException, ImapParseException, IOException;

    ImapParser.UidCopyResult moveMessages(Collection<String> uids, String destPath) throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException, IOException;

    List<MailboxData> listMailboxes() throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException;

    void fetchFlags(Collection<String> uids, CommandCallback<ImapParser.FlagHolder> callback) throws ImapConnectionClosedException, ImapParseException, IOException;

    boolean isMessageSeen(int index) throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException;

    List<String> listFolderNames() throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException;

    void fetchEnvelopes(Collection<String> uids, CommandCallback<MessageData> envelopeCallback) throws ImapConnectionClosedException, ImapParseException, IOException;

    void fetchEmails(Collection<String> uids, final CommandCallback<EmailBean> callback) throws ImapConnectionClosedException, ImapParseException, IOException;

    /**
     * Takes the same EmailBean callback type as fetchEmails.
     */
    void fetchEmailStructures(Collection<String> uids, final CommandCallback<EmailBean> callback) throws ImapConnectionClosedException, ImapParseException, IOException;

    public enum OpenMode {
        READ_WRITE,
        READ_ONLY,
        INVALID
    }
}
