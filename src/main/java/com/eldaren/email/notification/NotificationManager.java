/*
 * Posts, updates and cancels Android status bar notifications for incoming mail, outgoing send
 * progress and failures, and account or server problems. Events from the event bus pass through
 * matches() and are then replayed on the UI handler by onEvent, which dispatches each type to a
 * handler method. Registered observers are held weakly and may intercept a notification before
 * anything is posted. New-mail state lives in a NotificationMessageObserver plus a last-notified
 * count and id persisted in Preferences, so repeated refreshes only re-alert when those values
 * change. Notification ids come from fixed small constants or from per-account and per-message
 * offsets added to large base values.
 */
package com.eldaren.email.notification;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eldaren.email.R;
import com.eldaren.email.model.event.AccountDeletedEvent;
import com.eldaren.email.model.event.AccountLoginFailEvent;
import com.eldaren.email.model.event.CertificateNotTrustEvent;
import com.eldaren.email.model.event.Event;
import com.eldaren.email.model.event.EventFilter;
import com.eldaren.email.model.event.EventReceiver;
import com.eldaren.email.model.event.MessageSendCancelEvent;
import com.eldaren.email.model.event.MessageSendEvent;
import com.eldaren.email.model.event.MessageSendFailEvent;
import com.eldaren.email.model.event.NewMessageEvent;
import com.eldaren.email.model.event.OAuthLoginEvent;
import com.eldaren.email.model.event.ServerDisableEvent;
import com.eldaren.email.api.exception.CertificateNotTrustException;
import com.eldaren.email.api.exception.ServerDisabledException;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.oauth.OAuthRequiredInfo;
import com.eldaren.email.autoconfig.ServerDisabledInfo;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.list.item.EmailItemHelper;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.utils.email.ContactUtils;
import com.eldaren.email.worker.Throttler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/* NotificationManager posts status bar notifications for new messages,
 * message sending progress and failures, and account problems.
 * */
public class NotificationManager implements EventFilter, EventReceiver, PendingDelete.IMessageDeleteCallback {
    /**
     * Lazily created singleton; getInstance builds it on first use and every later call returns
     * the same object.
     */
    private static NotificationManager instance;
    /**
     * Log tag, also read by the nested NotificationPreference when it logs its settings.
     */
    static final String tag = NotificationManager.class.getSimpleName();

    private final Context appContext;
    /**
     * Wrapper around the platform service that skips calls when the service or the notification is
     * null.
     */
    private final MyNotificationManager systemNotifier;
    /**
     * Coalesces refresh requests from scheduleRefresh; the same shared delegate is handed to it on
     * each call.
     */
    private final Throttler refreshThrottle = new Throttler("NotificationThrottle", 1000L, false);
    /**
     * Increases by one for every pending-delete batch and is never reset, so each batch in this
     * instance's lifetime gets its own notification id.
     */
    private int batchCounter = 0;
    private PendingDelete pendingDelete;
    private NotificationMessageObserver messageNotificationState;
    private NotificationPreference preferences;
    private NotificationBuilder notificationBuilder;
    /**
     * Id of the message shown when the grouped inbox notification last held exactly one message;
     * -1 until one is shown. Read by onMessageRead.
     */
    private long lastNotifiedMessageId = -1;
    /**
     * Reply-to text of that same message, compared in onMessageRead together with
     * lastNotifiedMessageId.
     */
    private String lastNotifiedSubject;

    /**
     * Latest send event per message still being sent; the combined progress notification is
     * computed from all entries.
     */
    private Map<IMessage, MessageSendEvent> sendingEvents; // progress on sending
    /**
     * Failed-send messages whose failure notification was first posted under a new id, grouped by
     * account so they can be cancelled per account.
     */
    private final Map<IAccount, Collection<IMessage>> accountMessages;
    /**
     * One delegate object reused for every throttled refresh; its message field is overwritten on
     * each scheduleRefresh call.
     */
    private NotificationManager.NotificationThrottleDelegate throttleDelegate;
    /**
     * Failure notification id per message, so a retry, cancel or repeat failure can remove the
     * earlier notification.
     */
    private Map<IMessage, Integer> failedNotificationIds; // notification ids of failed sends

    /**
     * Observers in these lists are held through WeakReference: the caller must keep its own strong
     * reference, or the observer can be collected and silently skipped.
     */
    private final ArrayList<WeakReference<INotificationObserver.MessageNotificationObserver>> messageSendObservers;
    private final ArrayList<WeakReference<INotificationObserver.MessageNotificationObserver>> messageNotificationObservers;
    private final ArrayList<WeakReference<INotificationObserver<IAccount>>> accountObservers;
    private final ArrayList<WeakReference<INotificationObserver<ServerDisabledInfo>>> serverDisabledObservers;
    private final ArrayList<WeakReference<INotificationObserver<OAuthRequiredInfo>>> oauthObservers;

    /**
     * Private so that only getInstance creates the object; the application context is kept instead
     * of the passed context so no shorter-lived context is retained.
     */
    private NotificationManager(Context context) {
        appContext = context.getApplicationContext();
        // The system service may be null; MyNotificationManager tolerates that by ignoring posts
        // and cancels.
        systemNotifier = new MyNotificationManager((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        preferences = new NotificationPreference(appContext);
        notificationBuilder = new NotificationBuilder(appContext);
        sendingEvents = new ConcurrentHashMap<>();
        accountMessages = new ConcurrentHashMap<>();
        failedNotificationIds = new ConcurrentHashMap<>();

        messageSendObservers = new ArrayList<>();
        messageNotificationObservers = new ArrayList<>();
        accountObservers = new ArrayList<>();
        serverDisabledObservers = new ArrayList<>();
        oauthObservers = new ArrayList<>();

        pendingDelete = new PendingDelete();
        messageNotificationState = new NotificationMessageObserver();
        // Created last because it keeps a reference to this object for throttled callbacks.
        throttleDelegate = new NotificationThrottleDelegate(this);

    }

    /**
     * Synchronized on the class, so two threads calling first at once still create only one
     * instance; throws if UIEnvironmentUtils has no context yet.
     */
    public synchronized static NotificationManager getInstance() {
        if (instance == null) {
            Context context = UIEnvironmentUtils.getContext();
            if (null == context) {
                throw new RuntimeException("Application context is null");
            }
            instance = new NotificationManager(context);
        }
        return instance;
    }

    /**
     * Adds the observer once, judged by equals against live references only; on a real add it
     * recomputes the inbox notification, refreshes the account, and sets the launcher badge to
     * zero with no notification.
     */
    public synchronized void addNotificationObserver(IBaseAccount account, INotificationObserver.MessageNotificationObserver observer) {
        boolean contains = false;
        for (WeakReference<INotificationObserver.MessageNotificationObserver> ref : messageNotificationObservers) {
            // Cleared references are not matched here, so a collected observer never blocks a new
            // registration.
            if (ref.get() != null && ref.get().equals(observer)) {
                contains = true;
                break;
            }
        }

        if (!contains) {
            messageNotificationObservers.add(new WeakReference<INotificationObserver.MessageNotificationObserver>(observer));
            refreshAllNotifications();
            refreshBaseAccount(account);
            LauncherBadge.updateBadge(appContext, 0, null);
        }
    }

    /**
     * Removes the first live reference equal to the observer and prunes cleared references met
     * before it; references after the match are left for later calls.
     */
    public synchronized void removeNotificationObserver(IBaseAccount account, INotificationObserver.MessageNotificationObserver observer) {
        Iterator<WeakReference<INotificationObserver.MessageNotificationObserver>> it = messageNotificationObservers.iterator();
        while (it.hasNext()) {
            WeakReference<INotificationObserver.MessageNotificationObserver> ref = it.next();
            if (null == ref.get()) {
                it.remove();
            } else if (ref.get().equals(observer)) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Nothing happens unless both arguments are non-null and the message's getStorageUsed value is
     * not above its timestamp; then the account is moved to the message timestamp and
     * notifications and the account are refreshed.
     */
    public synchronized void updateLastReadMessage(@Nullable IBaseAccount account, @Nullable IMessage message) {
        if (account != null && message != null) {
            if (message.getAccount().getStorageUsed() <= message.getTimestamp()) {
                account.selectMailbox(message.getTimestamp());
                refreshAllNotifications();
                refreshBaseAccount(account);
            }
        }
    }

    /**
     * On a real add, an IAccount argument also has all its recorded failed-send notifications
     * cancelled through cancelAccountMessages; other account types only register the observer.
     */
    public synchronized void addMessageSendObserver(IBaseAccount account, INotificationObserver.MessageNotificationObserver observer) {
        boolean contains = false;
        for (WeakReference<INotificationObserver.MessageNotificationObserver> ref : messageSendObservers) {
            if (ref.get() != null && ref.get().equals(observer)) {
                contains = true;
                break;
            }
        }

        if (!contains) {
            messageSendObservers.add(new WeakReference<>(observer));
            if (account instanceof IAccount) {
                cancelAccountMessages((IAccount) account);
            }
        }
    }

    /**
     * Account observers can intercept login-fail notifications in
     * showAccountLoginFailNotification.
     */
    public synchronized void addAccountObserver(INotificationObserver<IAccount> observer) {
        boolean contains = false;
        for (WeakReference<INotificationObserver<IAccount>> ref : accountObservers) {
            if (ref.get() != null && ref.get().equals(observer)) {
                contains = true;
                break;
            }
        }

        if (!contains) {
            accountObservers.add(new WeakReference<>(observer));
        }
    }

    /**
     * Same pruning and early stop as removeNotificationObserver, applied to the send observers.
     */
    public synchronized void removeMessageSendObserver(IBaseAccount account, INotificationObserver.MessageNotificationObserver observer) {
        Iterator<WeakReference<INotificationObserver.MessageNotificationObserver>> it = messageSendObservers.iterator();
        while (it.hasNext()) {
            WeakReference<INotificationObserver.MessageNotificationObserver> ref = it.next();
            if (null == ref.get()) {
                it.remove();
            } else if (ref.get().equals(observer)) {
                it.remove();
                break;
            }
        }
    }

    public synchronized void removeAccountObserver(INotificationObserver<IAccount> observer) {
        Iterator<WeakReference<INotificationObserver<IAccount>>> it = accountObservers.iterator();
        while (it.hasNext()) {
            WeakReference<INotificationObserver<IAccount>> ref = it.next();
            if (null == ref.get()) {
                it.remove();
            } else if (ref.get().equals(observer)) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Server-disabled observers are consulted by shouldShowServerDisabled before that notification
     * is posted.
     */
    public synchronized void addServerDisabledObserver(INotificationObserver<ServerDisabledInfo> observer) {
        boolean contains = false;
        for (WeakReference<INotificationObserver<ServerDisabledInfo>> ref : serverDisabledObservers) {
            if (ref.get() != null && ref.get().equals(observer)) {
                contains = true;
                break;
            }
        }

        if (!contains) {
            serverDisabledObservers.add(new WeakReference<>(observer));
        }
    }

    public synchronized void removeServerDisabledObserver(INotificationObserver<ServerDisabledInfo> observer) {
        Iterator<WeakReference<INotificationObserver<ServerDisabledInfo>>> it = serverDisabledObservers.iterator();
        while (it.hasNext()) {
            WeakReference<INotificationObserver<ServerDisabledInfo>> ref = it.next();
            if (null == ref.get()) {
                it.remove();
            } else if (ref.get().equals(observer)) {
                it.remove();
                break;
            }
        }
    }

    /**
     * OAuth observers are consulted by showOAuthNotification before the expired-login notification
     * is posted.
     */
    public synchronized void addOAuthObserver(INotificationObserver<OAuthRequiredInfo> observer) {
        boolean contains = false;
        for (WeakReference<INotificationObserver<OAuthRequiredInfo>> ref : oauthObservers) {
            if (ref.get() != null && ref.get().equals(observer)) {
                contains = true;
                break;
            }
        }

        if (!contains) {
            oauthObservers.add(new WeakReference<>(observer));
        }
    }

    public synchronized void removeOAuthObserver(INotificationObserver<OAuthRequiredInfo> observer) {
        Iterator<WeakReference<INotificationObserver<OAuthRequiredInfo>>> it = oauthObservers.iterator();
        while (it.hasNext()) {
            WeakReference<INotificationObserver<OAuthRequiredInfo>> ref = it.next();
            if (null == ref.get()) {
                it.remove();
            } else if (ref.get().equals(observer)) {
                it.remove();
                break;
            }
        }
    }

    private void onNewMessage(IMessage message) {
        updateForNewMessage(message);
    }

    /**
     * Called when an account is deleted: drops its tracked messages and cancels its per-account
     * new-message and OAuth notifications.
     */
    private void refreshAccountNotification(IAccount account) {
        messageNotificationState.removeAccountMessages(account);

        // remove account related notifications
        cancelNewMessageNotification(account.getAccountId());
        cancelOAuthNotification(account.getAccountId());
    }

    /**
     * Observers are asked in order; each receives the flag built so far and the results are OR-ed,
     * so one interception suppresses the notification while later observers still hear about it.
     */
    private void showAccountLoginFailNotification(IAccount account) {
        if (null == account) {
            return;
        }

        boolean isIntercepted = false;
        for (WeakReference<INotificationObserver<IAccount>> ref : accountObservers) {
            if (ref.get() != null) {
                isIntercepted |= ref.get().onNotify(account, isIntercepted);
            }
        }

        if (!isIntercepted) {
            final Preferences pref = Preferences.getInstance();
            // A stored time of 0, or a time already passed, allows the notification; a future time
            // suppresses it until then.
            long loginFailTime = pref.getAccountShowAuthError(account.getAccountId());
            if (loginFailTime == 0 || loginFailTime <= System.currentTimeMillis()) {
                // Uses the per-account new-message id, so cancelNewMessageNotification for this
                // account also removes this login-fail notification.
                int notificationId = newMessageNotificationId(account.getAccountId());
                Notification notification = notificationBuilder.buildLoginFailed(notificationId, account.getAccountId(), account.getDescription());
                systemNotifier.postNotification(notificationId, notification);
            }
        }
    }

    /**
     * Posts only when shouldShowServerDisabled allows it; the id is per account, so a repeat for
     * the same account replaces the earlier notification.
     */
    private void showServerDisabledNotification(IAccount account, ServerDisabledException e) {
        if (shouldShowServerDisabled(account, e)) {
            int notificationId = serverDisabledNotificationId(account.getAccountId());
            Notification notification = notificationBuilder.buildProtocolNotification(notificationId, e.getDisabledServer(), account.getDescription(), e.getReason());
            notification.flags |= Notification.FLAG_AUTO_CANCEL; // dismissed when the user taps it
            systemNotifier.postNotification(notificationId, notification);
        }
    }

    /**
     * Always uses the fixed id 7, so a newer certificate problem replaces the previous one;
     * cancelCertificateNotification removes it.
     */
    private void showCertificateNotification(CertificateNotTrustException e) {
        Notification notification = notificationBuilder.buildCertificateNotTrusted(7, e);
        systemNotifier.postNotification(7, notification);
    }

    /**
     * Same interception and stored-time rule as the login-fail path, but with the OAuth id range
     * and the request code from the required info.
     */
    private void showOAuthNotification(OAuthRequiredInfo requiredInfo) {
        if (null == requiredInfo) {
            return;
        }

        boolean isIntercepted = false;
        for (WeakReference<INotificationObserver<OAuthRequiredInfo>> ref : oauthObservers) {
            if (ref.get() != null) {
                isIntercepted |= ref.get().onNotify(requiredInfo, isIntercepted);
            }
        }

        if (!isIntercepted) {
            final Preferences pref = Preferences.getInstance();
            long loginFailTime = pref.getAccountShowAuthError(requiredInfo.getAccount().getAccountId());
            if (loginFailTime == 0 || loginFailTime <= System.currentTimeMillis()) {
                int notificationId = oauthNotificationId(requiredInfo.getAccount().getAccountId());
                Notification notification = notificationBuilder.buildOauthExpired(notificationId, requiredInfo.getAccount().getAccountId(), requiredInfo.getAccount().getDescription(), requiredInfo.getRequestCode());
                systemNotifier.postNotification(notificationId, notification);
            }
        }
    }

    /**
     * Returns the earlier failure notification id for this message, or 0 when there is none; a
     * non-zero id is cancelled and forgotten, so a second call for the same message returns 0.
     */
    private int takeFailedNotificationId(@NonNull IMessage message) {
        int notificationId = 0;
        Integer idObject = failedNotificationIds.get(message);
        if (idObject != null) {
            notificationId = idObject;
        }

        if (notificationId != 0) {
            cancelSendNotification(notificationId, message, message.getAccount());
            failedNotificationIds.remove(message);
        }
        return notificationId;
    }

    /**
     * A new send event for a message with an earlier failure removes that failure notification
     * before progress is shown.
     */
    private void onMessageSending(MessageSendEvent event) {
        takeFailedNotificationId(event.message);
        showSendingProgress(event);
    }

    private void onMessageSendFail(MessageSendFailEvent event) {
        // stop current sending notification
        onSendingMessageRemoved(event.message);

        // The earlier id, if any, is reused so the new failure notification keeps the same id as
        // the one just cancelled.
        int notifyId = takeFailedNotificationId(event.message);

        if (event.reason == MessageSendFailEvent.Reason.ATTACHMENT_DELETED) {
            ToastManager.showLongToast(R.string.attachment_deleted_toast);
        } else {
            // The returned id can be 0 when an observer intercepted or no notification was built;
            // storing 0 means the next takeFailedNotificationId call cancels nothing.
            notifyId = showSendFailNotification(event, notifyId);
            failedNotificationIds.put(event.message, notifyId);
        }
    }

    /**
     * Removes both any failure notification and any progress entry for a cancelled send.
     */
    final void onMessageSendCancel(IMessage message) {
        takeFailedNotificationId(message);
        onSendingMessageRemoved(message);
    }

    final void onProxySocketTimeout() {
        UmengStatistics.trackEvent(UIEnvironmentUtils.getContext(), "proxy_transport_error", new String[0]);
    }

    public void onContactChanged(){
        ContactUtils.refreshSystemContacts();
    }

    /**
     * The event may arrive on any thread; each one is posted to the UI handler, so every handler
     * below runs on that handler's thread in posting order.
     */
    @Override
    public void onEvent(final Event event) {
        UIEnvironmentUtils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                switch (event.getType()) {
                    case ACCOUNT_LOGIN_FAIL:
                        showAccountLoginFailNotification(((AccountLoginFailEvent) event).account);
                        break;

                    case ACCOUNT_DELETED:
                        refreshAccountNotification(((AccountDeletedEvent) event).account);
                        break;

                    case SERVER_DISABLED:
                        ServerDisableEvent serverDisableEvent = (ServerDisableEvent) event;
                        showServerDisabledNotification(serverDisableEvent.account, serverDisableEvent.exception);
                        break;

                    case MESSAGE_SEND:
                        onMessageSending((MessageSendEvent) event);
                        break;

                    case MESSAGE_SEND_FAIL:
                        onMessageSendFail((MessageSendFailEvent) event);
                        break;

                    case MESSAGE_SEND_CANCEL:
                        MessageSendCancelEvent cancelEvent = (MessageSendCancelEvent) event;
                        onMessageSendCancel(cancelEvent.message);
                        break;

                    case NEW_MESSAGE:
                        onNewMessage(((NewMessageEvent) event).message);
                        break;

                    case CERTIFICATE_NOT_TRUST:
                        CertificateNotTrustEvent certEvent = (CertificateNotTrustEvent) event;
                        showCertificateNotification(certEvent.exception);
                        break;

                    case OAUTH_LOGIN_REQUIRED:
                        OAuthLoginEvent oauthLoginEvent = (OAuthLoginEvent) event;
                        showOAuthNotification(oauthLoginEvent.requiredInfo);
                        break;

                    case PROXY_SOCKET_TIMEOUT:
                        onProxySocketTimeout();
                        break;

                    case CONTACT_CHANGE:
                        onContactChanged();
                        break;

                    default :
                        break;

                }
            }
        });
    }

    /**
     * The manager is its own filter, so only the types accepted by matches reach onEvent.
     */
    @Override
    public EventFilter getFilter() {
        return this;
    }

    /**
     * Must list the same types as the switch in onEvent; a type accepted here but missing there
     * falls into the default branch and is dropped.
     */
    @Override
    public boolean matches(Event event) {
        Event.Type type = event.getType();
        return type == Event.Type.ACCOUNT_LOGIN_FAIL
                || type == Event.Type.ACCOUNT_DELETED
                || type == Event.Type.SERVER_DISABLED
                || type == Event.Type.MESSAGE_SEND
                || type == Event.Type.MESSAGE_SEND_FAIL
                || type == Event.Type.MESSAGE_SEND_CANCEL
                || type == Event.Type.NEW_MESSAGE
                || type == Event.Type.CERTIFICATE_NOT_TRUST
                || type == Event.Type.OAUTH_LOGIN_REQUIRED
                || type == Event.Type.PROXY_SOCKET_TIMEOUT
                || type == Event.Type.CONTACT_CHANGE;
    }

    /**
     * Replaces the settings snapshot used by later builds; notifications already posted keep their
     * old sound and vibration.
     */
    public void reloadPreferences() {
        preferences = new NotificationPreference(appContext);
    }

    /**
     * Returns the id used, or 0 when an observer intercepted or the builder returned null. A
     * passed id of 0 means a new notification; for example message id 42 gets 1073741824 + 42 =
     * 1073741866.
     */
    synchronized int showSendFailNotification(MessageSendFailEvent event,
                                              int notificationId) {
        // check notification intercepted
        boolean intercepted = false;
        boolean attachmentReasonFlag = (event.reason == MessageSendFailEvent.Reason.ATTACHMENT_LOAD_FAIL);
        synchronized (messageSendObservers) {
            // Attachment-load failures skip the observers and are always built; observer results
            // are OR-ed as in the other intercept loops.
            if (!attachmentReasonFlag) {
                for (WeakReference<INotificationObserver.MessageNotificationObserver> ref : messageSendObservers) {
                    if (ref.get() != null) {
                        intercepted |= ref.get().onMessageNotify(event.message, intercepted, null);
                    }
                }

                if (intercepted) {
                    return 0;
                }
            }
        }

        IAccount account = getMessageAccount(event.message);
        long accountId = getAccountId(account);

        boolean isNewNotification = (0 == notificationId);
        if (isNewNotification) {
            notificationId = (int) (1073741824L + event.message.getMessageId());
        }

        Notification notification = null;
        boolean retryable = event.retryable;
        switch (event.reason) {
            case RCPT_FAIL:
                notification = notificationBuilder.buildRecipientFailed(preferences, event.message,
                                                                        event.errorMessage, notificationId,
                        retryable);
                break;

            case ATTACHMENT_LOAD_FAIL:
                notification = notificationBuilder.buildAttachmentFailed(preferences, event.message,
                                                                         event.errorMessage, notificationId,
                        retryable);
                break;
            case FAIL_NOT_RETRY:
                notification = notificationBuilder.buildNotRetryFailed(preferences, event.message,
                                                                       notificationId, retryable);
                break;
            case EXCEED_SIZE_LIMIT:
                notification = notificationBuilder.buildExceedSizeFailed(preferences, event.message,
                                                                         notificationId, retryable);
                break;
            default:
                notification = notificationBuilder.buildNormalMessage(preferences, notificationId,
                                                                      event.message, accountId, retryable);
                break;
        }


        if (notification == null) {
            notificationId = 0;
        } else {
            // Only new, non attachment-load failures are recorded per account; a reused id is
            // assumed to be recorded already.
            if (isNewNotification && !attachmentReasonFlag) {
                // record message notifications
                synchronized (accountMessages) {
                    if (accountMessages.containsKey(account)) {
                        accountMessages.get(account).add(event.message);
                    } else {
                        List<IMessage> messages = new ArrayList<>();
                        messages.add(event.message);
                        accountMessages.put(account, messages);
                    }
                }
            }

            // track message send fail notification
            messageNotificationState.trackFailedMessage(event.message, notificationId);
            systemNotifier.postNotification(notificationId, notification);
            // clear message send progress
            messageNotificationState.clearSendingMessages();
            // Any failure wipes all sending progress, including entries for other messages; the
            // progress notification itself is not cancelled here.
            sendingEvents.clear();
        }
        return notificationId;
    }

    /**
     * A null event only recomputes from the current entries; onSendingMessageRemoved relies on
     * that after it removes a message.
     */
    synchronized void showSendingProgress(MessageSendEvent event) {
        if (event != null) {
            sendingEvents.put(event.message, event);
            messageNotificationState.trackSendingMessage(event.message);
        }
        int progress = getSendingProgress();
        // When all tracked sends reach 100 the progress notification (fixed id 6) is removed,
        // state cleared and a throttled toast shown; otherwise it is reposted with the current
        // text and percentage.
        if (progress != 100) {
            Notification notification = notificationBuilder.buildProgress(getSendingText(), progress);
            systemNotifier.postNotification(6, notification);
        } else {
            systemNotifier.cancelNotification(6);
            sendingEvents.clear();
            messageNotificationState.clearSendingMessages();
            ToastManager.throttleToast(R.string.message_send);
        }

    }

    /**
     * Cancels the progress notification once no sends remain; otherwise reposts it so the
     * percentage reflects only the remaining messages.
     */
    synchronized void onSendingMessageRemoved(IMessage message) {
        sendingEvents.remove(message);
        messageNotificationState.untrackSendingMessage(message);
        if (0 == sendingEvents.size()) {
            systemNotifier.cancelNotification(6);
        } else {
            showSendingProgress(null);
        }
    }

    /**
     * Sets the message on the shared delegate and throttles it; if several calls arrive before it
     * runs, the delegate carries only the last message set.
     */
    synchronized void scheduleRefresh(IMessage message) {
        refreshThrottle.throttle(throttleDelegate.withMessage(message));
    }

    /**
     * True when no message observer intercepts. Each observer also gets a delegate it can call to
     * move the message's account to the message timestamp (only if that is later than
     * getStorageUsed) and refresh that account.
     */
    private boolean isNotifiable(final IMessage message) {
        boolean isIntercepted = false;
        for (WeakReference<INotificationObserver.MessageNotificationObserver> ref : messageNotificationObservers) {
            if (ref.get() != null) {
                isIntercepted |= ref.get().onMessageNotify(message, isIntercepted, new INotificationObserver.MessageInterceptDelegate() {
                    @Override
                    public void intercept(IMessage message, IBaseAccount account) {
                        if (message.getTimestamp() > message.getAccount().getStorageUsed()) {
                            message.getAccount().selectMailbox(message.getTimestamp());
                        }
                        refreshBaseAccount(account);
                    }
                });
            }
        }
        return !isIntercepted;
    }

    synchronized void onMessageRead(IMessage message) {
        // if only 1 inbox message, update badge directly
        if (message != null) {
            // Reposts silently only when exactly one message is tracked and it is the last one
            // shown singly with a different reply-to text than remembered.
            int inboxMessageCnt = messageNotificationState.getInboxMessageCount();
            if (inboxMessageCnt == 1 && message.getMessageId() == lastNotifiedMessageId
                    && !message.getReplyToText().equals(lastNotifiedSubject)) {
                updateBadgeNotification(true);
            }
        }
    }

    /**
     * Leaves the grouped notification (id 268435456) in place, silently refreshed, while tracked
     * messages remain; with none it is cancelled. The count is persisted either way.
     */
    synchronized void dismissAll() {
        int inboxMessageCnt = messageNotificationState.getInboxMessageCount();
        if (inboxMessageCnt == 0) {
            systemNotifier.cancelNotification(268435456);
        } else {
            updateBadgeNotification(true);
        }
        Preferences.getInstance().setLastNotifyMessageCount(inboxMessageCnt);
    }

    /**
     * Rebuilds the tracked inbox set from all unread messages that pass isNotifiable, then
     * compares with the persisted count. Example: persisted 3, now 3 → nothing posted; now 4 →
     * silent repost; now 0 → cancelled.
     */
    private synchronized void refreshAllNotifications() {
        int inboxMessageCnt;
        int oriInboxMessageCnt = Preferences.getInstance().getLastNotifyMessageCount();

        List<IMessage> messages = getAllUnreadMessages();

        messageNotificationState.clearInboxMessages();
        synchronized (messageNotificationObservers) {
            for (IMessage message : messages) {
                if (isNotifiable(message)) {
                    messageNotificationState.trackInboxMessage(message);
                }
            }
        }
        inboxMessageCnt = messageNotificationState.getInboxMessageCount();

        if (0 == inboxMessageCnt) {
            systemNotifier.cancelNotification(268435456);
        } else if (inboxMessageCnt != oriInboxMessageCnt) {
            updateBadgeNotification(true);
        }
        Preferences.getInstance().setLastNotifyMessageCount(inboxMessageCnt);
    }

    /**
     * Any account type other than UnitedAccount and IAccount leaves messages null, so it is always
     * reset.
     */
    private synchronized void refreshBaseAccount(IBaseAccount account) {
        // reset the account when it has no unread messages left
        List<IMessage> messages = null;
        if (account == UnitedAccount.getInstance()) {
            messages = getAllUnreadMessages();
        } else if (account instanceof IAccount) {
            messages = getUnreadMessages(Collections.singletonList((IAccount) account));
        }

        if (messages == null || messages.size() == 0) {
            account.reset();
        }
    }

    /**
     * Runs only when the new message itself is notifiable, then rebuilds the tracked set like
     * refreshAllNotifications.
     */
    synchronized void updateForNewMessage(IMessage message) {
        if (isNotifiable(message)) {
            int inboxMessageCnt;
            int oriInboxMessageCnt = Preferences.getInstance().getLastNotifyMessageCount();
            long lastNotifyMessageId = Preferences.getInstance().getLastNotifyMessageId();

            List<IMessage> messages = getAllUnreadMessages();

            messageNotificationState.clearInboxMessages();
            synchronized (messageNotificationObservers) {
                for (IMessage msg : messages) {
                    if (isNotifiable(msg)) {
                        messageNotificationState.trackInboxMessage(msg);
                    }
                }
            }
            inboxMessageCnt = messageNotificationState.getInboxMessageCount();
            final long msgId = message.getMessageId();
            if (0 == inboxMessageCnt) {
                systemNotifier.cancelNotification(268435456);
            } else if (inboxMessageCnt != oriInboxMessageCnt ||
                    (msgId != -1 && msgId != lastNotifyMessageId)) {
                if (preferences.onlyNotifyVip && !message.isVip()) {
                    // vip mode, do nothing
                } else {
                    // Silent only when the count dropped and the message is not newer. Example:
                    // persisted count 3 now 2, id 10 with last 12 → silent; persisted 2 now 3, id
                    // 15 with last 12 → alerts.
                    updateBadgeNotification(inboxMessageCnt < oriInboxMessageCnt && msgId <= lastNotifyMessageId);
                }
            }

            // Persists the largest id seen, so an older message arriving later does not lower it.
            if (lastNotifyMessageId < msgId) {
                Preferences.getInstance().setLastNotifyMessageId(msgId);
            }
            if (oriInboxMessageCnt != inboxMessageCnt) {
                Preferences.getInstance().setLastNotifyMessageCount(inboxMessageCnt);
            }
        }
    }

    /**
     * One tracked message gets a single-message notification and is remembered for onMessageRead;
     * any other count gets the grouped list form. The launcher badge receives the same count and
     * notification.
     */
    private void updateBadgeNotification(boolean silent) {
        int inboxMessageCnt = messageNotificationState.getInboxMessageCount();
        Notification notification;
        if (1 == inboxMessageCnt) {
            IMessage message = messageNotificationState.getFirstInboxMessage();
            notification = notificationBuilder.buildSingleMessage(preferences, message, silent);
            lastNotifiedMessageId = message.getMessageId();
            lastNotifiedSubject = message.getReplyToText();
        } else {
            notification = notificationBuilder.buildMessagesNotification(preferences, messageNotificationState.getInboxMessages(), silent);
        }
        LauncherBadge.updateBadge(appContext, inboxMessageCnt, notification);
        systemNotifier.postNotification(268435456, notification);
    }

    /**
     * False for a null account or when any observer intercepts; otherwise the stored disabled time
     * must be 0 or already passed.
     */
    private boolean shouldShowServerDisabled(IAccount account, ServerDisabledException exception) {
        if (account != null) {
            ServerDisabledInfo info = new ServerDisabledInfo(exception, account);
            boolean isIntercepted = false;
            for (WeakReference<INotificationObserver<ServerDisabledInfo>> ref : serverDisabledObservers) {
                if (ref.get() != null) {
                    isIntercepted |= ref.get().onNotify(info, isIntercepted);
                }
            }
            if (!isIntercepted) {
                final Preferences pref = Preferences.getInstance();
                long disableTime = pref.getAccountServerDisabledTime(account.getAccountId());
                return disableTime == 0 || disableTime <= System.currentTimeMillis();
            }
        }
        return false;
    }

    /**
     * Posts with fixed id 4; when the account lookup fails the description stays null and nothing
     * is posted.
     */
    public void showAccountNotification(long accountId) {
        String accountDescription = null;
        try {
            accountDescription = UnitedAccount.getInstance().getAccountById(accountId).getDescription();
        } catch (EntityNotFoundException ignore) {

        }
        if (accountDescription != null) {
            Notification notification = notificationBuilder.buildPasswordExpiring(4, accountId, accountDescription);
            systemNotifier.postNotification(4, notification);
        }
    }

    /**
     * Hides the grouped new-mail notification and posts an action notification with a fresh id,
     * e.g. 805306368 + 0 for the first batch, 805306369 for the next. PendingDelete later calls
     * back onMessagesDeleted with that id.
     */
    synchronized void showPendingDelete(Collection<Long> messageIds) {
        if (messageIds != null && messageIds.size() > 0) {
            systemNotifier.cancelNotification(268435456);
            int notificationId = 805306368 + batchCounter;
            batchCounter++;
            Notification notification = notificationBuilder.buildActionNotification(notificationId);
            systemNotifier.postNotification(notificationId, notification);
            pendingDelete.schedulePendingDelete(notificationId, messageIds, this);
        }
    }

    public void cancelNewMessageNotification(long accountId) {
        systemNotifier.cancelNotification(newMessageNotificationId(accountId));
    }

    public void cancelOAuthNotification(long accountId) {
        systemNotifier.cancelNotification(oauthNotificationId(accountId));
    }

    public void cancelAccountNotifications() {
        systemNotifier.cancelNotification(4);
        systemNotifier.cancelNotification(5);
    }

    public void cancelCertificateNotification() {
        systemNotifier.cancelNotification(7);
    }

    /**
     * Cancels the failure notification of each message recorded for the account, using the id
     * tracked in messageNotificationState, then drops the account's whole entry.
     */
    private void cancelAccountMessages(IAccount account) {
        synchronized (accountMessages) {
            if (accountMessages.containsKey(account)) {
                Collection<IMessage> messages = accountMessages.get(account);
                for (IMessage message : messages) {
                    int notificationId = messageNotificationState.getFailureCode(message);
                    systemNotifier.cancelNotification(notificationId);
                    messageNotificationState.untrackFailedMessage(message);
                }
                accountMessages.remove(account);
            }
        }
    }

    /**
     * Removes one message's failure notification and its record; the account key comes from the
     * message itself.
     */
    public void cancelMessageNotification(IMessage message) {
        if (message != null) {
            int notificationId = messageNotificationState.getFailureCode(message);
            systemNotifier.cancelNotification(notificationId);
            messageNotificationState.untrackFailedMessage(message);

            synchronized (accountMessages) {
                IAccount messageAccount = message.getAccount();
                if (accountMessages.containsKey(messageAccount)) {
                    accountMessages.get(messageAccount).remove(message);
                }
            }
        }
    }

    /**
     * Unlike cancelMessageNotification, the map key is the passed account, which
     * takeFailedNotificationId takes from the message.
     */
    void cancelSendNotification(int notificationId, IMessage message, IAccount account) {
        systemNotifier.cancelNotification(notificationId);
        if (message != null) {
            messageNotificationState.untrackFailedMessage(message);

            synchronized (accountMessages) {
                if (accountMessages.containsKey(account)) {
                    accountMessages.get(account).remove(message);
                }
            }
        }
    }

    /**
     * Averages per-message percentages. Example: 30 of 60 gives 50, 90 of 90 gives 100; sum 150,
     * total 200, result 150 * 100 / 200 = 75. Expects at least one entry; both callers add or
     * check one first.
     */
    private int getSendingProgress() {
        long total = sendingEvents.size() * 100;
        long progress = 0;
        for (MessageSendEvent event : sendingEvents.values()) {
            progress += event.progress * 100L / event.total;
        }
        return (int) (progress * 100 / total);
    }

    /**
     * One send shows the message subject, several show the count, none gives an empty string.
     */
    private String getSendingText() {
        if (sendingEvents.size() > 0) {
            if (sendingEvents.size() == 1) {
                MessageSendEvent sendingEvent = sendingEvents.values().iterator().next();
                return appContext.getString(R.string.n_sending_1,
                        sendingEvent.message.getSubject());
            } else {
                return appContext.getString(R.string.n_sending_many,
                                                          sendingEvents.size());
            }
        } else {
            return "";
        }
    }

    /**
     * Forwards to PendingDelete for the batch id given.
     */
    void cancelPendingDelete(int notificationId) {
        pendingDelete.cancelPendingDelete(notificationId);
    }

    /**
     * Forwards to PendingDelete.confirmPendingDelete with this manager as the deletion callback.
     */
    void schedulePendingDelete(int notificationId) {
        pendingDelete.confirmPendingDelete(notificationId, this);
    }

    void markMessagesRead(List<Long> messageIdList) {
        // group notification reset
        systemNotifier.cancelNotification(268435456);

        // A missing message is skipped; the rest of the list is still processed.
        for (long messageId : messageIdList) {
            try {
                // Each message gets its account reset, is marked read, gets setOutgoingPort(1) on
                // its account and is removed from the tracked inbox set, in that order.
                IMessage message = UnitedAccount.getInstance().getMessageById(messageId);
                message.getAccount().reset();
                EmailItemHelper.setRead(message, true);
                message.getAccount().setOutgoingPort(1);
                messageNotificationState.untrackInboxMessage(message);
            } catch (EntityNotFoundException e) {
                if (LogUtils.DEBUG) {
                    LogUtils.debug(tag, "mark message as read EntityNotFoundException:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Per-account ids are the account id cast to int and added to a base, e.g. account 3 →
     * 536870915; the bases are 268435456 apart.
     */
    private int newMessageNotificationId(long accountId) {
        return 536870912 + (int) accountId;
    }

    private int serverDisabledNotificationId(long accountId) {
        return 1342177280 + (int) accountId;
    }

    private int oauthNotificationId(long accountId) {
        return 1610612736 + (int) accountId;
    }

    /**
     * Covers every account in UnitedAccount.
     */
    private List<IMessage> getAllUnreadMessages() {
        return getUnreadMessages(UnitedAccount.getInstance().getAccounts());
    }

    /**
     * For each account, reads inbox messages since its getStorageUsed value and collects unread
     * ones until the first read message; anything after it in that list is not collected.
     */
    private List<IMessage> getUnreadMessages(Collection<? extends IAccount> accounts) {
        List<IMessage> messages = new ArrayList<>();
        for (IAccount account : accounts) {
            long lastMessageTime = account.getStorageUsed();
            IBaseMailbox mailbox = account.getInbox();
            // Accounts without an inbox contribute nothing.
            if (mailbox != null) {
                List<IMessage> history = mailbox.getMessagesSince(lastMessageTime);
                for (IMessage message : history) {
                    if (!message.isRead()) {
                        messages.add(message);
                    } else {
                        break;
                    }
                }
            }
        }
        return messages;
    }

    @Override
    public void onMessagesDeleted(int notificationId, Collection<Long> messageIds) {
        systemNotifier.cancelNotification(notificationId);

        if (messageIds != null && messageIds.size() > 0) {
            for (long messageId : messageIds) {
                try {
                    IMessage message = UnitedAccount.getInstance().getMessageById(messageId);
                    // Missing messages are logged in debug builds and skipped; the rest of the
                    // batch is still processed.
                    messageNotificationState.untrackInboxMessage(message);
                    message.getAccount().setOutgoingPort(1);
                    EmailItemHelper.discardItem(message);
                } catch (EntityNotFoundException e) {
                    if (LogUtils.DEBUG) {
                        LogUtils.debug(tag, "delete message EntityNotFoundException:%s" + e.getMessage());
                    }
                }
            }
        }
    }

    private IAccount getMessageAccount(IMessage message) {
        // The assert only runs with assertions enabled; otherwise a null message fails when
        // getAccount is called.
        assert message != null;
        return message.getAccount();
    }

    /**
     * Returns -1 for a null account.
     */
    private long getAccountId(IAccount account) {
        return account != null ? account.getAccountId() : -1;
    }

    /**
     * An unknown or null type name makes NotificationType.valueOf throw; the exception is caught
     * and only logged, so no statistic is recorded.
     */
    public void trackNotificationClick(String notificationType) {
        try {
            UmengStatistics.trackEvent(appContext, "click_notification",
                    NotificationType.valueOf(notificationType).getLabel());
        } catch (Exception e) {
            LogUtils.warning(LogUtils.LogCategory.NOTIFICATION, "warning notification type: " + e.getMessage());
        }
    }

    private class MyNotificationManager {
        private android.app.NotificationManager systemManager;

        MyNotificationManager(android.app.NotificationManager systemManager) {
            this.systemManager = systemManager;
        }

        /**
         * Both methods do nothing if the system service was unavailable; a null notification is
         * never posted, which is how builders returning null skip posting.
         */
        final void cancelNotification(int notificationId) {
            if (systemManager != null) {
                systemManager.cancel(notificationId);
            }
        }

        final void postNotification(int notificationId, Notification n) {
            if (systemManager != null && n != null) {
                systemManager.notify(notificationId, n);
            }
        }

    }

    /**
     * Settings snapshot taken from Preferences at construction; later preference changes take
     * effect only after reloadPreferences builds a new one.
     */
    static class NotificationPreference {
        final boolean vibrateEnabled;
        final int ringtoneType;
        final int vipRingtoneType;
        final boolean onlyNotifyVip;
        final boolean quietEnabled;
        final String quietStart;
        final String quietEnd;
        final Uri ringtone;
        final Uri vipRingtone;

        NotificationPreference(Context context) {
            final Preferences preferences = Preferences.getInstance();
            vibrateEnabled = preferences.isNotificationVibrateEnabled();
            ringtoneType = preferences.getNotificationRingtoneType(false);
            ringtone = Uri.parse(preferences.getNotificationRingtoneUri(false));
            vipRingtoneType = preferences.getNotificationRingtoneType(true);
            vipRingtone = Uri.parse(preferences.getNotificationRingtoneUri(true));
            // VIP-only mode is on when the notification setting equals 2; updateForNewMessage then
            // alerts only for VIP messages.
            onlyNotifyVip = preferences.getNotificationSetting() == 2;

            quietEnabled = preferences.isNotificationQuietEnabled();
            quietStart = preferences.getNotificationQuietStart();
            quietEnd = preferences.getNotificationQuietEnd();
            if (LogUtils.DEBUG) {
                LogUtils.debug(tag, "enable vibrate?%s, Ringtone Type?%s, Vip Ringtone Type?%s, only notify vip?%s, enable notification quiet?%s, notification quiet start:%s, notification quiet end:%s",
                        String.valueOf(vibrateEnabled),
                        String.valueOf(ringtoneType),
                        String.valueOf(vipRingtoneType),
                        String.valueOf(onlyNotifyVip),
                        String.valueOf(quietEnabled),
                        quietStart,
                        quietEnd);
            }
        }
    }

    /**
     * Static so it holds the manager only through its field; run forwards the last message set via
     * withMessage to onMessageRead.
     */
    private static class NotificationThrottleDelegate implements Runnable {
        final NotificationManager manager;
        private IMessage message;

        NotificationThrottleDelegate(NotificationManager manager) {
            this.manager = manager;
        }

        /**
         * Returns the same instance so it can be passed straight to the throttler.
         */
        final NotificationThrottleDelegate withMessage(
                IMessage message
        ) {
            this.message = message;
            return this;
        }

        @Override
        public void run() {
            manager.onMessageRead(message);
        }
    }
}
