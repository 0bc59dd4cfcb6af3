/*
 * Acts as the Exchange ActiveSync client behind ExchangeClient. Each public method builds one
 * command from the current account settings and its own parameters, sends it through the single
 * shared JadeHttpClient, and hands the response stream to a matching parser whose result it
 * returns. Item syncs, up-syncs and both search calls turn an empty reply into an empty result
 * instead of failing, and item syncs keep the caller's sync key through handleEmptyStream. A
 * shared cancel flag, set by cancel(), is checked only by the attachment and directory-search
 * paths, after their request returns. Attachments use FetchAttachmentCommand from protocol version
 * 14.0 up and GetAttachmentCommand below that.
 */
package com.eldaren.email.exchange.eas;

import com.eldaren.email.api.model.calendar.CalendarLocalChange;
import com.eldaren.email.api.model.contact.ContactLocalChange;
import com.eldaren.email.api.model.tasks.TasksLocalChange;
import com.eldaren.email.api.protocol.SearchParams;
import com.eldaren.email.exchange.ExchangeClient;
import com.eldaren.email.exchange.eas.commandstatus.AccessDeniedException;
import com.eldaren.email.exchange.eas.commandstatus.BadSyncKeyException;
import com.eldaren.email.exchange.eas.commandstatus.CommandStatusException;
import com.eldaren.email.exchange.eas.commandstatus.EasStaleFolderListException;
import com.eldaren.email.exchange.eas.foldersync.FolderSyncCommand;
import com.eldaren.email.exchange.eas.foldersync.FolderSyncParser;
import com.eldaren.email.exchange.eas.foldersync.FolderSyncResult;
import com.eldaren.email.exchange.eas.getattachment.ContentTypeCallBack;
import com.eldaren.email.exchange.eas.getattachment.GetAttachmentCommand;
import com.eldaren.email.exchange.eas.getattachment.GetAttachmentCommand.GetAttachmentParams;
import com.eldaren.email.exchange.eas.itemoperations.FetchAttachmentCommand;
import com.eldaren.email.exchange.eas.itemoperations.FetchAttachmentCommand.FetchAttachmentParams;
import com.eldaren.email.exchange.eas.itemoperations.FetchAttachmentParser;
import com.eldaren.email.exchange.eas.itemoperations.FetchBodyCommand;
import com.eldaren.email.exchange.eas.itemoperations.FetchBodyCommand.FetchBodiesParams;
import com.eldaren.email.exchange.eas.itemoperations.FetchBodyParser;
import com.eldaren.email.exchange.eas.itemsync.CollectionSyncState;
import com.eldaren.email.exchange.eas.itemsync.GetItemEstimateCommand;
import com.eldaren.email.exchange.eas.itemsync.GetItemEstimateCommand.GetItemEstimateParams;
import com.eldaren.email.exchange.eas.itemsync.GetItemEstimateParser;
import com.eldaren.email.exchange.eas.itemsync.MoveCommand;
import com.eldaren.email.exchange.eas.itemsync.MoveParser;
import com.eldaren.email.exchange.eas.itemsync.MoveResult;
import com.eldaren.email.exchange.eas.itemsync.SyncCommand.SyncParams;
import com.eldaren.email.exchange.eas.itemsync.SyncResult;
import com.eldaren.email.exchange.eas.itemsync.UpSyncParser;
import com.eldaren.email.exchange.eas.itemsync.UpSyncResult;
import com.eldaren.email.exchange.eas.itemsync.calendar.CalendarSyncCommand;
import com.eldaren.email.exchange.eas.itemsync.calendar.CalendarSyncCommand.CalendarSyncParams;
import com.eldaren.email.exchange.eas.itemsync.calendar.CalendarSyncParser;
import com.eldaren.email.exchange.eas.itemsync.calendar.CalendarSyncResult;
import com.eldaren.email.exchange.eas.itemsync.calendar.CalendarUpSyncCommand;
import com.eldaren.email.exchange.eas.itemsync.calendar.CalendarUpSyncCommand.CalendarUpSyncParams;
import com.eldaren.email.exchange.eas.itemsync.contacts.ContactSyncCommand;
import com.eldaren.email.exchange.eas.itemsync.contacts.ContactSyncParser;
import com.eldaren.email.exchange.eas.itemsync.contacts.ContactSyncResult;
import com.eldaren.email.exchange.eas.itemsync.contacts.ContactUpSyncCommand;
import com.eldaren.email.exchange.eas.itemsync.email.EmailSyncCommand;
import com.eldaren.email.exchange.eas.itemsync.email.EmailSyncCommand.EmailSyncParams;
import com.eldaren.email.exchange.eas.itemsync.email.EmailSyncParser;
import com.eldaren.email.exchange.eas.itemsync.email.EmailSyncResult;
import com.eldaren.email.exchange.eas.itemsync.email.EmailUpSyncCommand;
import com.eldaren.email.exchange.eas.itemsync.tasks.TasksSyncCommand;
import com.eldaren.email.exchange.eas.itemsync.tasks.TasksSyncCommand.TasksSyncParams;
import com.eldaren.email.exchange.eas.itemsync.tasks.TasksSyncParser;
import com.eldaren.email.exchange.eas.itemsync.tasks.TasksSyncResult;
import com.eldaren.email.exchange.eas.itemsync.tasks.TasksUpSyncCommand;
import com.eldaren.email.exchange.eas.itemsync.tasks.TasksUpSyncCommand.TasksUpSyncParams;
import com.eldaren.email.exchange.eas.meetingresponse.MeetingResponseCommand;
import com.eldaren.email.exchange.eas.meetingresponse.MeetingResponseCommand.MeetingResponseParams;
import com.eldaren.email.exchange.eas.meetingresponse.MeetingResponseParser;
import com.eldaren.email.exchange.eas.ping.PingCommand;
import com.eldaren.email.exchange.eas.ping.PingCommand.PingParams;
import com.eldaren.email.exchange.eas.ping.PingParser;
import com.eldaren.email.exchange.eas.ping.PingResult;
import com.eldaren.email.exchange.eas.provision.AcknowledgePoliciesParser;
import com.eldaren.email.exchange.eas.provision.AcknowledgePolicyCommand;
import com.eldaren.email.exchange.eas.provision.AcknowledgeRemoteWipeCommand;
import com.eldaren.email.exchange.eas.provision.AcknowledgeRemoteWipeParser;
import com.eldaren.email.exchange.eas.provision.ApplyPolicyStatus;
import com.eldaren.email.exchange.eas.provision.ApplyWipeStatus;
import com.eldaren.email.exchange.eas.provision.InitialPolicyCommand;
import com.eldaren.email.exchange.eas.provision.InitialPolicyParser;
import com.eldaren.email.exchange.eas.provision.InitialRemoteWipeCommand;
import com.eldaren.email.exchange.eas.provision.InitialRemoteWipeParser;
import com.eldaren.email.exchange.eas.resolverecipient.ResolveRecipientCommand;
import com.eldaren.email.exchange.eas.resolverecipient.ResolveRecipientCommand.ResolveRecipientParams;
import com.eldaren.email.exchange.eas.resolverecipient.ResolveRecipientParser;
import com.eldaren.email.exchange.eas.resolverecipient.ResolveRecipientResult;
import com.eldaren.email.exchange.eas.search.SearchCommand;
import com.eldaren.email.exchange.eas.search.SearchParser;
import com.eldaren.email.exchange.eas.search.SearchResult;
import com.eldaren.email.exchange.eas.searchgal.SearchGalCommand;
import com.eldaren.email.exchange.eas.searchgal.SearchGalParams;
import com.eldaren.email.exchange.eas.searchgal.SearchGalParser;
import com.eldaren.email.exchange.eas.searchgal.SearchGalResult;
import com.eldaren.email.exchange.eas.send.SendMailCommand;
import com.eldaren.email.exchange.eas.send.SendMailParser;
import com.eldaren.email.exchange.eas.settings.OOFGetCommand;
import com.eldaren.email.exchange.eas.settings.OOFInfo;
import com.eldaren.email.exchange.eas.settings.OOFParser;
import com.eldaren.email.exchange.eas.settings.OOFSetCommand;
import com.eldaren.email.exchange.eas.validate.GetUserInfoCommand;
import com.eldaren.email.exchange.eas.validate.GetUserInfoParser;
import com.eldaren.email.exchange.eas.validate.GetUserInfoResult;
import com.eldaren.email.exchange.eas.validate.OptionsCommand;
import com.eldaren.email.exchange.eas.validate.OptionsParser;
import com.eldaren.email.exchange.eas.validate.OptionsResult;
import com.eldaren.email.exchange.eas.validate.SetDeviceInfoCommand;
import com.eldaren.email.exchange.eas.validate.SetDeviceInfoParser;
import com.eldaren.email.exchange.eas.validatecert.ValidateCertCommand;
import com.eldaren.email.exchange.eas.validatecert.ValidateCertCommand.ValidateCertParams;
import com.eldaren.email.exchange.eas.validatecert.ValidateCertParser;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.connection.IHttpClient;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.protocol.LiteralCallback;
import com.eldaren.email.protocol.SendMailParams;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.protocol.data.OperationData;
import com.eldaren.email.protocol.data.PolicyData;
import com.eldaren.email.utils.email.ProgressCallback;
import com.eldaren.email.utils.io.ProgressInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class JadeEasClient implements ExchangeClient {
    /**
     * One transport owned by this client and reused for every command. Methods below declare a
     * local IHttpClient that is also named httpClient, so they reach this field as
     * this.httpClient.
     */
    private JadeHttpClient httpClient;
    /**
     * Passed to every command constructor. Replacing it through setAccount affects only commands
     * built afterwards. fetchAttachment and sendMail also read its protocol version.
     */
    private EasCommand.ValidateParams account;
    /**
     * Starts false and is set only by cancel(). Nothing in this class clears it, so after one
     * cancel every later attachment fetch or directory search on this instance throws
     * CancelException once its request returns.
     */
    private AtomicBoolean cancelled;

    /**
     * Creates a fresh transport and an uncancelled flag. The account may be swapped later with
     * setAccount.
     */
    public JadeEasClient(EasCommand.ValidateParams account){
        this.httpClient = new JadeHttpClient();
        this.cancelled = new AtomicBoolean(false);
        this.account = account;
    }

    public void setAccount(EasCommand.ValidateParams account){
        this.account = account;
    }

    /**
     * Returns a two-element array. Index 0 holds the version that Eas.selectProtocolVersion picks
     * from the server's supported versions, and index 1 holds protocolCommands. Both come from the
     * one getOptions response.
     */
    @Override
    public String[] getServerInfo() throws IOException{
        OptionsResult result = getOptions();
        return new String[] {Eas.selectProtocolVersion(result.getSupportedVersions()),result.protocolCommands};
    }

    /**
     * Sends the initial provisioning request for the current account and returns the PolicyData
     * that the parser's popTag yields.
     */
    public PolicyData getInitialPolicy() throws CommandStatusException, IOException {
        InitialPolicyCommand command = new InitialPolicyCommand(account);
        IHttpClient httpClient = this.httpClient.execute(command);
        return new InitialPolicyParser(httpClient.getInputStream()).popTag();
    }

    /**
     * Sends the given policy key and apply status back to the server and returns the string that
     * AcknowledgePoliciesParser extracts from the reply.
     */
    public String acknowledgePolicy(String policyKey,ApplyPolicyStatus status) throws CommandStatusException, IOException {
        AcknowledgePolicyCommand command = new AcknowledgePolicyCommand(account,policyKey,status);
        IHttpClient httpClient = this.httpClient.execute(command);
        return new AcknowledgePoliciesParser(httpClient.getInputStream()).parse();
    }

    /**
     * Starts the remote wipe exchange and returns the boolean reported by InitialRemoteWipeParser.
     * No checked exceptions are declared.
     */
    public boolean initialRemoteWipe(){
        InitialRemoteWipeCommand command = new InitialRemoteWipeCommand(account);
        IHttpClient httpClient = this.httpClient.execute(command);
        return new InitialRemoteWipeParser(httpClient.getInputStream()).parse();
    }

    /**
     * Reports the given wipe status to the server and returns the boolean from
     * AcknowledgeRemoteWipeParser.
     */
    public boolean acknowledgeRemoteWipe(ApplyWipeStatus status){
        AcknowledgeRemoteWipeCommand command = new AcknowledgeRemoteWipeCommand(account,status);
        IHttpClient httpClient = this.httpClient.execute(command);
        return new AcknowledgeRemoteWipeParser(httpClient.getInputStream()).parse();
    }

    /**
     * The parsed reply is discarded. Because the method returns nothing, a failure can reach the
     * caller only as a thrown exception.
     */
    public void setDeviceInfo() throws AccessDeniedException, IOException {
        SetDeviceInfoCommand command = new SetDeviceInfoCommand(account);
        IHttpClient httpClient = this.httpClient.execute(command);
        new SetDeviceInfoParser(httpClient.getInputStream()).parse();
    }

    /*
     * common commands
     */
    private OptionsResult getOptions() throws IOException{
        // Its only caller is getServerInfo. Unlike every other parser in this class, OptionsParser
        // receives the whole IHttpClient rather than its input stream.
        OptionsCommand command = new OptionsCommand(account);
        IHttpClient httpClient = this.httpClient.execute(command);
        OptionsParser parser = new OptionsParser(httpClient);
        return parser.fetchOptions();
    }

    /**
     * Returns the parser's result unchanged. No empty-reply handling is done here.
     */
    public ResolveRecipientResult resolveRecipient(ResolveRecipientParams params){
        ResolveRecipientCommand command = new ResolveRecipientCommand(account,params);
        IHttpClient httpClient = this.httpClient.execute(command);
        return new ResolveRecipientParser(httpClient.getInputStream()).parse();
    }

    /**
     * Returns the boolean that ValidateCertParser produces for the reply to the given certificate
     * parameters.
     */
    public boolean validateCert(ValidateCertParams params) throws EasParser.EasParserException{
        ValidateCertCommand command = new ValidateCertCommand(account,params);
        IHttpClient httpClient = this.httpClient.execute(command);
        return new ValidateCertParser(httpClient.getInputStream()).parse();
    }

    /**
     * Sends the caller's folder sync key and returns the parsed FolderSyncResult. Unlike the item
     * syncs, an empty reply is not turned into an empty result here.
     */
    public FolderSyncResult folderSync(String synckey) throws EasParser.EasParserException, CommandStatusException {
        FolderSyncCommand command = new FolderSyncCommand(account,synckey);
        IHttpClient httpClient = this.httpClient.execute(command);
        FolderSyncParser parser = new FolderSyncParser(httpClient.getInputStream());
        return parser.parse();
    }

    /*
     * email commands
     */


    public long getItemEstimate(GetItemEstimateParams params){
        // Returns the estimate popped by GetItemEstimateParser as a long.
        GetItemEstimateCommand command = new GetItemEstimateCommand(account,params);
        IHttpClient httpClient = this.httpClient.execute(command);
        return new GetItemEstimateParser(httpClient.getInputStream()).popTag();
    }

    /**
     * Two different failures are both treated as an empty reply: an EOFException thrown by
     * execute, and an EmptyStreamException from the parser. In both cases the result holds one
     * collection state that carries params.syncKey and no more available items, so the caller gets
     * its own key back instead of an error.
     */
    @Override
    public EmailSyncResult emailSync(EmailSyncParams params) throws BadSyncKeyException,
            EasStaleFolderListException, IOException {
        EmailSyncCommand syncCommand = new EmailSyncCommand(account,params);
        // Declared outside the first try so the parsing block can use it after a successful
        // execute.
        IHttpClient httpClient = null;
        try {
            httpClient = this.httpClient.execute(syncCommand);
        } catch (EOFException e) {
            // Don't log 'EOF' exception but handle as an empty stream
            EmailSyncResult result = new EmailSyncResult();
            handleEmptyStream(result,params.syncKey,params.serverId);
            return result;
        }
        // The parser is built inside this try, so the empty-stream catch covers both its
        // construction and parse().
        try {
            EmailSyncParser parser = new EmailSyncParser(httpClient.getInputStream());
            return parser.parse();
        } catch (EasParser.EmptyStreamException e) {
            EmailSyncResult result = new EmailSyncResult();
            handleEmptyStream(result, params.syncKey, params.serverId);
            return result;
        }
    }

    /**
     * Adds to result a single CollectionSyncState for the given collection, with the same sync key
     * the request used and moreAvailable set to false. For example, an empty reply to a request
     * with key "42" on collection "5" yields a state with key "42", collection "5" and nothing
     * more available. It changes and returns the same object, and callers here ignore the return
     * value.
     */
    private SyncResult handleEmptyStream(SyncResult result, String collectionSyncKey, String collectionId) {
        // The debug message is written only when debug logging is on.
        if (LogUtils.DEBUG){
            LogUtils.d("JadeEasClient", "Empty stream detected in GZIP response");
        }
        CollectionSyncState state = new CollectionSyncState();
        state.setSyncKey(collectionSyncKey);
        state.setMoreAvailable(false);
        state.setCollectionId(collectionId);
        result.addCollectionState(state);
        return result;
    }

    /**
     * All queued operations, grouped by the sync parameters of their collection, go out in one
     * command. An empty reply returns UpSyncResult.a instead of a parsed result.
     */
    public UpSyncResult emailUpSync(Map<SyncParams,List<OperationData>> params) throws BadSyncKeyException,
            EasStaleFolderListException, IOException {
        EmailUpSyncCommand command = new EmailUpSyncCommand(account);
        command.setOperations(params);
        IHttpClient httpClient = this.httpClient.execute(command);
        try {
            return new UpSyncParser(httpClient.getInputStream()).popTag();
        } catch (EasParser.EmptyStreamException e) {
            return UpSyncResult.a;
        }
    }

    public Map<String,MoveResult> moveItems(Collection<OperationData> params) throws IOException {
        // An empty collection returns an immutable empty map and sends no request. A null
        // collection throws NullPointerException here.
        if(params.isEmpty()){
            return Collections.emptyMap();
        }
        MoveCommand command = new MoveCommand(account);
        command.setOperations(params);
        IHttpClient httpClient = this.httpClient.execute(command);
        MoveParser parser = new MoveParser(httpClient.getInputStream());
        return parser.popTag();
    }

    /**
     * The protocol version selects the transport. At 14.0 and above, FetchAttachmentCommand is
     * used; anything lower goes straight to getAttachment, so a version that converts to 12.1
     * takes the else branch. On the newer path any exception, including a CancelException thrown
     * inside the try, is logged. It is then either retried through getAttachment, for accounts
     * whose address or host ends with the checked domain suffix, or rethrown unchanged.
     */
    public void fetchAttachment(FetchAttachmentParams params,LiteralCallback callback,ContentTypeCallBack contentTypeCallBack) throws CommandStatusException, CancelException, IOException {
        if(Eas.getProtocolVersionDouble(account.protocolVersion) >= 14.0) {
            try {
                FetchAttachmentCommand command = new FetchAttachmentCommand(account, params);
                IHttpClient httpClient = this.httpClient.execute(command);
                // This check runs after execute returns, so the request has already been sent.
                // Disconnecting drops the response instead of parsing it.
                if (cancelled.get()){
                    httpClient.disconnect();
                    throw new CancelException("Client Cancelled");
                }
                // Besides the two callbacks, the parser receives the file reference, the range
                // start and the command object itself.
                new FetchAttachmentParser(httpClient.getInputStream(),callback,contentTypeCallBack,params.getFileReference(),params.getRangeStart(),command).parse();
            } catch (Exception e){
                LogUtils.e("JadeEasClient", e.toString());
                // Both strings are trimmed and lower-cased first, so the match ignores case and
                // surrounding spaces. getAttachment rechecks the cancel flag, so a cancelled
                // client still ends in CancelException.
                if (account.getEmailAddress().trim().toLowerCase().endsWith("qq.com")||
                        account.getHost().trim().toLowerCase().endsWith("qq.com")){
                    getAttachment(params, callback);
                } else{
                    // Rethrowing a caught Exception compiles because Java tracks the precise
                    // checked types thrown in the try, and this method's throws clause covers all
                    // of them.
                    throw e;
                }
            }
        } else {
            getAttachment(params,callback);
        }
    }

    /**
     * This is the older download path, used below protocol 14.0 and as the fallback above. The
     * content-type callback is not passed to it.
     */
    private void getAttachment(FetchAttachmentParams params, LiteralCallback callback)
            throws CancelException, IOException {
        GetAttachmentCommand command = new GetAttachmentCommand(account,new GetAttachmentParams(params));
        IHttpClient httpClient = this.httpClient.execute(command);
        if (cancelled.get()){
            httpClient.disconnect();
            throw new CancelException("Client Cancelled");
        }
        InputStream is = httpClient.getInputStream();
        // Progress reporting needs a total length, and the stream's available() count is tried
        // first. If that count is zero or negative, the range start is used instead: available()
        // of 0 with a range start of 4096 gives a total of 4096. If both are zero, the raw stream
        // is passed with no progress wrapper.
        int available = Long.valueOf(is.available()).intValue();
        if (available <= 0) {
            available = (int) params.getRangeStart();
        }
        if (available > 0) {
            is = new ProgressInputStream(is, 0L, available, callback);
        }
        // The callback receives the stream with a null second argument. After it returns, the loop
        // reads until read() gives -1, so any bytes the callback left unread are consumed.
        callback.onLiteral(is, null);
        while(true){
            if(is.read() < 0){
                break;
            }
        }
    }

    /**
     * Only the first parsed bean is returned. An empty list gives null, so callers must handle a
     * null body.
     */
    public EmailBean fetchBody(FetchBodiesParams params) throws IOException {
        FetchBodyCommand command = new FetchBodyCommand(account,params);
        IHttpClient httpClient = this.httpClient.execute(command);
        List<EmailBean> result = new FetchBodyParser(httpClient.getInputStream()).parse();
        return result.isEmpty() ? null : result.get(0);
    }

    public boolean sendMail(SendMailParams params,ProgressCallback callback, CancelJobCallback jobCallback) throws EasParser.EasParserException {
        // The version is read before the command is built and is passed to SendMailParser together
        // with the command's scheme.
        double protocolVersion = Eas.getProtocolVersionDouble(account.protocolVersion);
        SendMailCommand command = new SendMailCommand(account,params,callback,jobCallback);
        IHttpClient httpClient = this.httpClient.execute(command);
        return new SendMailParser(httpClient.getInputStream(),protocolVersion,command.getScheme()).parse();
    }

    /**
     * Returns what PingParser reads from the reply. No empty-stream or cancel handling is applied.
     */
    public PingResult ping(PingParams params) throws CommandStatusException, IOException {
        PingCommand command = new PingCommand(account,params);
        IHttpClient httpClient = this.httpClient.execute(command);
        return new PingParser(httpClient.getInputStream()).parse();
    }

    /*
     * search commands
     */


    public SearchResult search(SearchParams params) throws IOException {
        // The query string is also given to the parser. An empty reply becomes a new, empty
        // SearchResult.
        SearchCommand command = new SearchCommand(account,params);
        IHttpClient httpClient = this.httpClient.execute(command);
        try{
            SearchParser parser = new SearchParser(httpClient.getInputStream(),params.getQuery());
            return parser.parse();
        } catch (EasParser.EmptyStreamException e){
            return new SearchResult();
        }
    }

    public SearchGalResult searchGal(SearchGalParams params) throws CancelException, IOException {
        // Uses the same cancel check as the attachment paths, made after the request completes. An
        // empty reply gives an empty SearchGalResult.
        SearchGalCommand command = new SearchGalCommand(account,params);
        IHttpClient httpClient = this.httpClient.execute(command);
        if (cancelled.get()){
            httpClient.disconnect();
            throw new CancelException("Client Cancelled");
        }
        try{
            SearchGalParser parser = new SearchGalParser(httpClient.getInputStream());
            return parser.parse();
        } catch(EasParser.EmptyStreamException e){
            return new SearchGalResult();
        }
    }

    /*
     * calendar commands
     */

    public CalendarSyncResult calendarSync(CalendarSyncParams params) throws BadSyncKeyException,
            EasStaleFolderListException, IOException {
        // Empty-reply handling matches emailSync, except that an EOFException from execute is not
        // caught here.
        CalendarSyncCommand command = new CalendarSyncCommand(account,params);
        IHttpClient httpClient = this.httpClient.execute(command);
        try {
            CalendarSyncParser parser = new CalendarSyncParser(httpClient.getInputStream(),params.collectionId);
            return parser.parse();
        } catch (EasParser.EmptyStreamException e) {
            CalendarSyncResult result = new CalendarSyncResult();
            handleEmptyStream(result,params.syncKey,params.serverId);
            return result;
        }
    }

    public UpSyncResult calendarUpSync(CalendarUpSyncParams params,CalendarLocalChange localChange) throws BadSyncKeyException,
            EasStaleFolderListException, IOException {
        // Sends one calendar change with its sync parameters. An empty reply returns
        // UpSyncResult.a, as in the other up-syncs.
        CalendarUpSyncCommand command = new CalendarUpSyncCommand(account,params,localChange);
        IHttpClient httpClient = this.httpClient.execute(command);
        try {
            return new UpSyncParser(httpClient.getInputStream()).popTag();
        } catch (EasParser.EmptyStreamException e) {
            return UpSyncResult.a;
        }
    }

    public boolean meetingResponse(MeetingResponseParams params) throws CommandStatusException, IOException {
        // Returns the boolean that MeetingResponseParser produces for the reply.
        MeetingResponseCommand command = new MeetingResponseCommand(account,params);
        IHttpClient httpClient = this.httpClient.execute(command);
        return new MeetingResponseParser(httpClient.getInputStream()).parse();
    }

    /*
     * contact commands
     */

    public ContactSyncResult contactSync(SyncParams params) throws BadSyncKeyException,
            EasStaleFolderListException, IOException {
        // Calls parseContacts rather than parse. An empty reply yields a ContactSyncResult holding
        // only the unchanged sync key with nothing more available.
        ContactSyncCommand command = new ContactSyncCommand(account,params);
        IHttpClient httpClient = this.httpClient.execute(command);
        try {
            ContactSyncParser parser = new ContactSyncParser(httpClient.getInputStream());
            return parser.parseContacts();
        } catch (EasParser.EmptyStreamException e) {
            ContactSyncResult result = new ContactSyncResult();
            handleEmptyStream(result,params.syncKey,params.serverId);
            return result;
        }
    }

    public UpSyncResult contactUpSync(SyncParams params,ContactLocalChange localChange) throws BadSyncKeyException,
            EasStaleFolderListException, IOException {
        // Follows the same pattern as calendarUpSync, for a contact change. An empty reply yields
        // UpSyncResult.a.
        ContactUpSyncCommand command = new ContactUpSyncCommand(account,params,localChange);
        IHttpClient httpClient = this.httpClient.execute(command);
        try {
            return new UpSyncParser(httpClient.getInputStream()).popTag();
        } catch (EasParser.EmptyStreamException e) {
            return UpSyncResult.a;
        }
    }

    /*
     * validate commands
     */

    public GetUserInfoResult getUserInfo(){
        // No checked exceptions are declared and no empty-reply handling is done. The parser's
        // result is returned as is.
        GetUserInfoCommand command = new GetUserInfoCommand(account);
        IHttpClient httpClient = this.httpClient.execute(command);
        return new GetUserInfoParser(httpClient.getInputStream()).parse();
    }

    /*
     * task commands
     */

    public TasksSyncResult tasksSync(TasksSyncParams params) throws BadSyncKeyException,
            EasStaleFolderListException, IOException {
        // Mirrors contactSync: an empty reply gives a TasksSyncResult that carries the original
        // sync key with nothing more available.
        TasksSyncCommand command = new TasksSyncCommand(account,params);
        IHttpClient httpClient = this.httpClient.execute(command);
        try {
            TasksSyncParser parser = new TasksSyncParser(httpClient.getInputStream());
            return parser.parse();
        } catch (EasParser.EmptyStreamException e) {
            TasksSyncResult result = new TasksSyncResult();
            handleEmptyStream(result,params.syncKey,params.serverId);
            return result;
        }
    }

    public UpSyncResult tasksUpSync(TasksUpSyncParams params,TasksLocalChange localChange) throws BadSyncKeyException,
            EasStaleFolderListException, IOException {
        // Follows the same up-sync pattern for a task change. An empty reply yields
        // UpSyncResult.a.
        TasksUpSyncCommand command = new TasksUpSyncCommand(account,params,localChange);
        IHttpClient httpClient = this.httpClient.execute(command);
        try {
            return new UpSyncParser(httpClient.getInputStream()).popTag();
        } catch (EasParser.EmptyStreamException e) {
            return UpSyncResult.a;
        }
    }

    /*
     * out of office
     */

    public OOFInfo getOutOfOffice(boolean html) throws IOException {
        // The html flag goes only to the command. The reply is read with OOFParser.parse.
        OOFGetCommand command = new OOFGetCommand(account,html);
        IHttpClient httpClient = this.httpClient.execute(command);
        return new OOFParser(httpClient.getInputStream()).parse();
    }

    public void setOutOfOffice(OOFInfo info) throws CommandStatusException, IOException {
        // Uses the same parser type as getOutOfOffice but calls parseSetResponse. It returns
        // nothing, so only a thrown exception signals failure.
        OOFSetCommand command = new OOFSetCommand(account,info);
        IHttpClient httpClient = this.httpClient.execute(command);
        new OOFParser(httpClient.getInputStream()).parseSetResponse();
    }

    /**
     * The flag is set before the transport is cancelled, so any execute that returns after that
     * cancel finds the flag already true at its check. The flag is never reset, so this instance
     * stays cancelled.
     */
    @Override
    public void cancel(){
        cancelled.set(true);
        httpClient.cancel();
    }
}
