/*
 * Syncs one Exchange ActiveSync calendar folder with the device calendar through the account's
 * ICalendarHelper. performMailboxWork first uploads local changes in up to five rounds, then
 * downloads server changes in a loop until the server reports no more. While upload results are
 * applied, meeting messages collect in pendingMessages. postPendingMessages hands them to mailbox
 * type 3 after each applied download batch, or when a newer sync takes over. The mailbox's server
 * id holds the sync key, and a BadSyncKeyException resets local sync state and restarts from "0".
 */
package com.eldaren.email.job.eas;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.model.factory.ModelFactory;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.model.calendar.Calendar;
import com.eldaren.email.api.model.calendar.CalendarException;
import com.eldaren.email.api.model.calendar.CalendarLocalChange;
import com.eldaren.email.api.model.calendar.Event;
import com.eldaren.email.exchange.eas.CalendarMessageUtils;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.commandstatus.BadSyncKeyException;
import com.eldaren.email.exchange.eas.commandstatus.EasStaleFolderListException;
import com.eldaren.email.exchange.eas.itemsync.SyncStatus;
import com.eldaren.email.exchange.eas.itemsync.UpSyncResult;
import com.eldaren.email.exchange.eas.itemsync.calendar.CalendarSyncCommand;
import com.eldaren.email.exchange.eas.itemsync.calendar.CalendarSyncResult;
import com.eldaren.email.exchange.eas.itemsync.calendar.CalendarUpSyncCommand;
import com.eldaren.email.job.AutoSyncCalendarPrecondition;
import com.eldaren.email.job.MailboxJob;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;
import com.eldaren.email.platform.calendar.CalendarUtility;
import com.eldaren.email.platform.calendar.ICalendarHelper;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.platform.security.SecurityUtility;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.utils.model.AccountUtil;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EasCalendarSyncJob extends MailboxJob {
  /**
   * Captured at construction and compared later to detect that the job's mailbox no longer has
   * this id.
   */
  private final int mailboxId;
  private final ICalendarHelper calendarHelper;
  /**
   * Filled by the queue methods and emptied by postPendingMessages.
   */
  public List<Message> pendingMessages = new LinkedList<>();

  public EasCalendarSyncJob(Mailbox mailbox) {
    super(mailbox);
    String accountEmail = getAccount().getEmailAddress();
    mailboxId = mailbox.getId();
    calendarHelper = CalendarUtility.getInstance().getManager().getCalendarHelper(accountEmail);
  }

  @Override
  public boolean shouldRun()
  {
    if(getAccount().isDisabled())
    {
      return false;
    }

    // Any nonzero account status stops the job.
    if(getAccount().getStatus() != 0)
    {
      return false;
    }

    // Jobs at UI priority or above run even when the account is throttled or the auto-sync
    // precondition fails; lower priorities need both checks to pass.
    if (getPriority().getValue() >= Job.Priority.UI.getValue())
    {
      return true;
    } else if (AccountUtil.isThrottled(getAccount())){
      return false;
    }

    return new AutoSyncCalendarPrecondition(getAccount()).isSatisfied();
  }

  @Override
  protected boolean performMailboxWork() throws EasStaleFolderListException, CancelException, IOException {
    // A sync time of zero or less forces a full reset. The new time is stored before the early
    // returns, so those returns still record it.
    boolean reset = getMailbox().getSyncTime() <= 0;
    boolean more = false;
    // syncTime also acts as a token: if another run stores a different time, the download loop
    // sees the mismatch and stops.
    long syncTime = System.currentTimeMillis();
    getMailbox().setSyncTime(syncTime);
    if (getMailbox().getId() != mailboxId || !getAccount().isCalendarSyncEnabled() || !Configurations.getInstance().isRequired(getAccount().getEmailAddress())) {
      return true;
    }
    if (!SecurityUtility.getInstance().isStoragePermitted()||!SecurityUtility.getInstance().isAccountPermitted()) {
      LogUtils.warn(LogUtils.LogCategory.LOG.name(), "permission to CALENDARS is not granted");
      return true;
    }
    if (!calendarHelper.hasCalendarPermission(getMailbox().getFolderPath(), getMailbox().getDisplayName())) {
      LogUtils.warn(LogUtils.LogCategory.LOG.name(), "permission to CALENDARS is not granted");
      return true;
    }

    JadeEasClient easClient = (JadeEasClient)getClient();

    try {
      // Local changes are uploaded before downloading. A bad sync key during upload triggers the
      // same reset as a first sync.
      performUpSync(easClient);
    } catch (BadSyncKeyException e) {
      reset = true;
    }
    if (reset) {
      calendarHelper.resetSyncState();
      getMailbox().setServerId("0");
    }
    more = true;
    while (more) {
      try {
        CalendarSyncCommand.CalendarSyncParams params = new CalendarSyncCommand.CalendarSyncParams(getAccount().getEmailAddress(), mailboxId, getMailbox().toData());
        CalendarSyncResult result = easClient.calendarSync(params);
        // If another run replaced the sync time or the mailbox id, queued messages are posted and
        // this batch is dropped unapplied.
        if (getMailbox().getSyncTime() != syncTime || getMailbox().getId() != mailboxId){
          postPendingMessages();
          return true;
        }
        // During an initial sync the loop goes on whatever hasMore reports.
        more = getMailbox().isInitialSync() || result.hasMore();
        applySyncResult(result);
        // The new key is saved only after the batch is applied, so the next request continues from
        // the data already stored.
        getMailbox().setServerId(result.getSyncKey());
      } catch (BadSyncKeyException e) {
        // start over with serverId "0"
        calendarHelper.resetSyncState();
        getMailbox().setServerId("0");
      }
    }
    return true;
  }

  /**
   * Makes up to five rounds and stops early when there is nothing to send or the server returns
   * SUCCESS for this collection. If the server never succeeds, the method returns after five
   * requests without raising an error.
   */
  private void performUpSync(JadeEasClient easClient) throws BadSyncKeyException, EasStaleFolderListException, IOException {
    boolean success = false;
    int loopCount = 0;

    while (!success && loopCount < 5) {
      loopCount++;
      CalendarUpSyncCommand.CalendarUpSyncParams params = new CalendarUpSyncCommand.CalendarUpSyncParams(getAccount().getEmailAddress(), getMailbox().toData());
      CalendarLocalChange localChange = nextLocalChange();
      // An empty change counts as success and ends the loop without any network call.
      if (localChange == null || !localChange.hasChanges()) {
        success = true;
        continue;
      }

      UpSyncResult result = easClient.calendarUpSync(params, localChange);
      // A missing entry for this collection id counts as failure, so another round starts with a
      // fresh local change.
      UpSyncResult.CollectionUpSyncResult upSyncResult = result.getCollectionResults().get(getMailbox().getCollectionId());
      success = upSyncResult != null && upSyncResult.getStatus() == SyncStatus.SUCCESS;
      if (upSyncResult != null) {
        // The returned key is stored even when the status is not SUCCESS.
        getMailbox().setServerId(upSyncResult.getSyncKey());
        applyUpSyncResult(upSyncResult, localChange);
      }
    }
  }

  /**
   * During an initial sync, or when the helper has no local changes, this returns an empty change,
   * which performUpSync treats as nothing to send.
   */
  private CalendarLocalChange nextLocalChange() {
    if(getMailbox().isInitialSync() || !calendarHelper.hasLocalChanges()) {
      return new CalendarLocalChange();
    } else {
      return calendarHelper.getLocalChange();
    }
  }

  /**
   * Each queue method builds a meeting message of the given type code and adds it to
   * pendingMessages. A null bean queues nothing.
   */
  private void queueInvitation(Event calendar, String userEmail) {
    EmailBean invitationBean = CalendarMessageUtils.createMeetingMessage(calendar, 32, userEmail, getAccount().getAccountKey());

    if(invitationBean != null) {
      Message invitationMessage = (Message) ModelFactory.getInstance().createMessage(invitationBean);
      LogUtils.info("EasCalendarSyncAdapter", "Queueing invitation to %s", invitationMessage.getBccText());
      pendingMessages.add(invitationMessage);
    }
  }

  private void queueDeclination(Event calendarException, String userEmail) {
    EmailBean declinationBean = CalendarMessageUtils.createMeetingMessage(calendarException, 256, userEmail, getAccount().getAccountKey());

    if(declinationBean != null) {
      Message declinationMessage = (Message) ModelFactory.getInstance().createMessage(declinationBean);
      LogUtils.info("EasCalendarSyncAdapter", "Queueing declination to Organizer " + declinationMessage.getBccText());

      pendingMessages.add(declinationMessage);
    }
  }

  private void queueOrganizerCancellation(Event calendarException, String userEmail) {
    EmailBean cancellationBean = CalendarMessageUtils.createMeetingMessage(calendarException, 64, userEmail, getAccount().getAccountKey());

    if(cancellationBean != null) {
      Message cancellationMessage = (Message) ModelFactory.getInstance().createMessage(cancellationBean);
      LogUtils.info("EasCalendarSyncAdapter", "Queueing cancellation to removed attendee " + cancellationMessage.getBccText());
      pendingMessages.add(cancellationMessage);
    }
  }

  /**
   * Like queueOrganizerCancellation, but passes a single attendee address to createMeetingMessage.
   */
  private void queueCancellationTo(Event calendar, String userEmail, String attendeeEmail) {
    EmailBean cancellationBean = CalendarMessageUtils.createMeetingMessage(calendar, 64, userEmail, getAccount().getAccountKey(), attendeeEmail);

    if(cancellationBean != null) {
      Message cancellationMessage = (Message) ModelFactory.getInstance().createMessage(cancellationBean);
      LogUtils.info("EasCalendarSyncAdapter", "Queueing cancellation to removed attendee " + cancellationMessage.getBccText());
      pendingMessages.add(cancellationMessage);
    }
  }

  /**
   * type is passed through unchanged, and is 0 when the self-attendee status below matches no
   * case.
   */
  private void queueInvitationReply(Event calendar, String userEmail, int type) {
    EmailBean replyBean = CalendarMessageUtils.createMeetingMessage(calendar, type, userEmail, getAccount().getAccountKey());
    if(replyBean != null) {
      Message replyMessage = (Message) ModelFactory.getInstance().createMessage(replyBean);
      LogUtils.info("EasCalendarSyncAdapter", "Queueing invitation (type: %s) reply to %s", type, replyMessage.getBccText());

      pendingMessages.add(replyMessage);
    }
  }

  /**
   * Collects every per-item outcome into one CalendarUpSyncResult that is committed once at the
   * end, and queues meeting messages for the successful items.
   */
  private void applyUpSyncResult(UpSyncResult.CollectionUpSyncResult upSyncResult, CalendarLocalChange localChange) {
    ICalendarHelper.CalendarUpSyncResult result = new ICalendarHelper.CalendarUpSyncResult();
    Map<String, UpSyncResult.AddResult> addResults = upSyncResult.getAddResults();
    for (Map.Entry<String, UpSyncResult.AddResult> entry : addResults.entrySet()) {
      String localId = entry.getKey();

      UpSyncResult.AddResult addResult = entry.getValue();
      if (addResult.getStatus() != SyncStatus.SUCCESS) {
        // A failed add is recorded with a null server id.
        result.addAddedResult(new ICalendarHelper.SyncResult(null, localId, false));
      } else {
        String serverId = addResult.getServerId();
        result.addAddedResult(new ICalendarHelper.SyncResult(serverId, localId, true));

        //Send invitation to locally added Event
        for (Calendar newCalendar : localChange.getAddedCalendars()) {
          if (localId.equals(newCalendar.getLocalId())) {
            queueInvitation(newCalendar, localId);
            break;
          }
        }
      }
    }

    List<Calendar> updatedEvents = localChange.getUpdatedCalendars();
    for (Calendar updatedEvent : updatedEvents) {
      String localId = updatedEvent.getSyncId();
      SyncStatus status = upSyncResult.getChangeStatuses().get(localId);
      // A missing status counts as success; only an explicit non-SUCCESS status marks the change
      // as failed.
      if (status != null && status != SyncStatus.SUCCESS) {
        result.addChangedResult(new ICalendarHelper.SyncResult(localId, null, false));
      } else {
        result.addChangedResult(new ICalendarHelper.SyncResult(localId, null, true));

        //Send cancellation, new reply or new invitation based on updated event
        String organizerEmail = updatedEvent.getOrganizerEmail();
        // The organizer address is compared to the account address ignoring case, which decides
        // which messages are queued.
        boolean isOrg = organizerEmail != null && organizerEmail.equalsIgnoreCase(getAccount().getEmailAddress());

        if (isOrg) { //Send Invitation to all if the user side is organizer
          queueInvitation(updatedEvent, updatedEvent.getLocalId());
        }
        // Declined or cancelled exceptions lead to a cancellation from an organizer or a
        // declination from an attendee; other exceptions lead to an invitation, and only for the
        // organizer.
        for (CalendarException exception : localChange.getDiff(localId).getExceptions()) {
          if (isDeclined(exception) || isCancelled(exception)) {
            if (isOrg) {
              queueOrganizerCancellation(exception, updatedEvent.getLocalId());
            } else {
              queueDeclination(exception, updatedEvent.getLocalId());
            }
          } else {
            if (isOrg) {
              queueInvitation(exception, updatedEvent.getLocalId());
            }
          }
        }
        if (isOrg) {
          for (String attendeeEmail : localChange.getDiff(localId).getRemovedAttendees()) {
            queueCancellationTo(updatedEvent, updatedEvent.getLocalId(), attendeeEmail);
          }
        }
        // The self-attendee status picks the reply type: 1 becomes 128, 2 becomes 256, 4 becomes
        // 512, and any other value stays 0. For example, status 2 queues a reply of type 256.
        if (!isOrg && localChange.getDiff(localId).isResponseChanged()) {
          int replyType = 0;
          switch (updatedEvent.getSelfAttendeeStatus()) {
            case 1:
              replyType = 128;
              break;
            case 2:
              replyType = 256;
              break;
            case 4:
              replyType = 512;
              break;
          }
          queueInvitationReply(updatedEvent, updatedEvent.getLocalId(), replyType);
        }
      }
    }

    //Send cancellation or declination based on deleted event
    List<Calendar> deletedCalendars = localChange.getDeletedCalendars();
    // Deleted events queue messages without looking at any server status for the deletion.
    for (Calendar deletedCalendar : deletedCalendars) {
      String organizerEmail = deletedCalendar.getOrganizerEmail();
      boolean isOrg = organizerEmail != null && organizerEmail.equalsIgnoreCase(getAccount().getEmailAddress());
      if (isOrg) {
        queueOrganizerCancellation(deletedCalendar, deletedCalendar.getLocalId());
      } else {
        queueDeclination(deletedCalendar, deletedCalendar.getLocalId());
      }
    }

    calendarHelper.commitUpSyncResult(result);
  }

  private boolean isDeclined(Event exception) {
    // A null attendee status becomes 0, so isDeclined returns true only for status 2.
    int status = intOrZero(exception.getAttendeeStatus());
    return status == 2;
  }

  private boolean isCancelled(Event exception) {
    Integer cancelled = exception.getCancelledFlag();
    return isTrue(cancelled);
  }

  private boolean isTrue(Integer cancelled) {
    // Only a flag equal to exactly 1 counts; null and any other value give false.
    return cancelled != null && 1 == cancelled;
  }

  private int intOrZero(Integer value) {
    return value == null ? 0: value;
  }

  /**
   * Fetched and changed items both go through updateCalendar. Everything is committed in one call
   * before queued messages are posted.
   */
  private void applySyncResult(CalendarSyncResult result) {
    for (Calendar calendar : result.getFetched()) {
      calendarHelper.updateCalendar(calendar);
    }

    for (Calendar calendar : result.getChanged()) {
      calendarHelper.updateCalendar(calendar);
    }

    for (Calendar calendar : result.getAdded()) {
      calendarHelper.addCalendar(calendar);
    }

    for (String deleteId : result.getDeletedIds()) {
      calendarHelper.deleteCalendar(deleteId);
    }

    for (String fetchId : result.getFetchIds()) {
      calendarHelper.markForFetch(fetchId);
    }

    calendarHelper.commit();

    postPendingMessages();
  }

  /**
   * Posts each message as its own task on UnitedAccount; the task adds it to mailbox type 3 and
   * requests a sync. The list is cleared right away, and each task keeps its own reference to its
   * message.
   */
  private void postPendingMessages() {
    for (final Message message : pendingMessages) {
      UnitedAccount.getInstance().postTask(new Runnable() {
        @Override
        public void run() {
          getAccount().getMailboxByType(3).addMessage(message);
          message.requestSync(true);
        }
      });
    }
    pendingMessages.clear();
  }
}
