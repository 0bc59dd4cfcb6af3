/*
 * Runs IMAP operations over one ImapConnection. Each method gets a command string from
 * ImapCommandFactory, sends it, and turns the replies into results with ImapParser or
 * UidFetchParser. The connection holds the selected-mailbox state, which selectFolder sets and
 * noop clears. Most message operations call ensureSelected first, so a folder must be selected
 * before they run. Most exchanges close the connection's parser in a finally block, and most
 * IOExceptions pass through wrapIoException, which closes the connection. UID fetches run through
 * anonymous UidFetchCmdExecutor subclasses that parse each FETCH reply and hand the result to a
 * callback.
 */
package com.eldaren.email.imap;

import android.util.Pair;
import com.eldaren.email.api.protocol.SearchParams;
import com.eldaren.email.imap.elements.CmdResponses;
import com.eldaren.email.imap.elements.ImapList;
import com.eldaren.email.imap.elements.Response;
import com.eldaren.email.imap.exception.ImapCmdBadException;
import com.eldaren.email.imap.exception.ImapCmdFailException;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapFolderNotExistException;
import com.eldaren.email.imap.exception.ImapParseException;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.protocol.ConnectionInfo;
import com.eldaren.email.protocol.LiteralCallback;
import com.eldaren.email.protocol.Rfc822;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.protocol.data.MailboxData;
import com.eldaren.email.protocol.data.MessageData;
import com.eldaren.email.protocol.mail.Body;
import com.eldaren.email.protocol.mail.Flag;
import com.eldaren.email.protocol.mail.NewEmailBeanCallBack;
import com.eldaren.email.utils.email.ProgressCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Executes the commands on an ImapConnection
 */
public class JadeImapCmdOperator implements ImapCmdOperator {
    /**
     * Shared by every method; it also holds the selected folder and its SelectResult, which
     * isSelected and selectFolder read.
     */
    private ImapConnection connection;
    /**
     * Built once, with the namespace prefix the connection reports at construction time.
     */
    private ImapCommandFactory commandFactory;
    private ImapParser parser;
    /**
     * Package-private so the size and message fetch executors in this package can reach it through
     * their operator field.
     */
    UidFetchParser uidFetchParser;

    public JadeImapCmdOperator(ImapConnection connection) {
        this.connection = connection;
        this.commandFactory = new ImapCommandFactory(this.connection.getNamespacePrefix());
        this.parser = new ImapParser();
        uidFetchParser = new UidFetchParser();
    }

    /**
     * Throws an unchecked RuntimeException when no mailbox is selected, not one of the declared
     * IMAP exceptions, so callers catching only those will not catch it.
     */
    private void ensureSelected() {
        if (!isSelected()) {
            throw new RuntimeException("Execute imap command in non-selected state.");
        }
    }

    /**
     * Closes the connection's parser; it is called from finally blocks so it runs whether the
     * command succeeded or threw.
     */
    private void releaseConnection() {
        connection.closeParser();
    }

    @Override
    public ImapParser.SelectResult selectFolder(String folderPath, OpenMode openMode) throws ImapConnectionClosedException, ImapFolderNotExistException, ImapParseException {
        ImapParser.SelectResult selectResult = null;
        // If the connection reports folderPath as already selected, the cached SelectResult is
        // returned without a round trip to the server.
        if (connection.isMailboxSelected(folderPath)) {
            selectResult = connection.getSelectResult();
        } else {
            try {
                String command = commandFactory.selectCommand(folderPath);
                CmdResponses responses = connection.sendAndReceive(command);
                selectResult = parser.parseSelectResult(responses);
                // The selection is stored on the connection only after the ok check. A failed
                // SELECT leaves no folder selected on the server, so none stays on the connection.
                if (!selectResult.ok) {
                    connection.clearSelection();
                    throw new ImapFolderNotExistException("IMAP Folder not exist:" + folderPath);
                }
                connection.setSelection(folderPath, selectResult);
            } catch (IOException e) {
                throw wrapIoException(e);
            } catch (ImapCmdBadException e) {
                throw new ImapFolderNotExistException("IMAP Folder not exist:" + folderPath);
            } finally {
                releaseConnection();
            }
        }

        return selectResult;
    }

    /**
     * Acts only when a mailbox is selected: it sends the factory's close command, checks the reply
     * with parser.isOk, then clears the selection. With nothing selected it sends nothing.
     */
    @Override
    public void noop() throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException {
        if (isSelected()) {
            String command = commandFactory.closeCommand();
            try {
                final CmdResponses responses = connection.sendAndReceive(command);
                parser.isOk(responses);
                connection.clearSelection();
            } catch (IOException e) {
                e.printStackTrace();
                throw wrapIoException(e);
            } finally {
                releaseConnection();
            }
        }
    }

    public boolean isSelected() {
        return connection.isSelected();
    }

    /**
     * Needs no selected mailbox; the username and host from ConnectionInfo, plus the namespace
     * prefix, go to the parser to build each MailboxData.
     */
    @Override
    public List<MailboxData> listMailboxes() throws ImapCmdBadException,
            ImapConnectionClosedException, ImapParseException {
        try {
            // The list command is built with the connection's path separator.
            String command = commandFactory.listCommand(connection.getPathSeparator());
            CmdResponses responses = connection.sendAndReceive(command);
            final ConnectionInfo info = connection.getConnectionInfo();
            return parser.parseListResponses(info.getUsername(), info.getHost(), connection.getNamespacePrefix(), responses);
        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            releaseConnection();
        }
    }

    /**
     * Returns the first UID from the search reply, or null when the set is empty; if the set holds
     * several, which one comes first depends on the set's iteration order.
     */
    @Override
    public String getUidByIndex(int index) throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException {
        ensureSelected();
        String command = commandFactory.searchUidCommand(index);
        Set<String> uids = sendUidCommand(command);
        return !uids.isEmpty() ? uids.iterator().next() : null ;
    }

    /**
     * Returns uid itself when the server's search reply contains it, else null. A null or empty
     * uid returns null without sending a command, but only after ensureSelected has passed.
     */
    @Override
    public String getFolderPath(String uid) throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException {
        ensureSelected();
        if(uid == null || uid.isEmpty()) return null;
        String command = commandFactory.searchUidSetCommand(uid);
        Set<String> ids = sendUidCommand(command);
        return ids.contains(uid) ? uid : null;
    }

    /**
     * Keeps only the caller's uids that appear in the server's reply, compared as strings; e.g.
     * uids [5, 7, 9] with reply {5, 9} give {5, 9}, and duplicate inputs collapse into one entry.
     */
    @Override
    public Set<String> filterExistingUids(
            Collection<String> uids)
            throws ImapCmdBadException, ImapConnectionClosedException,
            ImapParseException {
        ensureSelected();

        String command = commandFactory.searchUidsCommand(uids);
        final Set<String> existingUids = sendUidCommand(command);
        final Set<String> validUids = new HashSet<>();
        for (String uid : uids) {
            if (existingUids.contains(uid))
                validUids.add(uid);
        }
        return validUids;
    }

    /**
     * Parses the reply with parseSearchIdSet, unlike sendUidCommand and runSearch, which use
     * parseSearchIds.
     */
    @Override
    public Set<String> searchUidsByDate(Date startDate, Date endDate)
            throws ImapCmdBadException, ImapConnectionClosedException,
            ImapParseException {
        ensureSelected();

        String[] commands = commandFactory.dateSearchCommands(startDate, endDate);
        return sendUidSearch(commands[0]);
    }

    /**
     * The query from SearchParams becomes one or more text-search commands, which runSearch sends
     * together.
     */
    @Override
    public Set<String> search(SearchParams searchParams) throws ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException, ImapParseException {
        ensureSelected();
        String keyword = searchParams.getQuery();
        String[] commands = commandFactory.textSearchCommands(keyword);
        return runSearch(commands);
    }

    /**
     * Sends all commands through sendAndReceiveMultiple and checks the completion before parsing,
     * so a NO or BAD reply throws instead of yielding ids.
     */
    private Set<String> runSearch(String[] commands) throws ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException, ImapParseException {
        try {
            final CmdResponses responses = connection.sendAndReceiveMultiple(commands);
            checkResponse(responses);
            return parser.parseSearchIds(responses);
        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            releaseConnection();
        }
    }

    private Set<String> sendUidSearch(String command)  throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException {
        try {
            final CmdResponses responses = connection.sendAndReceive(command);
            return parser.parseSearchIdSet(responses);
        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            releaseConnection();
        }
    }

    /**
     * Shared by getUidByIndex, getFolderPath and filterExistingUids; it returns the ids
     * parseSearchIds reads from the reply.
     */
    private Set<String> sendUidCommand(String command) throws ImapCmdBadException,
            ImapConnectionClosedException, ImapParseException {
        try {
            final CmdResponses responses = connection.sendAndReceive(command);
            return parser.parseSearchIds(responses);
        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            releaseConnection();
        }
    }

    /**
     * Sent non-silent, so per IMAP the server answers with a FETCH FLAGS line for each affected
     * message, which parseFetchFlags turns into FlagHolders.
     */
    @Override
    public List<ImapParser.FlagHolder> setMessageFlags(Collection<String> uids, Flag flag, boolean mark)
            throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException {

        ensureSelected();

        final String command = commandFactory.storeFlagsCommand(
                false /*=silent*/, uids, flag, mark);
        try {
            CmdResponses responses = connection.sendAndReceive(command);
            return parser.parseFetchFlags(responses);
        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            releaseConnection();
        }
    }

    /**
     * Sends the factory's expunge command and returns the ids parseExpungedIds reads from the
     * reply.
     */
    @Override
    public List<String> listFolderNames() throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException {
        ensureSelected();
        try {
            final String command = commandFactory.expungeCommand();
            CmdResponses responses = connection.sendAndReceive(command);
            return parser.parseExpungedIds(responses);
        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            releaseConnection();
        }
    }

    /**
     * Needs no selected mailbox. The APPEND command carries the message length; the message bytes
     * follow only after the server's continuation, then the tagged reply is read and the new UID
     * returned.
     */
    @Override
    public String appendRawMessage(String folder, Rfc822 rfc822, ImapParser.FlagHolder flagHolder) throws ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException, ImapParseException {
        try {
            final String command = commandFactory.appendCommand(folder, rfc822.getLength(), flagHolder);
            final String tag = connection.sendCommand(command);
            final Response response = connection.readResponse();
            // The literal is written only on a continuation; any other first response skips
            // straight to reading the tagged reply.
            if(response.isContinuation()) {
                final OutputStream outputStream = connection.getOutputStream();
                rfc822.writeTo(outputStream);
                // The CRLF after the literal ends the APPEND command line.
                outputStream.write('\r');
                outputStream.write('\n');
                outputStream.flush();
            }
            final CmdResponses responses = connection.readTaggedResponses(tag);
            final Response completion = responses.getCompletion();
            if (!completion.isOk()) {
                connection.dumpLog();
                final String errorMessage = completion.toString();

                if (completion.isBad()) {
                    throw new ImapCmdBadException(errorMessage);
                } else if (completion.isNo()) {
                    throw new ImapCmdFailException(errorMessage);
                }
            }
            // Returns the second element of the pair that parseAppendUid extracts from the tagged
            // replies.
            final Pair<String, String> appendUid = parser.parseAppendUid(responses);
            return appendUid.second;
        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            releaseConnection();
        }
    }

    /**
     * BODY.PEEK[] fetches whole messages without setting the \Seen flag. The executor gets no
     * callback, so each parsed EmailBean reaches the caller only if progressCallback is a
     * NewEmailBeanCallBack.
     */
    @Override
    public void fetchWithProgress(Collection<String> uids, final ProgressCallback progressCallback) throws ImapConnectionClosedException, ImapParseException, IOException {
        ensureSelected();

        try {
            String fetchItems = "FLAGS INTERNALDATE BODY.PEEK[]";

            // X-GM-THRID is appended to the fetch items only when the connection reports flag 32.
            boolean gmailExtension = connection.hasFlag(32);
            if (gmailExtension) {
                fetchItems = fetchItems + " " + "X-GM-THRID";
            }

            // The factory splits uids into batches, and runForEach sends them one after another on
            // this connection.
            List<Pair<String, String[]>> commandBatches = commandFactory.fetchCommandBatches(uids, fetchItems);

            new UidFetchCmdExecutor(connection, null) {
                @Override
                public Void parseItem(String uid, ImapList fetchList) throws IOException {
                    final EmailBean bean = uidFetchParser.parseMessage(uid, fetchList, progressCallback);
                    if (progressCallback instanceof NewEmailBeanCallBack) {
                        NewEmailBeanCallBack callBack = (NewEmailBeanCallBack) progressCallback;
                        callBack.onNewEmailBean(bean);
                    }
                    return null;
                }
            }.runForEach(commandBatches);
        } finally {
            releaseConnection();
        }
    }

    /**
     * Sends one fetch built from folderPath, uid and fields, and gives the header parsed as
     * MessageData to the callback.
     */
    @Override
    public void fetchMessageFields(String folderPath, String uid, List<FetchField> fields, final CommandCallback<MessageData> callback) throws ImapConnectionClosedException, ImapParseException, IOException {

        ensureSelected();

        try {
            String command = commandFactory.fetchCommand(folderPath, uid, fields);
            new UidFetchCmdExecutor(connection, callback) {
                @Override
                public MessageData parseItem(String uid, ImapList fetchList) throws IOException {
                    return uidFetchParser.parseMessageHeader(uid, fetchList);
                }
            }.execute(command);
        } finally {
            releaseConnection();
        }
    }

    /**
     * Fetches flags, internal date, size and a fixed set of header fields without marking messages
     * seen, and delivers each message as MessageData.
     */
    @Override
    public void fetchEnvelopes(Collection<String> uids,
            final CommandCallback<MessageData> callback)
            throws ImapConnectionClosedException, ImapParseException, IOException {

        ensureSelected();
        try {
            String fetchItems = "FLAGS INTERNALDATE RFC822.SIZE BODY.PEEK[HEADER.FIELDS (date subject from content-type to cc message-id references list-subscribe list-unsubscribe importance)]";

            boolean gmailExtension = connection.hasFlag(32);
            if (gmailExtension) {
                fetchItems = fetchItems + " " + "X-GM-THRID";
            }

            List<Pair<String, String[]>> commandBatches = commandFactory.fetchCommandBatches(uids, fetchItems);

            new UidFetchCmdExecutor(connection, callback) {
                @Override
                public MessageData parseItem(String uid, ImapList fetchList) throws IOException {
                    return uidFetchParser.parseMessageHeader(uid, fetchList);
                }
            }.runForEach(commandBatches);
        } finally {
            releaseConnection();
        }
    }

    /**
     * Fetches only BODYSTRUCTURE; each result is a new empty bean whose subject field holds the
     * uid, filled in by parseBodyStructure.
     */
    @Override
    public void fetchEmails(Collection<String> uids,
            final CommandCallback<EmailBean> callback)
            throws ImapConnectionClosedException, ImapParseException,
            IOException {
        ensureSelected();

        try {
            String fetchItems = "BODYSTRUCTURE";
            List<Pair<String, String[]>> commandBatches = commandFactory.fetchCommandBatches(uids, fetchItems);

            new UidFetchCmdExecutor(connection, callback) {
                @Override
                public EmailBean parseItem(String uid, ImapList fetchList) {
                    final EmailBean emailBean = EmailBean.createEmpty();
                    emailBean.setSubject(uid);
                    uidFetchParser.parseBodyStructure(emailBean, fetchList);
                    return emailBean;
                }
            }.runForEach(commandBatches);
        } finally {
            releaseConnection();
        }
    }

    /**
     * Requests the header items and BODYSTRUCTURE in one fetch, so a single FETCH reply feeds both
     * parseMessageHeader and parseBodyStructure for the same bean.
     */
    @Override
    public void fetchEmailStructures(Collection<String> uids, final CommandCallback<EmailBean> callback) throws ImapConnectionClosedException, ImapParseException, IOException {
        ensureSelected();

        try {
            String fetchItems = "FLAGS INTERNALDATE RFC822.SIZE BODY.PEEK[HEADER.FIELDS (date subject from content-type to cc message-id references list-subscribe list-unsubscribe importance)]";

            boolean gmailExtension = connection.hasFlag(32);
            if (gmailExtension) {
                fetchItems = fetchItems + " " + "X-GM-THRID";
            }

            fetchItems = fetchItems + " " + "BODYSTRUCTURE";

            List<Pair<String, String[]>> commandBatches = commandFactory.fetchCommandBatches(uids, fetchItems);

            new UidFetchCmdExecutor(connection, callback) {
                @Override
                public EmailBean parseItem(String uid, ImapList fetchList) throws IOException {
                    EmailBean bean = new EmailBean(uidFetchParser.parseMessageHeader(uid, fetchList));
                    uidFetchParser.parseBodyStructure(bean, fetchList);
                    return bean;
                }
            }.runForEach(commandBatches);
        } finally {
            releaseConnection();
        }
    }

    /**
     * Delivers a pair of the uid and the Long that parseInternalDate reads from the INTERNALDATE
     * item.
     */
    @Override
    public void fetchInternalDates(Collection<String> uids, final CommandCallback<Pair<String, Long>> sizeCallback)
            throws ImapConnectionClosedException, ImapParseException, IOException {
        ensureSelected();

        try {
            String fetchItems = "INTERNALDATE";
            List<Pair<String, String[]>> commandBatches = commandFactory.fetchCommandBatches(uids, fetchItems);

            new UidFetchCmdExecutor<Pair<String, Long>>(connection, sizeCallback) {

                @Override
                public Pair<String, Long> parseItem(String uid, ImapList fetchList) {
                    return parseCountedPair(uid, fetchList);
                }

                public Pair<String, Long> parseCountedPair(String uid,
                        ImapList fetchList) {
                    return new Pair<String, Long>(uid, uidFetchParser.parseInternalDate(fetchList));
                };
            }.runForEach(commandBatches);
        } finally {
            releaseConnection();
        }
    }

    /**
     * Delivers one FlagHolder for each FETCH reply that carries a UID.
     */
    @Override
    public void fetchFlags(Collection<String> uids, final CommandCallback<ImapParser.FlagHolder> flagCallback) throws ImapConnectionClosedException, ImapParseException, IOException {
        ensureSelected();

        try {
            String fetchItems = "FLAGS";
            List<Pair<String, String[]>> commandBatches = commandFactory.fetchCommandBatches(uids, fetchItems);

            new UidFetchCmdExecutor<ImapParser.FlagHolder>(connection, flagCallback) {
                @Override
                public ImapParser.FlagHolder parseItem(String uid, ImapList fetchList) {
                    return parseFlags(uid, fetchList);
                }

                public ImapParser.FlagHolder parseFlags(String uid,
                        ImapList fetchList) {
                    return uidFetchParser.parseFlags(uid, fetchList);
                };
            }.runForEach(commandBatches);
        } finally {
            releaseConnection();
        }
    }

    /**
     * Uses BODY.PEEK, so reading a part leaves \Seen unchanged. A positive size limits the fetch
     * to the first size bytes; e.g. partId 1.2 and size 2048 give BODY.PEEK[1.2]<0.2048>, while
     * zero or less fetches the whole part.
     */
    @Override
    public Body fetchBody(String folder,
            String partId, String encoding, int size, ProgressCallback progressCallback)
            throws ImapCmdBadException,
            ImapConnectionClosedException, ImapParseException {

        ensureSelected();
        StringBuilder partFetch = new StringBuilder();
        partFetch.append("BODY.PEEK").append('[').append(partId).append(']');

        if (size > 0) {
            partFetch.append("<0.")
            .append(size).append(">");
        }
        String command = commandFactory.uidFetchCommand(folder, partFetch.toString());
        try {
            // The progress callback is attached to the connection only for this exchange and is
            // cleared once the reply is read.
            connection.setProgressCallback(progressCallback);
            CmdResponses responses = connection.sendAndReceive(command);
            connection.setProgressCallback(null);
            // encoding goes to the parser along with the responses to build the Body.
            return uidFetchParser.parseBody(encoding, responses);
        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            releaseConnection();
        }
    }

    /**
     * The reply is not parsed here; the part's data reaches the caller through callback, which
     * serves as both the literal and the progress callback during the exchange.
     */
    @Override
    public void fetchPartLiteral(FetchPartParams params,
            LiteralCallback callback) throws ImapCmdBadException,
            ImapConnectionClosedException, ImapParseException {
        ensureSelected();

        String partFetch = "BODY.PEEK"
                + '['
                + params.getPartId() + ']';
        // A range is added only when offset and length are both positive; e.g. part 2, offset 100
        // and length 50 give BODY.PEEK[2]<100.50>, while offset 0 fetches the whole part.
        if(params.getOffset() > 0 && params.getLength() > 0) {
            partFetch = partFetch + '<'
                    + params.getOffset()
                    + "." + params.getLength() + '>';
        }
        String command = commandFactory.uidFetchCommand(params.getFolder(), partFetch);
        try {
            connection.setProgressCallback(callback);
            connection.setLiteralCallback(callback);
            connection.sendAndReceive(command);
            connection.setProgressCallback(null);
            connection.setLiteralCallback(null);
        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            releaseConnection();
        }
    }

    /**
     * parseUidCopyResult receives the source uids together with the reply.
     */
    @Override
    public ImapParser.UidCopyResult copyMessages(Collection<String> uids, String destFolderName)
            throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException, IOException {
        ensureSelected();

        String command = commandFactory.uidCopyCommand(uids, destFolderName);
        CmdResponses responses = connection.sendAndReceive(command);
        final ImapParser.UidCopyResult copyResult = parser.parseUidCopyResult(uids, responses);
        return copyResult;
    }

    /**
     * Requires connection flag 64 and otherwise throws IllegalAccessError, which is an Error
     * rather than an Exception.
     */
    @Override
    public ImapParser.UidCopyResult moveMessages(Collection<String> uids, String destFolder)
            throws ImapCmdBadException, ImapConnectionClosedException,
            ImapParseException, IOException {
        ensureSelected();
        if(!connection.hasFlag(64)) {
            throw new IllegalAccessError("ImapConnection doesn't move command");
        }

        String command = commandFactory.uidMoveCommand(uids, destFolder);
        CmdResponses responses = connection.sendAndReceive(command);
        final ImapParser.UidCopyResult copyResult = parser.parseUidCopyResultIter(uids, responses);
        return copyResult;
    }

    /**
     * Enters IDLE with the given socket timeout and returns whether the first server response is a
     * mailbox update, then sends DONE and reads the tagged completion. If nothing arrives in time,
     * the SocketTimeoutException is logged and wrapped, which closes the connection.
     */
    @Override
    public boolean isMessageSeen(int timeout) throws ImapCmdBadException, ImapConnectionClosedException, ImapParseException {
        ensureSelected();
        boolean isListChanged = false;
        try {
            String idleCommand = commandFactory.idleCommand();
            // sendContinuationCommand returns the tag that readTaggedResponses waits for after
            // DONE.
            String tag = this.connection.sendContinuationCommand(idleCommand);

            //get feedback
            this.connection.setSoTimeout(timeout);
            Response response = this.connection.readResponse();
            isListChanged = this.parser.isMailboxUpdate(response);

            //leave idle and get normal responses
            this.connection.writeLine("DONE");
            this.connection.readTaggedResponses(tag);
        } catch (IOException e) {
            if (e instanceof SocketTimeoutException) {
                if(LogUtils.DEBUG) {
                    LogUtils.debug("IMAP idle", "Read Time Out");
                }
            }

            throw wrapIoException(e);
        } finally {
            releaseConnection();
        }
        return isListChanged;
    }

    /**
     * Returns rather than throws, so callers write throw wrapIoException(e). The connection is
     * closed first; if it still reports connected afterwards, the exception is built with true,
     * otherwise with false, a message and the cause.
     */
    private ImapConnectionClosedException wrapIoException(IOException e) {
        if (!LogUtils.QUIET && LogUtils.DEBUG) {
            LogUtils.warn("MailClient", "IMAP IO Exception detected: ", e.toString());
        }

        connection.close();
        return connection.isConnected() ? new ImapConnectionClosedException(true) : new ImapConnectionClosedException(false, "IO Exception Detected",  e);
    }

    /**
     * An OK completion passes. BAD throws ImapCmdBadException and NO throws ImapCmdFailException,
     * each carrying the completion text, after dumpLog has run.
     */
    private void checkResponse(CmdResponses responses) throws ImapCmdBadException, ImapCmdFailException {
        final Response completion = responses.getCompletion();
        if (!completion.isOk()) {
            connection.dumpLog();
            final String errorMessage = completion.toString();

            if (completion.isBad()) {
                throw new ImapCmdBadException(errorMessage);
            } else if (completion.isNo()) {
                throw new ImapCmdFailException(errorMessage);
            }
        }
    }
}
