/*
 * Implements ImapStore over one ImapConnection. Each store call becomes one or more IMAP command
 * strings from ImapCommands, which are sent on the connection, and a matching reader parses the
 * reply and is closed in a finally block. Most message operations first call ensureSelected, so a
 * folder must be selected through getFolderStatus beforehand; folder create, rename, delete, LIST
 * and append work in any state. The batch fetch methods share one pattern: an anonymous
 * ResultCommand builds a fresh object in reset, fills it from parser callbacks and sets a blocking
 * flag when its wanted item arrives, and an AbstractFetchCommand subclass passes objects to the
 * caller in setResult. IOExceptions that a method catches go through toImapException, which closes
 * the connection and returns a RetryableException.
 */
package com.eldaren.email.imap;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.contact.ProgressListener;
import com.eldaren.email.convert.stream.LimitedInputStream;
import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.imap.ImapModels.ExtendedFolderStatus;
import com.eldaren.email.imap.ImapModels.MessageInfo;
import com.eldaren.email.imap.ImapModels.NamedList;
import com.eldaren.email.imap.ImapModels.ResponseData;
import com.eldaren.email.imap.command.AbstractFetchCommand;
import com.eldaren.email.imap.command.AppendCommand;
import com.eldaren.email.imap.command.AuthenticateCommand;
import com.eldaren.email.imap.command.CopyCommand;
import com.eldaren.email.imap.command.CreateFolderCommand;
import com.eldaren.email.imap.command.DeleteFolderCommand;
import com.eldaren.email.imap.command.ExpungeCommand;
import com.eldaren.email.imap.command.FetchAttachmentCommand;
import com.eldaren.email.imap.command.FetchBodyCommand;
import com.eldaren.email.imap.command.FetchCommand;
import com.eldaren.email.imap.command.GmailLabelsCommand;
import com.eldaren.email.imap.command.IdleCommand;
import com.eldaren.email.imap.command.Capabilities;
import com.eldaren.email.imap.command.ListFoldersCommand;
import com.eldaren.email.imap.command.MoveCommand;
import com.eldaren.email.imap.command.OkStatusCommand;
import com.eldaren.email.imap.command.RenameFolderCommand;
import com.eldaren.email.imap.command.ResultCommand;
import com.eldaren.email.imap.command.SelectCommand;
import com.eldaren.email.imap.command.UidSearchCommand;
import com.eldaren.email.imap.command.UidStoreCommand;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.ImapCommandException;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.imap.exception.ImapProtocolException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.exception.RetryableException;
import com.eldaren.email.imap.response.BodyPart;
import com.eldaren.email.imap.response.ImapParseException;
import com.eldaren.email.search.term.SearchTerm;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.send.MessageBody;
import com.eldaren.email.send.MessageSink;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.mime.GmailLabel;
import com.eldaren.email.mime.MessageBuilder;
import com.eldaren.email.mime.MessageFlag;
import com.eldaren.email.mime.MimeCallback;
import com.eldaren.email.mime.PartListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter between {@link ImapConnection} and {@link ImapStore}
 */
public class ImapConnectionClient implements ImapStore {
    /**
     * The one connection every command goes out on. It also holds the selected-folder state that
     * ensureSelected and getFolderStatus read, and toImapException closes it after an IO error.
     */
    private ImapConnection connection;
    /**
     * Builds the command text. It is created once, with the namespace prefix the connection
     * reports when this client is constructed.
     */
    private ImapCommands commandBuilder;

    /**
     * Package-private, so only code in this package creates clients. The connection must already
     * be able to answer getNamespacePrefix, because that prefix is read here and passed to the
     * command builder.
     */
    ImapConnectionClient(ImapConnection connection) {
        this.connection = connection;
        this.commandBuilder = new ImapCommands(connection.getNamespacePrefix());
    }

    /**
     * Guard for commands that need a selected folder. It throws an unchecked RuntimeException
     * rather than an ImapException, so a caller that only catches the checked IMAP exceptions will
     * not handle it. Select a folder through getFolderStatus before calling any guarded method.
     */
    private void ensureSelected() {
        if(!this.isSelected()) {
            throw new RuntimeException("Execute imap command in non-selected state.");
        }
    }

    @Override
    public ExtendedFolderStatus getFolderStatus(String folder) throws ImapException {
        ExtendedFolderStatus info;
        // A null or empty name is rejected before anything is sent, so no SELECT with an empty
        // mailbox name reaches the server.
        if (TextUtils2.isEmpty(folder)) {
            throw new ImapException("folder name is empty when execute SELECT command");
        }
        // When the connection already has this folder selected, its cached status is returned and
        // no SELECT is sent. Repeated calls for the same folder therefore cost no round trip.
        if (connection.isFolderSelected(folder)) {
            info = connection.getSelectedFolderInfo();
        } else {
            try {
                String command;
                // The result of the connection's flag 1024 is passed as the second argument to the
                // select builder, which decides how it shapes the command.
                command = commandBuilder.select(folder, connection.hasFlag(1024));
                // The value sendCommand returns is what the reader below takes to locate the reply
                // to this command.
                String result = connection.sendCommand(command);

                SelectCommand selectCommand = new SelectCommand(connection);
                try {
                    info = selectCommand.readTypedResponse(result);
                    // The status is stored on the connection before its selected field is checked,
                    // so it is recorded even when one of the exceptions below is thrown.
                    connection.setSelectedFolder(folder, info);
                    if (!info.selected) {
                        // A missing inbox, matched case-insensitively, is reported as a plain
                        // ImapException. Any other missing folder is reported as
                        // ImapProtocolException, so callers can tell the two cases apart.
                        if (folder.equalsIgnoreCase("inbox")) {
                            throw new ImapException("inbox not found");
                        } else {
                            throw new ImapProtocolException("IMAP Folder not exist:" + folder);
                        }
                    }
                } finally {
                    selectCommand.close();
                }
            } catch (IOException e) {
                // The conversion closes the connection, so after an IO error here a new connection
                // is needed before selecting again.
                throw toImapException(e);
            }
        }

        return info;
    }

    @Override
    public void close() throws RetryableException {
        // Does nothing when no folder is selected, so calling close twice sends one CLOSE at most.
        if(isSelected()) {
            String command = commandBuilder.close();
            try {
                String result = connection.sendCommand(command);
                OkStatusCommand okCommand = new OkStatusCommand(connection);
                try {
                    okCommand.readTypedResponse(result);
                } finally {
                    okCommand.close();
                }
                // The selection is cleared only after the reply has been read. If reading it
                // throws, the connection still reports the folder as selected.
                connection.clearSelectedFolder();
            } catch (IOException e) {
                throw toImapException(e);
            }
        }
    }

    public boolean isSelected() {
        // Delegates to the connection, which owns the selection state. Every guarded method checks
        // this through ensureSelected.
        return connection.isSelected();
    }

    @Override
    public List<MessageOptions> getNamespaces(
    ) throws BadResponseException, NoResponseException, RetryableException {
        try {
            // The LIST command is built from the connection's path delimiter. The reply is parsed
            // into the folder entries that this method returns.
            String command = commandBuilder.list(connection.getPathDelimiter());
            String result = connection.sendCommand(command);

            ListFoldersCommand listCommand =
                    new ListFoldersCommand(connection, connection.getNamespacePrefix());
            // The account's host and user name are handed to the parser along with the reply text
            // and the namespace prefix given to the reader.
            AccountConfig config = connection.getAccount();
            try {
                List<MessageOptions> folders = listCommand.listFolders(
                        result, config.getHost(), config.getUsername());
                return folders;
            } finally {
                listCommand.close();
            }
        } catch(IOException e) {
            throw toImapException(e);
        }
    }

    @Override
    public boolean createFolder(String folder)
            throws BadResponseException, NoResponseException, RetryableException {
        try {
            // No folder has to be selected. The boolean comes from the reader's interpretation of
            // the reply.
            String command = commandBuilder.create(folder);
            String result = connection.sendCommand(command);
            CreateFolderCommand createCommand = new CreateFolderCommand(connection);
            try {
                return createCommand.readTypedResponse(result);
            } finally {
                createCommand.close();
            }
        } catch(IOException e) {
            throw toImapException(e);
        }
    }

    @Override
    public boolean renameFolder(String oldFolderName, String newFolderName)
            throws BadResponseException, NoResponseException, RetryableException {
        try {
            // Like createFolder, this works in any state and returns the boolean the rename reader
            // derives from the reply.
            String command = commandBuilder.rename(oldFolderName, newFolderName);
            String result = connection.sendCommand(command);
            RenameFolderCommand renameCommand = new RenameFolderCommand(connection);
            try {
                return renameCommand.readTypedResponse(result);
            } finally {
                renameCommand.close();
            }
        } catch(IOException e) {
            throw toImapException(e);
        }
    }

    @Override
    public boolean deleteFolder(String folder)
            throws BadResponseException, NoResponseException, RetryableException {
        try {
            // Like the other folder commands, this needs no selection and returns the boolean the
            // delete reader derives from the reply.
            String command = commandBuilder.delete(folder);
            String result = connection.sendCommand(command);
            DeleteFolderCommand deleteCommand = new DeleteFolderCommand(connection);
            try {
                return deleteCommand.readTypedResponse(result);
            } finally {
                deleteCommand.close();
            }
        } catch(IOException e) {
            throw toImapException(e);
        }
    }

    @Override
    public String getUidAt(int messageNum) throws RetryableException {
        ensureSelected();
        // A UID SEARCH restricted to one message sequence number. It maps a position in the
        // selected folder to its uid.
        String command = commandBuilder.uidSearchNumber(messageNum);
        Set<String> ids = searchUidsRaw(command);
        // An empty result gives null. Otherwise the first element the set's iterator yields is
        // returned, so if several uids came back, which one is returned depends on the set's
        // order.
        return !ids.isEmpty() ? ids.iterator().next() : null;
    }


    @Override
    public Set<String> filterUids(Collection<String> uids) throws RetryableException {
        ensureSelected();
        // One UID SEARCH covers every given uid, so the check costs a single round trip however
        // many uids are passed.
        String command = commandBuilder.uidSearch(uids);
        Set<String> ids = searchUidsRaw(command);

        // Keeps only the input uids the server reported, collected in a new HashSet, so duplicates
        // in the input collapse. For example, input 5, 7, 5, 9 with server result {5, 9} gives {5,
        // 9}. Comparison is exact string equality, so "05" would not match "5".
        Set<String> result = new HashSet<String>();
        for (String uid : uids) {
            if (ids.contains(uid)) {
                result.add(uid);
            }
        }

        return result;
    }

    @Override
    public String getFolderPath(String messageId) throws RetryableException {
        ensureSelected();
        // A null or empty id returns null without a round trip.
        if (TextUtils2.isEmpty(messageId)) {
            return null;
        }
        // Searches by the Gmail message id. The loop below returns the first uid the set yields,
        // or null when the search finds nothing.
        String command = commandBuilder.uidSearchGmailMsgId(messageId);
        Set<String> ids = searchUidsRaw(command);
        for (String id : ids) {
            return id;
        }
        return null;
    }

    @Override
    public Set<String> searchUidsByDate(Date startDate, Date endDate) throws RetryableException {
        ensureSelected();
        // The date builder returns an array, but only its first command is sent here. Any further
        // entries are not used.
        String[] commands = commandBuilder.searchByDate(startDate, endDate);
        String command = commands[0];
        return searchUidsByQuery(command);
    }

    @Override
    public Set<String> searchUids(SearchFilter searchFilter) throws RetryableException, ImapCommandException {
        ensureSelected();
        String query = searchFilter.getQuery();
        // The filter's query text becomes an array of commands, all of which are sent together by
        // the private overload.
        String[] commands = commandBuilder.searchText(query);
        return searchUids(commands);
    }

    @Override
    public Set<String> searchUids(SearchTerm searchTerm) throws RetryableException, ImapCommandException {
        ensureSelected();
        // The search term is turned into an array of command strings, which the private overload
        // sends as one batch.
        String[] commands = commandBuilder.searchCommands(searchTerm);
        return searchUids(commands);
    }

    private Set<String> searchUids(String[] commands) throws RetryableException, ImapCommandException {
        try {
            // sendCommands sends the whole array, and the reply is read as a single UID SEARCH
            // result set.
            String result = connection.sendCommands(commands);
            UidSearchCommand searchCommand = new UidSearchCommand(connection);
            try {
                return searchCommand.readTypedResponse(result);
            } finally {
                searchCommand.close();
            }
        } catch(IOException e) {
            throw toImapException(e);
        }
    }

    /**
     * Sends exactly one command and parses the reply as a uid set, with the same steps as
     * searchUidsRaw. IO errors close the connection through toImapException.
     */
    private Set<String> searchUidsByQuery(String command) throws RetryableException {
        try {
            String result = connection.sendCommand(command);
            UidSearchCommand searchCommand = new UidSearchCommand(connection);
            try {
                return searchCommand.readTypedResponse(result);
            } finally {
                searchCommand.close();
            }
        } catch(IOException e) {
            throw toImapException(e);
        }
    }

    /**
     * Single-command search used by getUidAt, filterUids and getFolderPath. It returns the parsed
     * uid set, which the callers then reduce to what they need.
     */
    private Set<String> searchUidsRaw(String command) throws RetryableException {
        try {
            String result = connection.sendCommand(command);
            UidSearchCommand searchCommand = new UidSearchCommand(connection);
            try {
                return searchCommand.readTypedResponse(result);
            } finally {
                searchCommand.close();
            }
        } catch(IOException e) {
            throw toImapException(e);
        }
    }

    @Override
    public List<NamedList> searchMessagesByLabel(Collection<String> uids,
                                                 Collection<GmailLabel> labels, boolean addOrRemove)
            throws BadResponseException, NoResponseException, RetryableException {
        ensureSelected();

        // A UID STORE of Gmail labels. addOrRemove chooses whether the labels are added to or
        // removed from every given uid, and the reader returns the per-message label lists from
        // the reply.
        String command = commandBuilder.uidStoreLabels(uids, labels, addOrRemove);
        try {
            String result = connection.sendCommand(command);
            GmailLabelsCommand labelCommand = new GmailLabelsCommand(connection);
            try {
                return labelCommand.readTypedResponse(result);
            } finally {
                labelCommand.close();
            }
        } catch (IOException e) {
            throw toImapException(e);
        }
    }

    @Override
    public List<MessageInfo> searchMessages(Collection<String> uids, MessageFlag flag, boolean addOrRemove)
            throws BadResponseException, NoResponseException, RetryableException {
        ensureSelected();

        // A UID STORE of one flag, with false as the first builder argument. addOrRemove picks
        // adding or removing, and the parsed per-message info from the reply is returned.
        String command = commandBuilder.uidStoreFlags(false, uids, flag, addOrRemove);
        try {
            String result = connection.sendCommand(command);
            UidStoreCommand storeCommand = new UidStoreCommand(connection);
            try {
                return storeCommand.readTypedResponse(result);
            } finally {
                storeCommand.close();
            }
        } catch(IOException e) {
            throw toImapException(e);
        }
    }

    @Override
    public List<String> listFolders() throws BadResponseException, NoResponseException, RetryableException {
        ensureSelected();
        try {
            // Sends EXPUNGE on the selected folder and returns the strings the expunge reader
            // collects from the reply.
            String command = commandBuilder.expunge();
            String result = connection.sendCommand(command);
            ExpungeCommand expungeCommand = new ExpungeCommand(connection);
            try {
                return expungeCommand.readTypedResponse(result);
            } finally {
                expungeCommand.close();
            }
        } catch(IOException e) {
            throw toImapException(e);
        }
    }

    @Override
    public String appendMessage(String folder, MessageBody body, MessageInfo messageInfo)
            throws ImapException {
        try {
            // The body size is put into the command ahead of the message bytes, so body.writeTo
            // has to produce exactly that many bytes for the server to find the end of the
            // message.
            String command = commandBuilder.append(folder, body.getSize(), messageInfo);
            // Here the value from sendCommand is kept as the tag. Both the continuation check and
            // the final reply read use it to find the server's answer to this APPEND.
            String tag = connection.sendCommand(command);
            // The response to the command is checked with awaitContinuation before any body bytes
            // are written. If the check throws, nothing is sent.
            AuthenticateCommand continuationCheck = new AuthenticateCommand(connection);
            try {
                continuationCheck.awaitContinuation(tag, "Append");
            } finally {
                continuationCheck.close();
            }

            // The body bytes go straight to the connection's raw output stream, not through
            // sendCommand.
            OutputStream messageStream = connection.getOutputStream();
            body.writeTo(messageStream);
            // CRLF terminates the message literal
            messageStream.write(13);
            messageStream.write(10);
            messageStream.flush();

            // The final tagged reply is read only after the message bytes and their CRLF have been
            // flushed. The append reader returns the string it extracts from that reply.
            AppendCommand appendMessage = new AppendCommand(connection);
            try {
                return appendMessage.readTypedResponse(tag);
            } finally {
                appendMessage.close();
            }
        } catch(IOException e) {
            throw toImapException(e);
        }
    }

    @Override
    public void fetchMessageBodies(Collection<String> uids, final ProgressListener listener)
            throws BadResponseException, NoResponseException, IOException {
        this.ensureSelected();

        // Requests flags, internal date and the full raw message with BODY.PEEK, which leaves the
        // seen flag unchanged.
        String dataItem = "FLAGS INTERNALDATE BODY.PEEK[]";
        // When the connection's flag 32 is set, the Gmail thread and message id items are appended
        // to the request.
        if (connection.hasFlag(32)) {
            dataItem += " X-GM-THRID";
            dataItem += " X-GM-MSGID";
        }

        // The builder returns a list of pairs. Each pair's key is sent as one command, and its
        // reply is fully parsed before the next command is sent.
        List<Pair2<String, String[]>> commands = commandBuilder.uidFetch(uids, dataItem);
        for (Pair2<String, String[]> pair : commands) {
            String uid = pair.key;
            String result = connection.sendCommand(uid);

            AbstractFetchCommand<SendContext> fetchCommand =
                    new AbstractFetchCommand<SendContext>(connection) {
                @Override
                public void setResult(SendContext object) {
                    // Parsed messages reach the listener only when it also implements
                    // MimeCallback. With any other listener, or null, results are built but not
                    // passed on.
                    if (listener instanceof MimeCallback) {
                        ((MimeCallback) listener).handle(object);
                    }
                }
            };

            try {
                fetchCommand.fetch(result, new ResultCommand() {
                    private boolean blocking = false;
                    private SendContext context;

                    @Override
                    public Object getResult() {
                        return result();
                    }

                    public SendContext result() {
                        return context;
                    }

                    @Override
                    public void reset() {
                        // Each message starts from a fresh default SendContext with blocking
                        // cleared, so nothing from one message leaks into the next.
                        blocking = false;
                        context = SendContext.createDefault();
                    }

                    @Override
                    public void onExists(int index) {
                        // The message id is set to the sequence index as text; for example, index
                        // 3 gives "3".
                        context.setMessageId(String.valueOf(index));
                    }

                    @Override
                    public void onPartData(String partIndex, int partType, long partSize,
                                           java.io.InputStream stream) {
                        // The raw message is parsed into this context, with clear-signed handling
                        // turned on for the builder.
                        MessageBuilder builder = new MessageBuilder(context, true);
                        builder.setClearSigned(true);

                        InputStream messageInput = stream;
                        // Without a listener, the raw stream is parsed directly. With one, a
                        // PartListener is also attached, and the stream is wrapped in
                        // LimitedInputStream with start 0 and the part size, together with the
                        // listener.
                        if (listener != null) {
                            if (listener instanceof PartListener) {
                                builder.setListener((PartListener) listener);
                            }
                            messageInput = new LimitedInputStream(stream, 0L,
                                    partSize, listener);
                        }

                        builder.parseMessage(messageInput);
                        // blocking records that the message body has been parsed for the current
                        // message.
                        blocking = true;
                    }

                    @Override
                    public void onFlags(List flags) {
                        // Flag names from the reply are applied to the context's message through
                        // Capabilities.applyFlags.
                        Capabilities.applyFlags(context.getMessage(), flags);
                    }

                    @Override
                    public void onUid(long uid) {
                        // The value delivered by onUid is stored as the message's received time.
                        context.getMessage().setReceivedTime(uid);
                    }

                    @Override
                    public void onSection(String msgId) {
                        // The section value is stored in the message's importance label field.
                        context.getMessage().setImportanceLabel(msgId);
                    }

                    @Override
                    public void onInternalDate(String internalDate) {
                        // The internal date string is stored in the message's class field.
                        context.getMessage().setMessageClass(internalDate);
                    }

                    @Override
                    public boolean isBlocking() {
                        return blocking;
                    }
                });
            } finally {
                fetchCommand.close();
            }
        }
    }

    @Override
    public void fetchMessageHeaders(String uid, String section, List<FetchAttribute> attributes,
                                    final ResultCallback<MailMessage> callback)
            throws BadResponseException, NoResponseException, IOException {
        this.ensureSelected();

        // One command for a single uid, using the caller's section and attribute list rather than
        // a fixed item string.
        String command = commandBuilder.uidFetchHeaders(uid, section, attributes);
        String result = connection.sendCommand(command);

        AbstractFetchCommand<MailMessage> fetchCommand =
                new AbstractFetchCommand<MailMessage>(connection) {
                    @Override
                    public void setResult(MailMessage object) {
                        // Every finished message goes to the caller's callback, with no filtering.
                        callback.onResult(object);
                    }
                };

        try {
            fetchCommand.fetch(result, new ResultCommand() {
                private boolean blocking = false;
                private MailMessage message;

                @Override
                public Object getResult() {
                    return result();
                }

                public MailMessage result() {
                    return message;
                }

                @Override
                public void reset() {
                    blocking = false;
                    // A new MailMessage is created on each reset, so fields never carry over
                    // between messages in one reply.
                    message = new MailMessage();
                }

                @Override
                public void onExists(int index) {
                    message.setMessageId(String.valueOf(index));
                }

                @Override
                public void onSize(long size) {
                    // The size is cast to int and stored as importance. A size above
                    // Integer.MAX_VALUE wraps to a negative number in the cast.
                    message.setImportance((int)size);
                    this.blocking = true;
                }

                @Override
                public void onPartData(String partIndex, int partType, long partSize,
                                       java.io.InputStream stream) {
                    MessageBuilder builder = new MessageBuilder(message, true);
                    // The section data is read with parseRecord, not parseMessage, into the same
                    // message object.
                    builder.parseRecord(stream);
                    blocking = true;
                }

                @Override
                public void onFlags(List flags) {
                    Capabilities.applyFlags(message, flags);
                }

                @Override
                public void onUid(long uid) {
                    message.setReceivedTime(uid);
                    blocking = true;
                }

                @Override
                public void onSection(String msgId) {
                    message.setImportanceLabel(msgId);
                    blocking = true;
                }

                @Override
                public boolean isBlocking() {
                    // In this method, any one of size, body part, uid or section sets blocking. In
                    // fetchHeadersWithFlags, only the body part does.
                    return blocking;
                }
            });
        } finally {
            fetchCommand.close();
        }
    }

    public void fetchHeadersWithFlags(Collection<String> uids,
                                      final ResultCallback<MailMessage> callback)
            throws BadResponseException, NoResponseException, IOException {
        this.ensureSelected();

        // A fixed set of header fields plus flags, internal date and size. BODY.PEEK leaves the
        // seen flag unchanged.
        String dataItem = "FLAGS INTERNALDATE RFC822.SIZE BODY.PEEK[HEADER.FIELDS (date subject from content-type to cc message-id references list-subscribe list-unsubscribe importance sensitivity)]";
        // Flag 32 adds the Gmail thread and message id items, the same way as in
        // fetchMessageBodies.
        if (connection.hasFlag(32)) {
            dataItem += " X-GM-THRID";
            dataItem += " X-GM-MSGID";
        }

        List<Pair2<String, String[]>> commands = commandBuilder.uidFetch(uids, dataItem);
        for (Pair2<String, String[]> pair : commands) {
            // Each pair's key is sent as a command, and its reply is parsed and closed before the
            // next key is sent.
            String uid = pair.key;
            String result = connection.sendCommand(uid);

            AbstractFetchCommand<MailMessage> fetchCommand =
                    new AbstractFetchCommand<MailMessage>(connection) {
                        @Override
                        public void setResult(MailMessage object) {
                            callback.onResult(object);
                        }
                    };

            try {
                fetchCommand.fetch(result, new ResultCommand() {
                    private boolean blocking = false;
                    private MailMessage message;

                    @Override
                    public Object getResult() {
                        return result();
                    }

                    public MailMessage result() {
                        return message;
                    }

                    @Override
                    public void reset() {
                        blocking = false;
                        message = new MailMessage();
                    }

                    @Override
                    public void onExists(int index) {
                        message.setMessageId(String.valueOf(index));
                    }

                    @Override
                    public void onSize(long size) {
                        // The size is stored as importance through the same int cast, but in this
                        // method it does not set blocking.
                        message.setImportance((int)size);
                    }

                    @Override
                    public void onPartData(String partIndex, int partType, long partSize,
                                           java.io.InputStream stream) {
                        MessageBuilder builder = new MessageBuilder(message, true);
                        builder.parseRecord(stream);
                        // The header part is the only item that sets blocking in this method.
                        blocking = true;
                    }

                    @Override
                    public void onFlags(List flags) {
                        Capabilities.applyFlags(message, flags);
                    }

                    @Override
                    public void onUid(long uid) {
                        // The uid value is kept in received time, as in the other fetch methods.
                        message.setReceivedTime(uid);
                    }

                    @Override
                    public void onSection(String msgId) {
                        message.setImportanceLabel(msgId);
                    }

                    @Override
                    public void onInternalDate(String internalDate) {
                        message.setMessageClass(internalDate);
                    }

                    @Override
                    public boolean isBlocking() {
                        return blocking;
                    }
                });
            } finally {
                fetchCommand.close();
            }
        }
    }

    @Override
    public void fetchFlags(Collection<String> uids, final ResultCallback<SendContext> callback)
            throws BadResponseException, NoResponseException, IOException {
        this.ensureSelected();

        // Only BODYSTRUCTURE is requested, so the messages produced here carry part structure but
        // no headers or flags.
        String dataItem = "BODYSTRUCTURE";

        List<Pair2<String, String[]>> commands = commandBuilder.uidFetch(uids, dataItem);
        for (Pair2<String, String[]> pair : commands) {
            String uid = pair.key;
            String result = connection.sendCommand(uid);

            AbstractFetchCommand<SendContext> fetchCommand =
                    new AbstractFetchCommand<SendContext>(connection) {
                        @Override
                        public void setResult(SendContext object) {
                            callback.onResult(object);
                        }
                    };

            try {
                fetchCommand.fetch(result, new ResultCommand() {
                    private boolean blocking = false;
                    private SendContext context;

                    @Override
                    public Object getResult() {
                        return result();
                    }

                    public SendContext result() {
                        return context;
                    }

                    @Override
                    public void reset() {
                        blocking = false;
                        context = SendContext.createDefault();
                    }

                    @Override
                    public void onExists(int index) {
                        context.setMessageId(String.valueOf(index));
                    }

                    @Override
                    public void onBody(BodyPart messagePart) {
                        // The parsed structure is turned into parts on the context through
                        // Capabilities.addParts, with null as the third argument.
                        Capabilities.addParts(context, messagePart, null);
                        blocking = true;
                    }

                    @Override
                    public boolean isBlocking() {
                        return blocking;
                    }
                });
            } finally {
                fetchCommand.close();
            }
        }
    }

    @Override
    public void fetchLabels(Collection<String> uids,
                            final ResultCallback<SendContext> callback)
            throws BadResponseException, NoResponseException, IOException {
        this.ensureSelected();

        // The map joins two passes by message id, which is the sequence index string set in
        // onExists, so the structure and the header of one message meet under one key.
        final Map<String, SendContext> contextMap = new HashMap<String, SendContext>();

        // A parse error in the structure pass is logged and swallowed. Headers are still fetched,
        // and contexts collected before the error are kept.
        try {
            ResultCallback<SendContext> contextCallback = new ResultCallback<SendContext>() {
                @Override
                public void onResult(SendContext object) {
                    contextMap.put(object.getMessageId(), object);
                }
            };
            fetchFlags(uids, contextCallback);
        } catch (ImapParseException e) {
            Logger2.error(Logger2.LogCategory.IMAP, e, e.getMessage());
        }

        ResultCallback<MailMessage> headerCallback = new ResultCallback<MailMessage>() {
            @Override
            public void onResult(MailMessage object) {
                SendContext context = contextMap.get(object.getMessageId());
                // A header with no entry from the structure pass gets a new empty SendContext, so
                // every header still produces a result.
                if (context == null) {
                    context = new SendContext();
                    contextMap.put(object.getMessageId(), context);
                }
                context.setMessage(object);
            }
        };
        // The header pass goes over the same uids, and each header message is attached to its
        // context.
        fetchHeadersWithFlags(uids, headerCallback);

        // Results go out only after both passes finish, in HashMap order rather than uid order.
        // For example, uids 10 and 11 seen at indexes 1 and 2 in both passes give contexts under
        // "1" and "2", each with parts and a header message. A context with no matching header is
        // still sent, without a message.
        for (SendContext context : contextMap.values()) {
            callback.onResult(context);
        }
    }

    @Override
    public void fetchInternalDates(Collection<String> uids,
                                   final ResultCallback<Pair2<String, Long>> callback)
            throws BadResponseException, NoResponseException, IOException {
        this.ensureSelected();

        // Only INTERNALDATE is requested for each uid in the batch.
        String dataItem = "INTERNALDATE";

        List<Pair2<String, String[]>> commands = commandBuilder.uidFetch(uids, dataItem);
        for (Pair2<String, String[]> pair : commands) {
            String uid = pair.key;
            String result = connection.sendCommand(uid);

            AbstractFetchCommand<MailMessage> fetchCommand =
                    new AbstractFetchCommand<MailMessage>(connection) {
                        @Override
                        public void setResult(MailMessage object) {
                            // Messages that never got an index from onExists are skipped. Others
                            // produce the pair of the index and the value stored by onUid.
                            if (!TextUtils2.isEmpty(object.getMessageId())) {
                                callback.onResult(new Pair2<String, Long>(object.getMessageId(),
                                        object.getReceivedTime()));
                            }
                        }
                    };

            try {
                fetchCommand.fetch(result, new ResultCommand() {
                    private boolean blocking = false;
                    private MailMessage message;

                    @Override
                    public Object getResult() {
                        return result();
                    }

                    public MailMessage result() {
                        return message;
                    }

                    @Override
                    public void reset() {
                        blocking = false;
                        message = new MailMessage();
                    }

                    @Override
                    public void onExists(int index) {
                        message.setMessageId(String.valueOf(index));
                    }

                    @Override
                    public void onUid(long uid) {
                        // Only onUid fills the message and sets blocking. onInternalDate is not
                        // overridden in this handler.
                        message.setReceivedTime(uid);
                        blocking = true;
                    }

                    @Override
                    public boolean isBlocking() {
                        return blocking;
                    }
                });
            } finally {
                fetchCommand.close();
            }
        }
    }

    @Override
    public void fetchInternalDates(String uid, String section,
                                   final ResultCallback<Pair2<String, Long>> callback)
            throws BadResponseException, NoResponseException, IOException {
        this.ensureSelected();

        // The single-uid form sends one command with the caller's section and INTERNALDATE as the
        // only attribute.
        String command = commandBuilder.uidFetchHeaders(uid, section,
                Collections.singletonList(FetchAttribute.INTERNALDATE));
        String result = connection.sendCommand(command);

        AbstractFetchCommand<MailMessage> fetchCommand =
                new AbstractFetchCommand<MailMessage>(connection) {
                    @Override
                    public void setResult(MailMessage object) {
                        // As in the batch form, a message without an index is not reported.
                        if (!TextUtils2.isEmpty(object.getMessageId())) {
                            callback.onResult(new Pair2<String, Long>(object.getMessageId(),
                                    object.getReceivedTime()));
                        }
                    }
                };

        try {
            fetchCommand.fetch(result, new ResultCommand() {
                private boolean blocking = false;
                private MailMessage message;

                @Override
                public Object getResult() {
                    return result();
                }

                public MailMessage result() {
                    return message;
                }

                @Override
                public void reset() {
                    blocking = false;
                    message = new MailMessage();
                }

                @Override
                public void onExists(int index) {
                    message.setMessageId(String.valueOf(index));
                }

                @Override
                public void onUid(long uid) {
                    message.setReceivedTime(uid);
                    blocking = true;
                }

                @Override
                public boolean isBlocking() {
                    return blocking;
                }
            });
        } finally {
            fetchCommand.close();
        }
    }

    @Override
    public void fetchThreadId(String uid, final ResultCallback<String> callback)
            throws BadResponseException, NoResponseException, IOException {
        this.ensureSelected();

        // Requests the Gmail thread id item for one uid.
        String command = commandBuilder.uidFetchPart(uid, "X-GM-THRID");
        String result = connection.sendCommand(command);

        AbstractFetchCommand<MailMessage> fetchCommand =
                new AbstractFetchCommand<MailMessage>(connection) {
                    @Override
                    public void setResult(MailMessage object) {
                        // The callback gets the value onSection stored in the importance label. It
                        // is called for every message, with no check for a missing value.
                        callback.onResult(object.getImportanceLabel());
                    }
                };

        try {
            fetchCommand.fetch(result, new ResultCommand() {
                private boolean blocking = false;
                private MailMessage message;

                @Override
                public Object getResult() {
                    return result();
                }

                public MailMessage result() {
                    return message;
                }

                @Override
                public void reset() {
                    blocking = false;
                    message = new MailMessage();
                }

                @Override
                public void onExists(int index) {
                    message.setMessageId(String.valueOf(index));
                }

                @Override
                public void onSection(String threadId) {
                    // The thread id is stored in the importance label, which setResult reads back,
                    // and blocking is set.
                    message.setImportanceLabel(threadId);
                    blocking = true;
                }

                @Override
                public boolean isBlocking() {
                    return blocking;
                }
            });
        } finally {
            fetchCommand.close();
        }
    }

    @Override
    public void fetchMessageIds(Collection<String> uids, final ResultCallback.PairCallback callback)
            throws BadResponseException, NoResponseException, IOException {
        this.ensureSelected();

        // Requests only the Gmail message id item for every uid in the batch.
        String dataItem = "X-GM-MSGID";

        List<Pair2<String, String[]>> commands = commandBuilder.uidFetch(uids, dataItem);
        for (Pair2<String, String[]> pair : commands) {
            String uid = pair.key;
            String result = connection.sendCommand(uid);

            AbstractFetchCommand<MailMessage> fetchCommand =
                    new AbstractFetchCommand<MailMessage>(connection) {
                        @Override
                        public void setResult(MailMessage object) {
                            // The pair is the sequence index and the value that onInternalDate
                            // stored in the message's class field. Unlike fetchInternalDates,
                            // nothing is filtered.
                            callback.onResult(new Pair2<String, String>(object.getMessageId(),
                                    object.getMessageClass()));
                        }
                    };

            try {
                fetchCommand.fetch(result, new ResultCommand() {
                    private boolean blocking = false;
                    private MailMessage message;

                    @Override
                    public Object getResult() {
                        return result();
                    }

                    public MailMessage result() {
                        return message;
                    }

                    @Override
                    public void reset() {
                        blocking = false;
                        message = new MailMessage();
                    }

                    @Override
                    public void onExists(int index) {
                        message.setMessageId(String.valueOf(index));
                    }

                    @Override
                    public void onInternalDate(String gmailId) {
                        // The parser delivers this value through onInternalDate. It is kept in the
                        // message's class field, and blocking is set.
                        message.setMessageClass(gmailId);
                        blocking = true;
                    }

                    @Override
                    public boolean isBlocking() {
                        return blocking;
                    }
                });
            } finally {
                fetchCommand.close();
            }
        }
    }

    @Override
    public void fetchMessagesSince(Collection<String> uids,
                                   long modSeq,
                                   final ResultCallback<MessageInfo> callback)
            throws BadResponseException, NoResponseException, RetryableException {
        this.ensureSelected();

        String dataItem = "FLAGS";

        try {
            List<Pair2<String, String[]>> commands;
            // The changed-since form is used only when modSeq is positive and flag 1024 is set.
            // For example, a modSeq of 0, or a connection without the flag, falls back to a plain
            // flag fetch of all given uids.
            if (modSeq > 0 && connection.hasFlag(1024)) {
                commands = commandBuilder.uidFetchChangedSince(uids, dataItem, modSeq);
            } else {
                commands = commandBuilder.uidFetch(uids, dataItem);
            }

            for (Pair2<String, String[]> pair : commands) {
                String uid = pair.key;
                String result = connection.sendCommand(uid);

                // FetchCommand feeds the caller's callback directly, with no anonymous
                // ResultCommand.
                FetchCommand fetchCommand = new FetchCommand(connection);
                try {
                    fetchCommand.fetch(result, callback);
                } finally {
                    fetchCommand.close();
                }
            }
        } catch (IOException e) {
            // Unlike the other batch fetches, this method converts IOException, so an IO error
            // here also closes the connection.
            throw toImapException(e);
        }
    }

    @Override
    public String sendRawCommand(String uid, String partIndex, String type, String encoding,
                                 String encodingStand, int bodySize, ProgressListener listener)
            throws ImapException {
        ensureSelected();
        StringBuilder partExtraItem = new StringBuilder();
        // For example, partIndex "1.2" with bodySize 4096 gives BODY.PEEK[1.2]<0.4096>, the first
        // 4096 bytes of that part. A bodySize of zero or less requests the whole part.
        partExtraItem.append("BODY.PEEK").append('[').append(partIndex).append(']');
        if (bodySize > 0) {
            partExtraItem.append("<0.").append(bodySize).append(">");
        }

        String command = commandBuilder.uidFetchPart(uid, partExtraItem.toString());
        try {
            String result = connection.sendCommand(command);

            FetchBodyCommand fetchBodyCommand = new FetchBodyCommand(connection);
            try {
                // The type, encoding and second encoding argument are passed with the listener to
                // the body reader, which returns the text it produces from the reply.
                String text = fetchBodyCommand.fetchBody(result, type, encoding,
                        encodingStand, listener);
                // When isBodyFound returns false, no body data was found in the response. That is
                // reported with the UID rather than returning the text.
                if (!fetchBodyCommand.isBodyFound()) {
                    throw new ImapException(
                            "Didn't find body data in server response!" + " UID is : " + uid);
                }
                return text;
            } catch (ImapParseException e) {
                // Parse errors become ImapCommandException carrying only the message. The original
                // exception is not attached as a cause.
                throw new ImapCommandException(e.getMessage());
            } finally {
                fetchBodyCommand.close();
            }
        } catch (IOException e) {
            throw toImapException(e);
        }
    }

    @Override
    public void updateFolder(com.eldaren.email.imap.BodyPart bodyPart, MessageSink messageSink) throws ImapException {
        ensureSelected();

        StringBuilder partExtraItem = new StringBuilder();
        partExtraItem.append("BODY.PEEK").append('[');
        // The section inside the brackets is taken from getCharset.
        partExtraItem.append(bodyPart.getCharset()).append(']');
        // A byte range is added only when both start and size are positive. For example, start 100
        // and size 500 give <100.500>, while start 0 requests the whole section whatever the size.
        if (bodyPart.getStart() > 0 && bodyPart.getSize() > 0) {
            partExtraItem.append("<").append(bodyPart.getStart()).append(".")
                    .append(bodyPart.getSize()).append(">");
        }

        // The uid for the fetch is taken from getPartId.
        String uid = bodyPart.getPartId();
        String command = commandBuilder.uidFetchPart(uid, partExtraItem.toString());
        try {
            String result = connection.sendCommand(command);
            FetchAttachmentCommand attachmentCommand = new FetchAttachmentCommand(connection);
            try {
                // The attachment reader gets the reply handle, the sink that receives the data and
                // the command text itself.
                attachmentCommand.fetchAttachment(result, messageSink, command);
            } finally {
                attachmentCommand.close();
            }
        } catch (IOException e) {
            throw toImapException(e);
        }
    }

    @Override
    public ResponseData fetchMessageParts(Collection<String> uids, String destinationFolder)
            throws IOException {
        ensureSelected();

        String command;
        // A UID COPY of the given uids into the destination folder. The copy reader pairs the
        // reply with the uids passed in.
        command = commandBuilder.uidCopy(uids, destinationFolder);
        // IOException is not converted here, so an IO error propagates to the caller without
        // closing the connection.
        String result = connection.sendCommand(command);
        CopyCommand copyCommand = new CopyCommand(connection);
        try {
            return copyCommand.copy(result, uids);
        } finally {
            copyCommand.close();
        }
    }

    @Override
    public ResponseData fetchParts(Collection<String> uids, String destinationFolder)
            throws IOException {
        ensureSelected();

        String command;
        // A UID MOVE is sent only when the connection's flag 64 is set. The move reader pairs the
        // reply with the given uids.
        if (connection.hasFlag(64)) {
            command = commandBuilder.uidMove(uids, destinationFolder);
            String result = connection.sendCommand(command);
            MoveCommand moveCommand = new MoveCommand(connection);
            try {
                return moveCommand.readMoveResult(result, uids);
            } finally {
                moveCommand.close();
            }
        } else {
            // Without the flag, IllegalAccessError is thrown before anything is sent. It is an
            // Error, so handlers that catch Exception do not catch it.
            throw new IllegalAccessError("ImapConnection doesn't move command");
        }
    }

    @Override
    public boolean checkFolderAccess(int timeoutSeconds, final ListCallback callback)
            throws ImapException {
        ensureSelected();
        try {
            // Sends IDLE. The reader waits with the given timeout in seconds, reports through the
            // callback and returns its boolean.
            String command = commandBuilder.idle();
            String result = connection.sendCommand(command);
            IdleCommand idleCommand = new IdleCommand(connection);
            try {
                return idleCommand.idle(result, timeoutSeconds, callback);
            } finally {
                idleCommand.close();
            }
        } catch (IOException e) {
            // A read timeout only adds a debug log line. It is then converted like any other IO
            // error, so a timeout during idle also closes the connection.
            if (e instanceof SocketTimeoutException && Logger2.debugEnabled) {
                Logger2.debug("IMAP idle", "Read Time Out");
            }
            throw toImapException(e);
        }
    }

    /**
     * Returns the exception rather than throwing it, so each caller writes throw
     * toImapException(e). The warning is logged only when the build is not a release build and
     * debug logging is on.
     */
    private RetryableException toImapException(IOException e) {
        if (!Logger2.releaseBuild && Logger2.debugEnabled) {
            Logger2.warn("JadeMail",
                    "IMAP IO Exception detected: %s", e.toString());
        }
        // The connection is closed before any exception is returned. After an IO error, the caller
        // must not reuse this client's connection.
        connection.close();
        // On a secure connection the result is RetryableException(true), with no message or cause.
        // Otherwise it is RetryableException(false) with the IO message and the original exception
        // attached.
        return connection.isSecure() ? new RetryableException(true) : new RetryableException(
                false, "IO Exception Detected: " + e.getMessage(), e);
    }
}
