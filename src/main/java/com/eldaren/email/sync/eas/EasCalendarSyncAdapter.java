/*
 * Runs a two-way sync between an EAS calendar mailbox and the platform calendar client.
 * doMailboxWork first checks the sync window, the priority and auto-sync settings, the permission
 * and calendar preparation. It then uploads local changes (upSyncChanges, then applyResponses).
 * When needed it resets the sync key to "0", then repeats server sync rounds, writing the changes
 * into the calendar client, until no more are pending. Meeting messages built while applying
 * upload responses collect in pendingInvites. addPendingInvites moves them into the account's
 * mailbox of type 3 and marks them queued. The mailbox sync key is written by both the upload and
 * the download steps.
 */
package com.eldaren.email.sync.eas;

import com.google.common.base.Objects;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.eas.calendar.CalendarEvent;
import com.eldaren.email.eas.calendar.EventChanges;
import com.eldaren.email.eas.calendar.EventDetails;
import com.eldaren.email.eas.calendar.EventExtension;
import com.eldaren.email.task.Task;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.platform.calendar.CalendarClient;
import com.eldaren.email.platform.calendar.CalendarClient.CalendarChanges;
import com.eldaren.email.platform.calendar.CalendarClient.CalendarEntry;
import com.eldaren.email.platform.calendar.CalendarProviderHolder;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.exchange.EasApi;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.ProtocolVersion;
import com.eldaren.email.eas.command.ItemOperations;
import com.eldaren.email.eas.command.ItemOperations.ItemOperationResponse;
import com.eldaren.email.eas.command.ItemOperations.ItemOperationResult;
import com.eldaren.email.eas.command.ItemStatus;
import com.eldaren.email.exchange.eas.sync.calendar.CalendarSyncCommand;
import com.eldaren.email.sync.calendar.CalendarSyncResult;
import com.eldaren.email.sync.calendar.CalendarUpSyncCommand.MailboxSyncParams;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.status.PolicyStatus;
import com.eldaren.email.eas.meeting.MeetingResponseCommand.MeetingResponseParams;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.sync.AccountStatusChecker;
import com.eldaren.email.sync.MailboxJob;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EasCalendarSyncAdapter extends MailboxJob{
    /**
     * Filled by the queue methods and emptied by addPendingInvites after each flush.
     */
    public List<MailMessage> pendingInvites = new LinkedList<MailMessage>();
    private final AccountStatusChecker calendarPolicy;
    private final CalendarClient calendarClient;
    /**
     * The sync window as it was at construction. A run stops if the mailbox's window no longer
     * matches it.
     */
    private final int calendarType;

    public EasCalendarSyncAdapter(Mailbox calendar) {
        super(calendar);
        calendarPolicy = new AccountStatusChecker(getAccount());
        String account = getAccount().getEmailAddress();
        calendarType = calendar.getSyncWindow();
        calendarClient = CalendarProviderHolder.getInstance().getProvider().createClient(account);
    }

    @Override
    protected boolean isRunnable() {
        return calendarPolicy.needsSync();
    }

    @Override
    protected boolean isRunnableNow() {
        // In addition to the base checks, the account must pass isNotLocalAccount.
        return super.isRunnableNow() && calendarPolicy.isNotLocalAccount();
    }

    @Override
    protected boolean doMailboxWork() throws EasStatusException, StoreException, IOException {
        // A sync time of zero or less means a reset is needed, which later sets the sync key to
        // "0".
        boolean needResetSync = getMailbox().getSyncTime()<=0;
        long startTime = System.currentTimeMillis();
        // The start time is written to the mailbox so that later rounds can detect that another
        // run has restamped it.
        getMailbox().setSyncTime(startTime);
        // The run ends as done when the window has changed, or when below UI priority with
        // auto-sync off or calendar sync not allowed for the account.
        if(getMailbox().getSyncWindow() != calendarType ||
                (getPriority().getValue() < Task.TaskPriority.UI.getValue()
                        && (!getAccount().isCalendarAutoSync() || !PlatformServices.getInstance().isCalendarSyncAllowed(getAccount())))
                ){
            return true;
        }

        if(!hasCalendarPermission()){
            Logger2.error(Logger2.LogCategory.LOG.name(), "permission to CALENDARS is not granted");
            return true;
        }

        // If the local calendar cannot be prepared, calendar sync is switched off for the account
        // and the run ends as done.
        if(!calendarClient.updateCalendar(getMailbox().getDisplayName(), getMailbox().getSubject(), getMailbox().getSyncKey())){
            Logger2.error(Logger2.LogCategory.LOG.name(), "got error when prepareCalendar,try to switch off account auto sync calendar.");
            PlatformServices.getInstance().setCalendarSync(getAccount(), false);
            return true;
        }

        EasClient client = (EasClient)getTransport();
        int retry = 0;
        try {
            this.upSyncChanges(client);
        } catch (PolicyStatus e) {
            Logger2.debug("EasCalendarSyncAdapter", "Sync key is invalid when upload calendar change(mailbox: %s, account: %s)", getMailbox().getSubject(), getAccount().getEmailAddress());
            needResetSync = true;
        }
        // The reset closes the calendar client and sets the sync key to "0" before downloading.
        if(needResetSync ){
            calendarClient.close();
            getMailbox().setSyncKey("0");
        }
        do {
            try {
                CalendarSyncCommand.CalendarSyncParams params = new CalendarSyncCommand.CalendarSyncParams(getAccount().getEmailAddress(), calendarType, getMailbox().toEntity());
                CalendarSyncResult syncResult = client.syncCalendar(params);
                // If another run restamped the sync time or the window changed, queued invites are
                // flushed and the loop stops without applying this result.
                if(getMailbox().getSyncTime() != startTime || getMailbox().getSyncWindow() != calendarType){
                    addPendingInvites();
                    break;
                }

                // The loop ends only when the key is not initial and the server has no more items.
                // For example, key "0", or more available, gives retry 1 and another round.
                retry = !getMailbox().isSyncKeyInitial() && !syncResult.isMoreAvailable() ? 0 : 1;
                this.handleServerError(syncResult);
                String oldSyncKey = getMailbox().getSyncKey();
                String newSyncKey = syncResult.getSyncKey();
                // The new key is stored on the mailbox and the client only when it differs;
                // Objects.equal also handles nulls.
                if(!Objects.equal(oldSyncKey, newSyncKey)){
                    getMailbox().setSyncKey(newSyncKey);
                    calendarClient.setSyncState(newSyncKey);
                }
            } catch (PolicyStatus e) {
                Logger2.debug("EasCalendarSyncAdapter", "Sync key is invalid when sync calendar(mailbox: %s, account: %s)", getMailbox().getSubject(), getAccount().getEmailAddress());
                calendarClient.close();
                getMailbox().setSyncKey("0");

                retry = 1;
            }
        } while (retry != 0);
        return true;
    }

    private boolean hasCalendarPermission() {
        // True only when both SecurityFacade checks return true.
        return SecurityFacade.getInstance().isDeviceSecured()
                    && SecurityFacade.getInstance().isKeyStoreLocked();
    }

    private void upSyncChanges(EasClient client) throws EasStatusException, EasParseException, StoreException, UnsupportedEncodingException {
        int retry = 0;
        boolean successful = false;
        // Up to 5 attempts. No local changes ends the loop at once as successful.
        while(!successful && retry < 5){
            retry++;
            MailboxSyncParams params = new MailboxSyncParams(getAccount().getEmailAddress(), getMailbox().toEntity());
            EventChanges result = this.getLocalChanges();
            if(result ==null || !result.hasChanges() ){
                successful = true;
                continue;
            }

            ItemOperations upSyncResult = client.upSyncCalendar(params, result);

            ItemOperationResponse response = upSyncResult.getResponses().get(getMailbox().getSubject());
            // Success needs a response keyed by the mailbox subject with status SUCCESS. Any
            // response, even a failed one, still updates the sync key and is applied.
            successful = response != null && response.getStatus() == ItemStatus.SUCCESS;
            if(response != null){
                getMailbox().setSyncKey(response.getSyncKey());
                applyResponses(response, result);
            }

        }
    }

    private EventChanges getLocalChanges() {
        // An initial sync key or a disconnected client gives an empty change set, so nothing is
        // uploaded.
        if(getMailbox().isSyncKeyInitial() || !calendarClient.isConnected()){
            return new EventChanges();
        }else{
            return calendarClient.getSettings();
        }
    }


    private void queueInvitation(CalendarEvent event, String uid){
        // The message type code is passed to buildMeetingMessage as is, and nothing is queued when
        // the builder returns null.
        SendContext messageContext = EasApi.buildMeetingMessage(event, 0x20, uid, getAccount().getCredential());
        if(messageContext != null){
            MailMessage invite = (MailMessage)ModelFactory.getInstance().buildMessage(messageContext);
            Logger2.info("EasCalendarSyncAdapter", "Queueing invitation to %s", invite.getPreview());
            pendingInvites.add(invite);
        }
    }

    private void queueDeclination(CalendarEvent event,  String uid){
        SendContext context = EasApi.buildMeetingMessage(event, 0x100, uid, getAccount().getCredential());
        if(context != null){
            MailMessage declination = (MailMessage)ModelFactory.getInstance().buildMessage(context);
            Logger2.info("EasCalendarSyncAdapter", "Queueing declination to Organizer " + declination.getPreview());
            pendingInvites.add(declination);
        }
    }

    private void queueOrganizerCancellation(CalendarEvent event,  String uid){
        SendContext context = EasApi.buildMeetingMessage(event, 0x40, uid, getAccount().getCredential());
        if(context != null){
            MailMessage cancellation = (MailMessage)ModelFactory.getInstance().buildMessage(context);
            Logger2.info("EasCalendarSyncAdapter", "Queueing cancellation to removed attendee " + cancellation.getPreview());
            pendingInvites.add(cancellation);
        }
    }

    private void queueAttendeeCancellation(CalendarEvent event, String uid, String attendee){
        // Unlike the organizer variant, this one passes the single removed attendee to the
        // builder.
        SendContext context = EasApi.buildMeetingMessage(event, 0x40, uid, getAccount().getCredential(), attendee);
        if(context != null){
            MailMessage cancellation = (MailMessage)ModelFactory.getInstance().buildMessage(context);
            Logger2.info("EasCalendarSyncAdapter", "Queueing cancellation to removed attendee " + cancellation.getPreview());
            pendingInvites.add(cancellation);
        }
    }

    private void queueReply(CalendarEvent event, String uid, int type){
        SendContext context = EasApi.buildMeetingMessage(event, type, uid, getAccount().getCredential());
        if(context != null){
            MailMessage reply = (MailMessage)ModelFactory.getInstance().buildMessage(context);
            Logger2.info("EasCalendarSyncAdapter", "Queueing invitation (type: %s) reply to %s", type, reply.getPreview());
            pendingInvites.add(reply);
        }
    }

    private void applyResponses(ItemOperationResponse syncResponse, EventChanges result) throws EasStatusException, EasParseException, StoreException, UnsupportedEncodingException {
        CalendarChanges changes = new CalendarChanges();
        // Meeting messages are queued only when the parsed protocol version is below 160.
        boolean queueInvitations = ProtocolVersion.parse(getAccount().getProtocolVersion()) < 160;
        EasClient client = (EasClient)this.getTransport();
        for(Map.Entry<String, ItemOperationResult> entry : syncResponse.getResults().entrySet()){
            String clientId = entry.getKey();
            // An added item with a failed status is recorded with no server id and flag false. A
            // successful one is recorded with its server id, and its matching created event is
            // queued as an invitation.
            if(entry.getValue().getStatus() != ItemStatus.SUCCESS) {
                changes.addAdded(new CalendarEntry(null, clientId, false));
            } else {
                String id = entry.getValue().getServerId();
                changes.addAdded(new CalendarEntry(id, clientId, true));
                if(queueInvitations){
                    for(EventDetails e1 : result.getCreatedEvents()){
                        if(clientId.equals(e1.getSyncClientId())){
                            queueInvitation(e1, clientId);
                            break;
                        }
                    }
                }
            }
        }
        for(EventDetails e1 : result.getUpdatedEvents()) {
            String id = e1.getSyncId();
            // An updated event with no status entry is treated as a success.
            ItemStatus status = syncResponse.getChangeStatuses().get(id);
            if(status != null && status != ItemStatus.SUCCESS) {
                changes.addRemoved(new CalendarEntry(id, null, false));
            } else {
                changes.addRemoved(new CalendarEntry(id, null, true));
                String organizer = e1.getOrganizer();
                // The user counts as organizer when the event's organizer equals the account
                // address, ignoring case.
                boolean isOrganizer = organizer != null && organizer.equalsIgnoreCase(getAccount().getEmailAddress());
                if(isOrganizer && queueInvitations){
                    queueInvitation(e1, e1.getSyncClientId());
                }
                if(queueInvitations){
                    for (EventExtension attendeeChange : result.getResult(id).getAttendeeChanges()) {
                        // For each attendee change: if it is neither cancelled nor rejected, the
                        // organizer queues an invitation. Otherwise the organizer queues a
                        // cancellation and anyone else queues a declination.
                        if(!(isCancelledForAttendee(attendeeChange)) && !isRejected(attendeeChange)){
                            if(isOrganizer){
                                queueInvitation(attendeeChange, e1.getSyncClientId());
                            }
                        } else if (isOrganizer) {
                            queueOrganizerCancellation(attendeeChange, e1.getSyncClientId());
                        }else {
                            queueDeclination(attendeeChange, e1.getSyncClientId());
                        }
                    }
                }

                if(isOrganizer){
                    for(String removedAttendee : result.getResult(id).getRemovedAttendees()){
                        queueAttendeeCancellation(e1, e1.getSyncClientId(), removedAttendee);
                    }
                }else if(result.getResult(id).isAttendeeChanged()){
                    int status2 = e1.getSelfAttendeeStatus();
                    // meeting response sent to the server and message type of the queued reply
                    int response = 2;
                    int queuedResponse;
                    // Status 1 gives response 1 and queued type 128; status 2 gives response 3 and
                    // type 256; status 4 keeps response 2 with type 512; any other status keeps
                    // response 2 with type 0.
                    switch (status2){
                        case 1:
                            queuedResponse = 128;
                            response = 1;
                            break;
                        case 2:
                            queuedResponse = 256;
                            response = 3;
                            break;
                        case 4:
                            queuedResponse = 512;
                            break;
                        default:
                            queuedResponse = 0;
                            break;
                    }

                    MeetingResponseParams responseParams = new MeetingResponseParams(id, getMailbox().getSubject(), response);
                    // The reply is queued only when the server call returns true and invitations
                    // are enabled.
                    if(client.sendMeetingResponse(responseParams) && queueInvitations){
                        queueReply(e1, e1.getSyncClientId(), queuedResponse);
                    }
                }
            }
        }

        if(queueInvitations){
            for(EventDetails e1 : result.getDeletedEvents()) {
                String organizer = e1.getOrganizer();
                // A deleted event queues a cancellation if the account is its organizer, otherwise
                // a declination.
                if(organizer != null && organizer.equalsIgnoreCase(getAccount().getEmailAddress())) {
                    queueOrganizerCancellation(e1, e1.getSyncClientId());
                } else {
                    queueDeclination(e1, e1.getSyncClientId());
                }
            }
        }

        // All added and removed entries go to the calendar client in one call, after every result
        // has been walked.
        calendarClient.applyChanges(changes);
    }

    private boolean isRejected(CalendarEvent event) {
        // A null status counts as 0, so only a status of 2 counts as rejected.
        return this.valueOrZero(event.getStatus()) == 0x2;
    }

    private boolean isCancelledForAttendee(CalendarEvent event) {
        return isFlagSet(event.getDeleted());
    }

    private boolean isFlagSet(Integer flag) {
        // Only a value of exactly 1 counts; null counts as unset.
        return flag != null && 1 == flag;
    }

    private int valueOrZero(Integer value) { return value == null ? 0 : value; }

    /**
     * Writes one server result into the calendar client: added and changed events are updated,
     * events with changed attendees are deleted, and deleted and soft-deleted ids go to
     * removeCalendar and deleteCalendar. The client is then synced and invites are flushed.
     */
    private void handleServerError(CalendarSyncResult syncResult) {
        for(EventDetails e1 : syncResult.getAddedEvents()){
            calendarClient.updateEvent(e1);
        }

        for(EventDetails e1 : syncResult.getChangedEvents()){
            calendarClient.updateEvent(e1);
        }

        for(EventDetails e1 : syncResult.getChangedAttendeeEvents()){
            calendarClient.deleteEvent(e1);
        }

        for(String id : syncResult.getDeletedIds()){
            calendarClient.removeCalendar(id);
        }

        for(String id : syncResult.getSoftDeletedIds()){
            calendarClient.deleteCalendar(id);
        }

        this.calendarClient.sync();

        addPendingInvites();
    }

    private void addPendingInvites() {
        List<MessageItem> items = new ArrayList<MessageItem>();
        // Copied into a List of MessageItem for addMessages on the mailbox of type 3.
        items.addAll(this.pendingInvites);
        getAccount().findMailboxByType(3).addMessages(items);

        for(MailMessage invite2 : pendingInvites) {
            invite2.setQueued(true);
        }
        // Clearing stops the next flush from adding the same messages again.
        pendingInvites.clear();
    }
}
