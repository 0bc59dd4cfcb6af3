/*
 * Implements EasApi as a thin request layer: each public operation builds one command from the
 * current account parameters plus its arguments, sends it through a single EasHttpExecutor, and
 * hands the returned HttpConnection to a matching parser whose result is returned. The client
 * shares state across calls: the replaceable account, the executor, and a cancellation flag that
 * shutdown sets and only the attachment and item-search paths check. A static map lets every
 * client with the same username and server reuse one cookie handler. Several sync and send paths
 * turn a ResponseException from parsing into an empty, unsuccessful or default result instead of
 * throwing.
 */
package com.eldaren.email.eas;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exchange.EasApi;
import com.eldaren.email.eas.attachment.GetAttachmentCommand;
import com.eldaren.email.eas.cert.ValidateCertRequest;
import com.eldaren.email.eas.cert.ValidateCertResponse;
import com.eldaren.email.eas.compose.SendMailCommand;
import com.eldaren.email.eas.compose.SendMailResponse;
import com.eldaren.email.eas.compose.SmartForwardCommand;
import com.eldaren.email.eas.compose.SmartForwardResponse;
import com.eldaren.email.eas.compose.SmartReplyCommand;
import com.eldaren.email.eas.compose.SmartReplyResponse;
import com.eldaren.email.eas.folder.FolderCreateCommand;
import com.eldaren.email.eas.folder.FolderCreateParser;
import com.eldaren.email.eas.folder.FolderCreateResult;
import com.eldaren.email.eas.foldersync.command.FolderDeleteCommand;
import com.eldaren.email.eas.foldersync.command.FolderDeleteResponseParser;
import com.eldaren.email.eas.foldersync.model.FolderSyncCommand;
import com.eldaren.email.eas.foldersync.model.FolderSyncResponseParser;
import com.eldaren.email.eas.foldersync.model.FolderSyncResult;
import com.eldaren.email.eas.folderupdate.FolderUpdateCommand;
import com.eldaren.email.eas.folderupdate.FolderUpdateParser;
import com.eldaren.email.eas.itemoperations.FetchAttachmentCommand;
import com.eldaren.email.eas.itemoperations.FetchAttachmentParser;
import com.eldaren.email.eas.itemoperations.FetchBodyCommand;
import com.eldaren.email.eas.itemoperations.FetchBodyParser;
import com.eldaren.email.exchange.eas.itemsearch.ItemSearchCommand;
import com.eldaren.email.exchange.eas.itemsearch.ItemSearchParser;
import com.eldaren.email.exchange.eas.itemsearch.ItemSearchRequest;
import com.eldaren.email.eas.meeting.MeetingResponseCommand;
import com.eldaren.email.eas.meeting.MeetingResponseParser;
import com.eldaren.email.eas.move.MoveItemsCommand;
import com.eldaren.email.eas.move.MoveItemsParser;
import com.eldaren.email.eas.move.MoveResult;
import com.eldaren.email.eas.options.EmptyCommand;
import com.eldaren.email.eas.options.OptionsParser;
import com.eldaren.email.eas.options.OptionsResult;
import com.eldaren.email.eas.ping.PingCommand;
import com.eldaren.email.eas.ping.PingParser;
import com.eldaren.email.eas.ping.PingResponse;
import com.eldaren.email.eas.provision.AcknowledgePolicyCommand;
import com.eldaren.email.eas.provision.AcknowledgeRemoteWipeCommand;
import com.eldaren.email.eas.provision.AcknowledgeRemoteWipeResponse;
import com.eldaren.email.eas.provision.PolicyAckStatus;
import com.eldaren.email.eas.provision.ProvisionCommand;
import com.eldaren.email.eas.provision.ProvisionResponse;
import com.eldaren.email.exchange.eas.provision.ProvisionSettingsParser;
import com.eldaren.email.eas.provision.RemoteWipeStatus;
import com.eldaren.email.exchange.eas.provision.VerifyAccountCommand;
import com.eldaren.email.exchange.eas.provision.VerifyAccountResponse;
import com.eldaren.email.resolverecipients.ResolveRecipientsCommand;
import com.eldaren.email.resolverecipients.ResolveRecipientsParser;
import com.eldaren.email.resolverecipients.ResolveRecipientsResponse;
import com.eldaren.email.eas.search.SearchCommand;
import com.eldaren.email.eas.search.SearchParser;
import com.eldaren.email.eas.search.SearchResponse;
import com.eldaren.email.eas.settings.DeviceInfoCommand;
import com.eldaren.email.eas.settings.DeviceInfoParser;
import com.eldaren.email.eas.settings.GetOofParser;
import com.eldaren.email.eas.settings.GetUserInfoCommand;
import com.eldaren.email.eas.settings.GetUserInfoParser;
import com.eldaren.email.eas.settings.OofGetCommand;
import com.eldaren.email.eas.settings.OofSetCommand;
import com.eldaren.email.eas.settings.OofSetParser;
import com.eldaren.email.eas.settings.UserInfo;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.sync.EasResponse;
import com.eldaren.email.eas.sync.EasResult;
import com.eldaren.email.eas.sync.MailboxParams;
import com.eldaren.email.exchange.eas.sync.ItemEstimateCommands;
import com.eldaren.email.exchange.eas.sync.ItemEstimateParser;
import com.eldaren.email.eas.command.ItemOperations;
import com.eldaren.email.exchange.eas.sync.SyncResponseParser;
import com.eldaren.email.exchange.eas.sync.calendar.CalendarSyncCommand;
import com.eldaren.email.sync.calendar.CalendarSyncParser;
import com.eldaren.email.sync.calendar.CalendarSyncResult;
import com.eldaren.email.sync.calendar.CalendarUpSyncCommand;
import com.eldaren.email.eas.sync.contact.ContactParser;
import com.eldaren.email.eas.sync.contact.ContactSyncCommand;
import com.eldaren.email.eas.sync.contact.ContactSyncResult;
import com.eldaren.email.eas.sync.contact.ContactUpSyncCommand;
import com.eldaren.email.exchange.eas.sync.mail.SendItemCommand;
import com.eldaren.email.exchange.eas.sync.mail.SendItemParser;
import com.eldaren.email.exchange.eas.sync.mail.SendItemResult;
import com.eldaren.email.exchange.eas.sync.mail.SyncCommands;
import com.eldaren.email.exchange.eas.sync.mail.SyncEstimateCommand;
import com.eldaren.email.exchange.eas.sync.mail.SyncFetchCommand;
import com.eldaren.email.exchange.eas.sync.mail.SyncFetchParser;
import com.eldaren.email.exchange.eas.sync.mail.SyncResult2;
import com.eldaren.email.exchange.eas.sync.mail.SyncResultParser;
import com.eldaren.email.eas.task.TaskChanges;
import com.eldaren.email.eas.task.TasksResponseParser;
import com.eldaren.email.eas.task.TasksSyncCommand;
import com.eldaren.email.eas.task.TasksUpSyncCommand;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.eas.calendar.EventChanges;
import com.eldaren.email.contact.gdata.BatchOperations;
import com.eldaren.email.sync.session.SyncState;
import com.eldaren.email.sync.session.Pager;
import com.eldaren.email.sync.changes.ChangeSet;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.exception.FolderException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.send.MessageBody;
import com.eldaren.email.send.MessageSink;
import com.eldaren.email.send.SendMailRequest;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.AccountSettings;
import com.eldaren.email.send.dto.MailboxInfo2;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.convert.stream.LimitedInputStream;
import com.eldaren.email.contact.ProgressListener;

import java.io.EOFException;
import com.eldaren.email.eas.httpstatus.HttpStatusException;
import com.eldaren.email.eas.httpstatus.RequestTooLargeException;
import com.eldaren.email.exception.RetryException;
import com.eldaren.email.exception.RemoteException2;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class EasClient implements EasApi {
    /**
     * Tag passed to Logger2 by logEmptyStream and by the attachment failure path in
     * fetchAttachment.
     */
    private static final String TAG = "JadeEasClient";
    /**
     * Passed as the first argument to every command this class builds. Its username and server
     * address also select the cookie handler, so changing it goes through setAccount.
     */
    private Command.CommandParams account;
    /**
     * One executor per client, used for every request. Its cookie handler is set in the
     * constructor and again in setAccount, and shutdown disconnects it.
     */
    private EasHttpExecutor requestRunner;
    /**
     * Starts false and is set to true only by shutdown; nothing in this class clears it, so after
     * shutdown the checks in fetchAttachment, streamAttachment and searchGal fail every later
     * call.
     */
    private AtomicBoolean cancelled;
    /**
     * Static, so it is shared by all EasClient instances in the process. Entries are keyed by
     * username and server and are added but never removed here. The concurrent map allows clients
     * on different threads to resolve handlers at the same time.
     */
    private static Map<String, CookieHandler> cookieHandlers = new ConcurrentHashMap<>();

    /**
     * The account must be assigned before getCookieHandler runs, because that method reads
     * this.account; a null account makes it throw NullPointerException.
     */
    public EasClient(Command.CommandParams account) {
        this.requestRunner = new EasHttpExecutor();
        this.cancelled = new AtomicBoolean(false);
        this.account = account;
        this.requestRunner.setCookieHandler(this.getCookieHandler());
    }

    /**
     * Re-resolves the cookie handler so later requests use the one for the new username and server
     * pair. The handler for the previous pair stays in the static map.
     */
    public void setAccount(Command.CommandParams account) {
        this.account = account;
        this.requestRunner.setCookieHandler(this.getCookieHandler());
    }

    // One shared cookie handler per user and server
    private CookieHandler getCookieHandler() {
        String username = this.account.getUsername();
        String server = this.account.getServerAddress();
        CookieHandler handler = null;
        // If either the username or the server is empty, no handler is looked up or created and
        // null is returned and passed to the executor.
        if(!TextUtils2.isEmpty(username) && !TextUtils2.isEmpty(server)) {
            // For example, username "user1" and server "host1" give the key "user1 host1", and any
            // other client with the same pair gets the same handler.
            String key = username + " " + server;
            handler = cookieHandlers.get(key);
            if(handler == null) {
                handler = new CookieManager();
                // Two threads can both miss on get and each build a CookieManager. putIfAbsent
                // keeps only the first one stored, and the losing thread switches to that stored
                // handler, so all clients for one key end up sharing a single instance.
                CookieHandler existing = cookieHandlers.putIfAbsent(key, handler);
                if(existing != null) {
                    handler = existing;
                }
            }
        }

        return handler;
    }

    @Override
    public String[] getServerInfo() throws IOException {
        // Returns a two-element array: index 0 holds getProtocolVersions() and index 1 holds
        // getProtocolCommands() from the parsed result.
        OptionsResult result = this.getOptions();
        return new String[]{result.getProtocolVersions(), result.getProtocolCommands()};
    }

    /**
     * Sends a ProvisionCommand built only from the account, then parses the reply into
     * AccountSettings with ProvisionSettingsParser.
     */
    public AccountSettings getInitialPolicy() throws EasStatusException, IOException {
        ProvisionCommand command = new ProvisionCommand(this.account);
        HttpConnection post = this.requestRunner.execute(command);
        return new ProvisionSettingsParser(post).parse();
    }

    /**
     * The policy key and acknowledgement status go into the command, and the string parsed from
     * the ProvisionResponse is returned to the caller.
     */
    public String acknowledgePolicy(String policyKey, PolicyAckStatus policyAckStatus) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        AcknowledgePolicyCommand command = new AcknowledgePolicyCommand(this.account, policyKey, policyAckStatus);
        HttpConnection post = this.requestRunner.execute(command);
        ProvisionResponse res = new ProvisionResponse(post);
        return res.parse();
    }

    /**
     * The boolean comes directly from VerifyAccountResponse.parse; no value is supplied here
     * beyond the account.
     */
    public boolean verifyAccount() throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        VerifyAccountCommand command = new VerifyAccountCommand(this.account);
        HttpConnection post = this.requestRunner.execute(command);
        VerifyAccountResponse res = new VerifyAccountResponse(post);
        return res.parse();
    }

    /**
     * Sends the given wipe status and returns the boolean parsed from the reply.
     */
    public boolean acknowledgeRemoteWipe(RemoteWipeStatus remoteWipeStatus) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        AcknowledgeRemoteWipeCommand command = new AcknowledgeRemoteWipeCommand(this.account, remoteWipeStatus);
        HttpConnection post = this.requestRunner.execute(command);
        AcknowledgeRemoteWipeResponse res = new AcknowledgeRemoteWipeResponse(post);
        return res.parse();
    }

    /**
     * The parsed result is discarded. The call matters only for sending the command and for any
     * exception raised while parsing.
     */
    public void setDeviceInfo() throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        DeviceInfoCommand command = new DeviceInfoCommand(this.account);
        HttpConnection post = this.requestRunner.execute(command);
        DeviceInfoParser res = new DeviceInfoParser(post);
        res.parse();
    }

    /**
     * Used only by getServerInfo. It sends an EmptyCommand carrying nothing but the account
     * parameters.
     */
    private OptionsResult getOptions() throws IOException {
        EmptyCommand command = new EmptyCommand(this.account);
        HttpConnection post = this.requestRunner.execute(command);
        OptionsParser parser = new OptionsParser(post);
        return parser.parseOptions();
    }

    /**
     * The parsed ResolveRecipientsResponse is returned as is; no fallback is applied on a parse
     * failure.
     */
    public ResolveRecipientsResponse resolveRecipients(ResolveRecipientsCommand.Options options) {
        ResolveRecipientsCommand command = new ResolveRecipientsCommand(this.account, options);
        HttpConnection post = this.requestRunner.execute(command);
        ResolveRecipientsParser res = new ResolveRecipientsParser(post);
        return res.parse();
    }

    /**
     * The certificate chain goes only into the request. The result is the boolean from
     * parseValidateCert.
     */
    public boolean validateCert(ValidateCertRequest.CertificateChain certificates) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        ValidateCertRequest command = new ValidateCertRequest(this.account, certificates);
        HttpConnection post = this.requestRunner.execute(command);
        ValidateCertResponse res = new ValidateCertResponse(post);
        return res.parseValidateCert();
    }

    /**
     * The sync key is passed to FolderSyncCommand as the second argument. The
     * client's own parameters still come from this.account.
     */
    public FolderSyncResult folderSync(String syncKey) throws EasStatusException, EasException2.EasParseException, HttpStatusException, UnsupportedEncodingException {
        FolderSyncCommand command = new FolderSyncCommand(this.account, syncKey);
        HttpConnection post = this.requestRunner.execute(command);
        FolderSyncResponseParser res = new FolderSyncResponseParser(post);
        return res.parseFolderSync();
    }

    /**
     * The created folder's details come from FolderCreateParser; FolderException is among the
     * declared exceptions the caller must handle.
     */
    public FolderCreateResult createFolder(FolderCreateCommand.CreateParams folder) throws FolderException, EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        FolderCreateCommand command = new FolderCreateCommand(this.account, folder);
        HttpConnection post = this.requestRunner.execute(command);
        FolderCreateParser res = new FolderCreateParser(post);
        return res.parse();
    }

    /**
     * Sends a FolderDeleteCommand.
     */
    public String deleteFolder(String syncKey, String serverId) throws FolderException, EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        // Both the caller's sync key and the folder's server id go to the command. The returned
        // string is whatever FolderDeleteResponseParser.parseResponse yields.
        FolderDeleteCommand command = new FolderDeleteCommand(this.account, syncKey, serverId);
        HttpConnection post = this.requestRunner.execute(command);
        FolderDeleteResponseParser res = new FolderDeleteResponseParser(post);
        return res.parseResponse();
    }

    /**
     * Returns the string parsed by FolderUpdateParser after sending the update parameters.
     */
    public String updateFolder(FolderUpdateCommand.FolderUpdateParams folder) throws FolderException, EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        FolderUpdateCommand command = new FolderUpdateCommand(this.account, folder);
        HttpConnection post = this.requestRunner.execute(command);
        FolderUpdateParser res = new FolderUpdateParser(post);
        return res.parse();
    }

    /**
     * Returns the integer count parsed from the ItemEstimate reply for the given request.
     */
    public int countItems(ItemEstimateCommands.ItemEstimateRequest request) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        ItemEstimateCommands command = new ItemEstimateCommands(this.account, request);
        HttpConnection post = this.requestRunner.execute(command);
        ItemEstimateParser res = new ItemEstimateParser(post);
        return res.parse();
    }

    @Override
    public SyncResult2 syncEmail(SyncCommands.SyncFetchRequest request) throws EasStatusException, RetryException, IOException {
        // Two kinds of failure become the same unsuccessful result instead of an exception: an
        // EOFException while executing, and a ResponseException while parsing. In both cases the
        // request's collection and server ids are kept.
        SyncCommands command = new SyncCommands(this.account, request);
        HttpConnection post = null;

        SyncResult2 result;
        try {
            if (false) {
                throw (EOFException) null;
            }
            post = this.requestRunner.execute(command);
        } catch (EOFException e) {
            result = new SyncResult2();
            logEmptyStream(result, request.getCollectionId(), request.getServerId());
            return result;
        }

        SyncResultParser res = null;

        try {
            res = new SyncResultParser(post);
            result = res.parseSync();
        } catch (EasException2.ResponseException e) {
            result = new SyncResult2();
            logEmptyStream(result, request.getCollectionId(), request.getServerId());
        }

        return result;
    }

    /**
     * Mutates the given result by attaching a new EasResponse marked unsuccessful with the
     * supplied ids, then returns that same object. The debug message is written only when
     * Logger2.DEBUG is true.
     */
    private EasResult logEmptyStream(EasResult result, String collectionId, String serverId) {
        if(Logger2.DEBUG) {
            Logger2.debug(TAG, "Empty stream detected in GZIP response");
        }

        EasResponse response = new EasResponse();
        response.setCollectionId(collectionId);
        response.setSuccessful(false);
        response.setServerId(serverId);
        result.setResponse(response);
        return result;
    }

    /**
     * A parse failure yields the shared ItemOperations.EMPTY instead of an exception. Status and
     * other checked exceptions still propagate.
     */
    public ItemOperations upSyncEmail(Map<MailboxParams, List<MailboxInfo2>> folders) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        SyncEstimateCommand command = new SyncEstimateCommand(this.account);
        command.setFolders(folders);
        HttpConnection post = this.requestRunner.execute(command);
        SyncResponseParser res = null;

        ItemOperations result;
        try {
            if (false) {
                throw (EasException2.ResponseException) null;
            }
            res = new SyncResponseParser(post);
            result =  res.parse();
        } catch (EasException2.ResponseException e) {
            result = ItemOperations.EMPTY;
        }

        return result;
    }

    public SendItemResult append(MailboxParams folder, String folderSyncKey, MessageBody msgBody) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        SendItemCommand command = new SendItemCommand(this.account, folder, folderSyncKey, msgBody);
        HttpConnection post = this.requestRunner.execute(command);
        SendItemParser res = new SendItemParser(post);
        return res.parse();
    }

    public Map<String, MoveResult> moveItems(Collection<MailboxInfo2> moveItems) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        // An empty collection returns an empty immutable map without sending any request. A null
        // collection throws NullPointerException at isEmpty.
        if(moveItems.isEmpty()) {
            return Collections.emptyMap();
        } else {
            MoveItemsCommand command = new MoveItemsCommand(this.account);
            command.setMoveItems(moveItems);
            HttpConnection post = this.requestRunner.execute(command);
            MoveItemsParser res = new MoveItemsParser(post);
            return res.parse();
        }
    }

    public void fetchAttachment(FetchAttachmentCommand.AttachmentRange attachment, MessageSink sink) throws EasStatusException, StoreException, RetryException, RequestTooLargeException, IOException {
        // The account's version string is converted to a number. Values of 120 or higher try
        // FetchAttachmentCommand first, and lower values go straight to streamAttachment.
        int version = ProtocolVersion.toNumber(this.account.version);
        if(version >= 120) {
            try {
                FetchAttachmentCommand command = new FetchAttachmentCommand(this.account, attachment);
                HttpConnection post = this.requestRunner.execute(command);
                // Cancellation is checked only after execute returns. When set, the connection is
                // closed before parsing, and the StoreException thrown here is caught by the catch
                // below like any other failure.
                if(this.cancelled.get()) {
                    post.disconnect();
                    throw new StoreException("Client Cancelled");
                }

                // The parser is given the range's start and size along with the sink, so it writes
                // that part of the attachment into the sink.
                FetchAttachmentParser attachmentParser = new FetchAttachmentParser(post, sink, attachment.getStart(), attachment.getSize());
                attachmentParser.parse();
            } catch (Exception e) {
                // Any failure, including the cancellation StoreException above, is logged. It is
                // then rethrown unless the server or username ends with the listed suffix,
                // compared after trim and lower-casing. Only those accounts fall back to
                // streamAttachment.
                Logger2.error(TAG, e.toString());
                // qq.com accounts retry with the GetAttachment command
                if(!this.account.getServerAddress().trim().toLowerCase().endsWith("qq.com") && !this.account.getUsername().trim().toLowerCase().endsWith("qq.com")) {
                    // Rethrowing the caught Exception compiles because the try body can throw only
                    // the declared checked types plus unchecked ones. getServerAddress and
                    // getUsername must both be non-null here, or the trim call throws
                    // NullPointerException from inside the catch.
                    throw e;
                }

                // For matching accounts, every failure, cancellation included, is retried here. If
                // the client was cancelled, streamAttachment checks the flag again and throws its
                // own StoreException, this time outside any catch.
                this.streamAttachment(attachment, sink);
            }
        } else {
            // Below the version threshold there is no try block, so any exception from
            // streamAttachment reaches the caller directly.
            this.streamAttachment(attachment, sink);
        }

    }

    /**
     * Fetches the whole attachment with GetAttachmentCommand, which is built from an
     * AttachmentArgs wrapping the same range. It then streams the response body to the sink
     * through a LimitedInputStream.
     */
    private void streamAttachment(FetchAttachmentCommand.AttachmentRange attachment, MessageSink sink) throws StoreException, IOException {
        GetAttachmentCommand command = new GetAttachmentCommand(this.account, new GetAttachmentCommand.AttachmentArgs(attachment));
        HttpConnection post = this.requestRunner.execute(command);
        // Same cancellation rule as in fetchAttachment: the connection is disconnected and
        // StoreException is thrown before any data is read.
        if(this.cancelled.get()) {
            post.disconnect();
            throw new StoreException("Client Cancelled");
        } else {
            InputStream is = post.getInputStream();
            // The stream is bounded using the range's size, with the sink passed along; the sink
            // is then given this wrapped stream rather than the raw connection stream.
            InputStream limitedIs = new LimitedInputStream(is, 0L, attachment.getSize(), sink);
            sink.accept(limitedIs, null, -1L);

            // drain whatever the sink left unread
            while(limitedIs.read() >= 0) {
                ;
            }

        }
    }

    /**
     * Only the first parsed SendContext is returned. An empty parse result gives null, so callers
     * must check for it.
     */
    public SendContext fetchBody(FetchBodyCommand.FetchBodyParams params) throws EasStatusException, IOException {
        FetchBodyCommand command = new FetchBodyCommand(this.account, params);
        HttpConnection post = this.requestRunner.execute(command);
        FetchBodyParser res = new FetchBodyParser(post);
        List<SendContext> context = res.parse();
        return !context.isEmpty()?context.get(0):null;
    }

    /**
     * The progress listener goes to SyncFetchParser, not to the command, so progress is reported
     * while the reply is parsed.
     */
    public SyncFetchParser.SyncFetchResult fetchMessage(MailboxParams mailbox, SyncFetchCommand.SyncFetchParams fetchParams, ProgressListener progressListener) throws EasStatusException, IOException {
        SyncFetchCommand command = new SyncFetchCommand(this.account, mailbox, fetchParams);
        HttpConnection post = this.requestRunner.execute(command);
        SyncFetchParser res = new SyncFetchParser(post, progressListener);
        return res.parse();
    }

    /**
     * Uses the same FetchBodyCommand class as fetchBody with MIME parameters, and passes the
     * listener to the parser. It returns the first SendContext or null, like fetchBody.
     */
    public SendContext fetchMimeBody(FetchBodyCommand.FetchMimeBodyParams params, ProgressListener listener) throws EasStatusException, IOException {
        FetchBodyCommand command = new FetchBodyCommand(this.account, params);
        HttpConnection post = this.requestRunner.execute(command);
        FetchBodyParser res = new FetchBodyParser(post, listener);
        List<SendContext> context = res.parse();
        return !context.isEmpty()?context.get(0):null;
    }

    /**
     * Picks the command from three request flags. Protected and archived uses SmartForward.
     * Protected and not archived but save-to-sent uses SmartReply. Protected with neither flag
     * throws. Anything not protected is sent plain, whatever the other flags are.
     */
    public boolean sendMail(SendMailRequest request, ProgressListener listener, Cancellable cancellable) throws BaseMailException, EasException2.EasParseException, UnsupportedEncodingException {
        boolean result;
        if(request.isProtected()) {
            if(request.isArchived()) {
                result = this.sendSmartForward(request, listener, cancellable);
            } else {
                if(!request.isSaveToSent()) {
                    // For example, isProtected true, isArchived false and isSaveToSent false
                    // reaches this throw, and no request is sent.
                    throw new BaseMailException("Unknown send model");
                }
                result = this.sendSmartReply(request, listener, cancellable);
            }
        } else {
            result = this.sendPlain(request, listener, cancellable);
        }
        return result;
    }

    /**
     * The listener and cancellable go into the command itself; this method does not check the
     * cancellable.
     */
    private boolean sendPlain(SendMailRequest request, ProgressListener listener, Cancellable cancellable) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        SendMailCommand command = new SendMailCommand(this.account, request, listener, cancellable);
        HttpConnection post = this.requestRunner.execute(command);
        SendMailResponse res = null;

        // Defaults to true. A ResponseException while constructing or parsing SendMailResponse is
        // swallowed and leaves this value unchanged, so the caller sees true in that case.
        boolean result = true;
        try {
            if (false) {
                throw (EasException2.ResponseException) null;
            }
            res = new SendMailResponse(post);
            result = res.parseResponse();
        } catch (EasException2.ResponseException e) {
        }

        return result;
    }

    /**
     * Same shape as sendPlain: a ResponseException during parsing is swallowed and the method
     * returns true. Status exceptions from execute still propagate.
     */
    private boolean sendSmartForward(SendMailRequest request, ProgressListener listener, Cancellable cancellable) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        SmartForwardCommand command = new SmartForwardCommand(this.account, request, listener, cancellable);
        HttpConnection post = this.requestRunner.execute(command);
        SmartForwardResponse res = null;

        boolean result = true;
        try {
            if (false) {
                throw (EasException2.ResponseException) null;
            }
            res = new SmartForwardResponse(post);
            result = res.parseResponse();
        } catch (EasException2.ResponseException e) {
        }

        return result;
    }

    /**
     * Same shape as sendPlain, but with SmartReplyCommand and its response class. A swallowed
     * ResponseException also yields true here.
     */
    private boolean sendSmartReply(SendMailRequest request, ProgressListener listener, Cancellable cancellable) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        SmartReplyCommand command = new SmartReplyCommand(this.account, request, listener, cancellable);
        HttpConnection post = this.requestRunner.execute(command);
        SmartReplyResponse res = null;

        boolean result = true;
        try {
            if (false) {
                throw (EasException2.ResponseException) null;
            }
            res = new SmartReplyResponse(post);
            result = res.parseResponse();
        } catch (EasException2.ResponseException e) {
        }

        return result;
    }

    /**
     * Sends the ping parameters and returns the parsed PingResponse. RemoteException2 is declared
     * in addition to the IO and status exceptions.
     */
    public PingResponse sendPing(PingCommand.PingParams folders) throws EasStatusException, EasException2.EasParseException, IOException, RemoteException2 {
        PingCommand command = new PingCommand(this.account, folders);
        HttpConnection post = this.requestRunner.execute(command);
        PingParser res = new PingParser(post);
        return res.parseResponse();
    }

    public SearchResponse search(SearchFilter filter) throws EasStatusException, IOException {
        SearchCommand command = new SearchCommand(this.account, filter);
        HttpConnection post = this.requestRunner.execute(command);
        SearchResponse result;
        try {
            // The filter's query goes to the parser as well as to the command. A parse failure
            // gives an empty SearchResponse, not an exception.
            SearchParser parser = new SearchParser(post, filter.getQuery());
            result = parser.parse();
        } catch (EasException2.ResponseException e) {
            result = new SearchResponse();
        }

        return result;
    }

    /**
     * Unlike search, this path checks the cancellation flag after execute. A cancelled client
     * disconnects and throws StoreException instead of parsing.
     */
    public Pager searchGal(ItemSearchRequest search) throws EasStatusException, EasException2.EasParseException, StoreException, UnsupportedEncodingException {
        ItemSearchCommand command = new ItemSearchCommand(this.account, search);
        HttpConnection post = this.requestRunner.execute(command);
        if(this.cancelled.get()) {
            post.disconnect();
            throw new StoreException("Client Cancelled");
        } else {
            Pager result;
            try {
                if (false) {
                    throw (EasException2.ResponseException) null;
                }
                // The request's page size is passed to the parser along with the connection, and
                // the parser uses it to build the returned Pager.
                ItemSearchParser parser = new ItemSearchParser(post, search.getPageSize());
                result = parser.parse();
            } catch (EasException2.ResponseException e) {
                // A ResponseException during parsing gives a new, empty Pager rather than an
                // exception. Status exceptions from execute are not caught here.
                result = new Pager();
            }

            return result;
        }
    }

    /**
     * this.account is the client's parameters, while mailbox holds the calendar sync parameters and
     * supplies location plus the ids used on failure.
     */
    public CalendarSyncResult syncCalendar(CalendarSyncCommand.CalendarSyncParams mailbox) throws EasStatusException, IOException {
        CalendarSyncCommand command = new CalendarSyncCommand(this.account, mailbox);
        HttpConnection post = this.requestRunner.execute(command);
        CalendarSyncResult res;
        try {
            // The mailbox's location is passed to the parser as well as being part of the command
            // parameters.
            CalendarSyncParser parser = new CalendarSyncParser(post, mailbox.location);
            res = parser.parse();
        } catch (EasException2.ResponseException e) {
            // A parse failure gives an empty result marked unsuccessful with this folder's ids,
            // the same as in syncEmail.
            res = new CalendarSyncResult();
            logEmptyStream(res, mailbox.getCollectionId(), mailbox.getServerId());
        }

        return res;
    }

    /**
     * Sends the event changes for one mailbox and parses the reply with the same
     * SyncResponseParser used by the mail, contact and task upload paths.
     */
    public ItemOperations upSyncCalendar(CalendarUpSyncCommand.MailboxSyncParams mailbox, EventChanges changes) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        CalendarUpSyncCommand command = new CalendarUpSyncCommand(this.account, mailbox, changes);
        HttpConnection post = this.requestRunner.execute(command);
        SyncResponseParser res = null;

        ItemOperations result;
        try {
            if (false) {
                throw (EasException2.ResponseException) null;
            }
            res = new SyncResponseParser(post);
            result = res.parse();
        } catch (EasException2.ResponseException e) {
            // A parse failure yields the shared ItemOperations.EMPTY.
            result = ItemOperations.EMPTY;
        }

        return result;
    }

    /**
     * Returns the boolean parsed from the meeting response reply; there is no fallback on a parse
     * failure.
     */
    public boolean sendMeetingResponse(MeetingResponseCommand.MeetingResponseParams responseParams) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        MeetingResponseCommand command = new MeetingResponseCommand(this.account, responseParams);
        HttpConnection post = this.requestRunner.execute(command);
        MeetingResponseParser res = new MeetingResponseParser(post);
        return res.parse();
    }

    /**
     * Follows the same pattern as syncEmail's parse step: a ResponseException gives an empty
     * ContactSyncResult marked unsuccessful with the mailbox's collection and server ids.
     */
    public ContactSyncResult syncContacts(MailboxParams mailbox) throws EasStatusException, IOException {
        ContactSyncCommand command = new ContactSyncCommand(this.account, mailbox);
        HttpConnection post = this.requestRunner.execute(command);
        ContactSyncResult res;
        try {
            ContactParser parser = new ContactParser(post);
            res = parser.parseResponse();
        } catch (EasException2.ResponseException e) {
            res = new ContactSyncResult();
            logEmptyStream(res, mailbox.getCollectionId(), mailbox.getServerId());
        }

        return res;
    }

    /**
     * The contact batch operations go into ContactUpSyncCommand. The reply is parsed into
     * ItemOperations, with ItemOperations.EMPTY on a parse failure.
     */
    public ItemOperations upSyncContacts(MailboxParams mailbox, BatchOperations changes) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        ContactUpSyncCommand command = new ContactUpSyncCommand(this.account, mailbox, changes);
        HttpConnection post = this.requestRunner.execute(command);
        SyncResponseParser res = null;

        ItemOperations result;
        try {
            if (false) {
                throw (EasException2.ResponseException) null;
            }
            res = new SyncResponseParser(post);
            result = res.parse();
        } catch (EasException2.ResponseException e) {
            // A parse failure yields the shared ItemOperations.EMPTY.
            result = ItemOperations.EMPTY;
        }

        return result;
    }

    /**
     * Declares HttpStatusException and ProtocolException2 instead of the parse and encoding
     * exceptions used by most other methods here. The parsed UserInfo is returned directly.
     */
    public UserInfo getUserInfo() throws EasStatusException, HttpStatusException, ProtocolException2 {
        GetUserInfoCommand command = new GetUserInfoCommand(this.account);
        HttpConnection post = this.requestRunner.execute(command);
        GetUserInfoParser res = new GetUserInfoParser(post);
        return res.parse();
    }

    /**
     * A ResponseException while parsing gives an empty TaskChanges marked unsuccessful with the
     * mailbox's ids, so callers can tell it apart from a successful result by checking its
     * response.
     */
    public TaskChanges syncTasks(TasksSyncCommand.SyncParams mailbox) throws EasStatusException, IOException {
        TasksSyncCommand command = new TasksSyncCommand(this.account, mailbox);
        HttpConnection post = this.requestRunner.execute(command);
        TaskChanges result;
        try {
            TasksResponseParser parser = new TasksResponseParser(post);
            result = parser.parseChanges();
        } catch (EasException2.ResponseException e) {
            result = new TaskChanges();
            logEmptyStream(result, mailbox.getCollectionId(), mailbox.getServerId());
        }

        return result;
    }

    /**
     * Sends a change set for one task folder and reuses SyncResponseParser for the reply, like the
     * other upload methods.
     */
    public ItemOperations sendTaskChanges(TasksUpSyncCommand.FolderSpec folderSpec, ChangeSet changes) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        TasksUpSyncCommand command = new TasksUpSyncCommand(this.account, folderSpec, changes);
        HttpConnection post = this.requestRunner.execute(command);
        SyncResponseParser res = null;

        ItemOperations result;
        try {
            if (false) {
                throw (EasException2.ResponseException) null;
            }
            res = new SyncResponseParser(post);
            result = res.parse();
        } catch (EasException2.ResponseException e) {
            // A parse failure yields the shared ItemOperations.EMPTY.
            result = ItemOperations.EMPTY;
        }

        return result;
    }

    /**
     * The enabled flag is passed to OofGetCommand, and the parsed reply is returned as a
     * SyncState.
     */
    public SyncState getOutOfOffice(boolean enabled) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        OofGetCommand command = new OofGetCommand(this.account, enabled);
        HttpConnection post = this.requestRunner.execute(command);
        return new GetOofParser(post).parse();
    }

    /**
     * The parser's result is discarded. Only exceptions raised while sending or parsing reach the
     * caller.
     */
    public void setOutOfOffice(SyncState settings) throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        OofSetCommand command = new OofSetCommand(this.account, settings);
        HttpConnection post = this.requestRunner.execute(command);
        new OofSetParser(post).parse();
    }

    @Override
    public void shutdown() {
        // The flag is set before the executor is disconnected. A request whose execute call
        // returns because of the disconnect will then already see the cancellation in the methods
        // that check it.
        this.cancelled.set(true);
        this.requestRunner.disconnect();
    }
}
