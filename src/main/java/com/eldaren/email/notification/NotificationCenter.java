/*
 * Turns app events into Android status-bar notifications, and holds the state needed to replace,
 * group and cancel them. onEvent hands each event to AndroidPlatform.post, and the Runnable
 * dispatches it by type to a show or handle method. Before most error notifications are posted,
 * registered weak listeners may consume the event, and a one-day expiry per account stored in
 * AppSettings holds back repeats. Send progress is kept in pendingSends as one aggregate
 * notification, and failure notification ids are kept in failedIds and messageNotifications so a
 * retry or deletion can cancel them. Unread new messages are recollected from MailStore into
 * notificationState, which feeds the summary notification posted under id 268435456.
 */
package com.eldaren.email.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.notification.helper.NotificationHelper;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.receiver.SendMessageReceiver;
import com.eldaren.email.event.AccountDeletedEvent;
import com.eldaren.email.event.AccountLoginFailEvent;
import com.eldaren.email.event.AccountSyncErrorEvent;
import com.eldaren.email.event.CertificateNotTrustEvent;
import com.eldaren.email.event.Event;
import com.eldaren.email.event.EventFilter;
import com.eldaren.email.event.EventListener;
import com.eldaren.email.event.MessageSendCancelEvent;
import com.eldaren.email.event.MessageSendEvent;
import com.eldaren.email.event.MessageSendFailEvent;
import com.eldaren.email.event.MessageSendNotReadyEvent;
import com.eldaren.email.event.NewMessageEvent;
import com.eldaren.email.event.OAuthLoginRequiredEvent;
import com.eldaren.email.event.ProvisionUnsupportedEvent;
import com.eldaren.email.event.ServerDisabledEvent;
import com.eldaren.email.exception.AccountLoginException;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.list.info.EmailItemHelper;
import com.eldaren.email.upgrade.download.UpgradeNotifications;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.worker.Throttler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Used as a process-wide singleton through getInstance; it is both the event listener for
 * getFilter's types and the callback DelayedNotifier invokes with onExpired.
 */
public class NotificationCenter implements EventListener, DelayedNotifier.ExpiryCallback {
    /**
     * Created on the first getInstance call and never cleared afterwards.
     */
    private static NotificationCenter instance;
    private final Context context;
    private final NotificationPoster poster;
    private NotificationBuilder notificationBuilder;
    /**
     * Holds the latest progress event for each message being sent. computeSendProgress and
     * buildSendingText read it to draw notification 6, and it is emptied once the average reaches
     * 100.
     */
    private Map<MessageItem, MessageSendEvent> pendingSends;
    /**
     * Maps an account folder to the messages whose send-failure notification is currently posted,
     * so registerAccountListener can cancel all of them for that folder.
     */
    private final Map<Folder, Collection<MessageItem>> messageNotifications;
    private EventFilter eventFilter;
    /**
     * Maps a message to the id of its posted failure notification. takeFailedId cancels and
     * removes the entry, and handleSendFailed reposts under the same id, so a message never has
     * two failure notifications at once.
     */
    private Map<MessageItem, Integer> failedIds;
    /**
     * All listener lists hold WeakReferences, so a registration does not keep its listener alive.
     * notifyListeners skips collected entries, and only removeListener prunes them.
     */
    private final ArrayList<WeakReference<Filter2.ItemFilter>> accountListeners;
    private final ArrayList<WeakReference<Filter2.ItemFilter>> messageListeners;
    private final ArrayList<WeakReference<Filter2<NotificationKey>>> sendErrorListeners;
    private final ArrayList<WeakReference<Filter2<AccountStoreBinding>>> certificateListeners;
    private final ArrayList<WeakReference<Filter2<NotificationKey2>>> newMessageListeners;
    private final ArrayList<WeakReference<Filter2<Folder>>> syncListeners;
    private final ArrayList<WeakReference<Filter2<NotificationTarget>>> provisionListeners;
    private final ArrayList<WeakReference<Filter2<NotificationError>>> storageListeners;
    /**
     * Schedules the delete-confirm notifications posted by showNewMessageGroup and later calls
     * onExpired with their message ids; cancelScheduledById and scheduleNotification also delegate
     * to it.
     */
    private DelayedNotifier upgradeHelper;
    /**
     * Tracks the messages shown in the summary notification, the messages currently sending, and
     * the notification id (position) of each failure notification.
     */
    private MessageNotificationTracker notificationState;
    /**
     * throttleUpdate passes every refresh request through this throttler, always with the same
     * ThrottleTask instance.
     */
    private final Throttler throttle = new Throttler("NotificationThrottle", 1000L, false);
    private ThrottleTask throttleTask;
    /**
     * Added to 805306368 for each delete-confirm notification, so each group gets its own id: the
     * first is 805306368, the next 805306369.
     */
    private int notificationSequence = 0;

    /**
     * Keeps the application context rather than the caller's context. The poster accepts a null
     * NotificationManager and then does nothing.
     */
    private NotificationCenter(Context context) {
        this.context = context.getApplicationContext();
        this.poster = new NotificationPoster((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        this.notificationBuilder = new NotificationBuilder(this.context);

        this.pendingSends = new ConcurrentHashMap<>();
        this.messageNotifications = new ConcurrentHashMap<>();
        this.failedIds = new ConcurrentHashMap<>();

        this.accountListeners = new ArrayList<>();
        this.messageListeners = new ArrayList<>();
        this.sendErrorListeners = new ArrayList<>();
        this.certificateListeners = new ArrayList<>();
        this.newMessageListeners = new ArrayList<>();
        this.syncListeners = new ArrayList<>();
        this.provisionListeners = new ArrayList<>();
        this.storageListeners = new ArrayList<>();

        upgradeHelper = new DelayedNotifier();
        notificationState = new MessageNotificationTracker();
        throttleTask = new ThrottleTask();
    }

    /**
     * Synchronized, so concurrent first calls create only one instance. It throws when AppRuntime
     * has no context yet, so it must not be called before that context is set.
     */
    public synchronized static NotificationCenter getInstance() {
        if (null == instance) {
            Context context = AppRuntime.getContext();
            if (null == context) {
                throw new RuntimeException("Application context is null");
            }

            instance = new NotificationCenter(context);
        }

        return instance;
    }

    /**
     * The refresh steps run only when the listener is newly added. An equal live listener that is
     * already registered makes this a no-op.
     */
    public synchronized void registerMessageListener(final Container container, Filter2.ItemFilter listener) {
        if (addListener(messageListeners, listener)) {
            updateAllNotifications();
            dismissIfEmpty(container);
            NotificationHelper.clear(context);
        }
    }

    public void unregisterMessageListener(Filter2.ItemFilter listener) {
        removeListener(messageListeners, listener);
    }

    /**
     * Returns early when either argument is null, or when the message's folder already has a sync
     * time beyond the message's getId value.
     */
    public synchronized void updateReadState(Container container, MessageItem message) {
        if (null == container || null == message) {
            return;
        }
        Folder containerFolder = message.getFolder();
        if (containerFolder.getSyncTime() > message.getId()) {
            return;
        }

        // Passes the message's getId value to the container, the same step the message-listener
        // callback in shouldShowNotification performs. After that the summary and unread counts
        // are recomputed.
        container.applyTimestamp(message.getId());

        updateAllNotifications();
        dismissIfEmpty(container);
    }

    /**
     * On a new registration for a Folder, cancels every failure notification recorded for that
     * folder in messageNotifications. Other container types only register the listener.
     */
    public synchronized void registerAccountListener(final Container container, Filter2.ItemFilter listener) {
        if (addListener(accountListeners, listener)
            && container instanceof Folder) {
            cancelClearAccountSendNotifications((Folder) container);
        }
    }

    public void unregisterAccountListener(Filter2.ItemFilter listener) {
        removeListener(accountListeners, listener);
    }

    public void addSendErrorListener(Filter2<NotificationKey> listener) {
        addListener(sendErrorListeners, listener);
    }

    public void removeSendErrorListener(Filter2<NotificationKey> listener) {
        removeListener(sendErrorListeners, listener);
    }

    public void addCertificateListener(Filter2<AccountStoreBinding> listener) {
        addListener(certificateListeners, listener);
    }

    public void removeCertificateListener(Filter2<AccountStoreBinding> listener) {
        removeListener(certificateListeners, listener);
    }

    public void addNewMessageListener(Filter2<NotificationKey2> listener) {
        addListener(newMessageListeners, listener);
    }

    public void removeNewMessageListener(Filter2<NotificationKey2> listener) {
        removeListener(newMessageListeners, listener);
    }

    public void addSyncListener(Filter2<Folder> listener) {
        addListener(syncListeners, listener);
    }

    public void removeSyncListener(Filter2<Folder> listener) {
        removeListener(syncListeners, listener);
    }

    public void addProvisionListener(Filter2<NotificationTarget> listener) {
        addListener(provisionListeners, listener);
    }

    public void removeProvisionListener(Filter2<NotificationTarget> listener) {
        removeListener(provisionListeners, listener);
    }

    public void addStorageListener(Filter2<NotificationError> listener) {
        addListener(storageListeners, listener);
    }

    public void removeStorageListener(Filter2<NotificationError> listener) {
        removeListener(storageListeners, listener);
    }

    /**
     * Returns false without adding when an equal live listener is already present. Registration
     * methods that refresh state use the return value, so their refresh happens only once per
     * listener.
     */
    private synchronized <T> boolean addListener(List<WeakReference<T>> listeners, T listener) {
        for (WeakReference<T> reference: listeners) {
            if (reference.get() != null
                && reference.get().equals(listener)) {
                return false;
            }
        }

        listeners.add(new WeakReference<T>(listener));
        return true;
    }

    /**
     * Removes at most one live entry per call. Entries whose referent was collected are also removed.
     */
    private synchronized <T> void removeListener(List<WeakReference<T>> listeners, T listener) {
        Iterator<WeakReference<T>> iter = listeners.iterator();
        while (iter.hasNext()) {
            WeakReference<T> reference = iter.next();
            T referent = reference.get();
            if (referent == null) {
                iter.remove();
            } else if (referent.equals(listener)) {
                iter.remove();
                break;
            }
        }
    }

    // Returns true if any listener consumed the object.
    private synchronized <T> boolean notifyListeners(List<WeakReference<Filter2<T>>> listeners, T object) {
        boolean accepted = false;
        for (WeakReference<Filter2<T>> reference: listeners) {
            if (null != reference.get()) {
                // Each live listener is asked even after an earlier one consumed the object. The
                // running accepted flag is passed in, so later listeners can see that it was
                // already taken.
                if (reference.get().accept(object, accepted)) {
                    accepted = true;
                }
            }
        }

        return accepted;
    }

    /**
     * Receives the NEW_MESSAGE event and rebuilds the summary through updateOnNewMessage.
     */
    private void handleMessageRemoved(final MessageItem message) {
        updateOnNewMessage(message);
    }

    /**
     * Runs when an account is deleted. It drops the account's tracked summary entries, then
     * cancels the login-fail, send-failure/OAuth and pending notifications derived from its
     * getId2.
     */
    private void clearAccountNotifications(Folder account) {
        notificationState.clearFolder(account);
        cancelAccountNotification(account.getId2());
        cancelFailureNotification(account.getId2());
        cancelPendingNotification(account.getId2());
    }

    /**
     * Login-fail notifications share the auth-error expiry with showOauthNotification, so posting
     * either one holds back both for the account for a day.
     */
    private void showLoginFailNotification(AccountLoginFailEvent event) {
        Folder account = event.account;
        if (null == account) {
            return;
        }
        long showAuthErrorExpiry = AppSettings.getInstance().getAccountShowAuthErrorTime(account.getRemoteId());
        // Example: posted at time T, the expiry becomes T + 86400000 ms. Any later event before
        // then returns here.
        if (showAuthErrorExpiry > System.currentTimeMillis()) {
            return;
        }

        NotificationKey key = new NotificationKey(event.account.getId2(), event.reason);
        // When a listener consumes the key, no notification is posted and no expiry is recorded,
        // so the next failure is offered again.
        if (notifyListeners(sendErrorListeners, key)) {
            return;
        }
        int id = accountNotificationId(account.getId2());
        Notification notification = notificationBuilder.buildLoginFailedNotification(id, account, key);
        poster.postNotification(id, notification);
        // The expiry is written only after a post, one day from now.
        showAuthErrorExpiry = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
        AppSettings.getInstance().setAccountShowAuthErrorTime(account.getRemoteId(), showAuthErrorExpiry);
    }

    /**
     * Posts under syncNotificationId only when shouldShowServerDisabled allows it, then records
     * the one-day expiry.
     */
    private void showServerDisabledNotification(Folder account, AccountLoginException exception) {
        if (shouldShowServerDisabled(account, exception)) {
            int id = syncNotificationId(account.getId2());
            Notification notification = notificationBuilder.buildServerDisabledNotification(id,
                exception.getAccountName(), account, exception.getAccount());
            // FLAG_AUTO_CANCEL makes the system remove the notification when the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            poster.postNotification(id, notification);
            long serverDisabledExpiry = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
            AppSettings.getInstance().setAccountShowServerDisabledTime(account.getRemoteId(), serverDisabledExpiry);
        }
    }

    /**
     * Uses the per-account cert expiry, but every account posts under the fixed id 7, so a newer
     * certificate notification replaces the previous one.
     */
    private void showCertificateNotification(Folder account, CertificateVerifyException exception) {
        if (null == account) {
            return;
        }
        long showCertNotTrustTime = AppSettings.getInstance().getAccountShowCertNotTrustTime(account.getRemoteId());
        if (showCertNotTrustTime > System.currentTimeMillis()) {
            return;
        }

        NotificationTarget key = new NotificationTarget(account, exception);
        if (notifyListeners(provisionListeners, key)) {
            return;
        }

        // The builder may return null. The expiry below is still recorded, so a null build also
        // holds back the next day's events for that account.
        Notification notification = notificationBuilder.buildCertTrustNotification(7, exception);
        if (null != notification) {
            poster.postNotification(7, notification);
        }
        // One-day hold from now, as in the other error paths.
        showCertNotTrustTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
        AppSettings.getInstance().setAccountShowCertNotTrustTime(account.getRemoteId(), showCertNotTrustTime);
    }

    /**
     * Returns early on a null event or account, on an unexpired auth-error time, or when a
     * new-message listener consumes the key.
     */
    private void showOauthNotification(OAuthLoginRequiredEvent event) {
        if (null == event || null == event.account) {
            return;
        }
        long showAuthErrorExpiry = AppSettings.getInstance().getAccountShowAuthErrorTime(event.account.getRemoteId());
        if (showAuthErrorExpiry > System.currentTimeMillis()) {
            return;
        }

        NotificationKey2 key = new NotificationKey2(event.account.getId2(), event.errorCode);
        if (notifyListeners(newMessageListeners, key)) {
            return;
        }

        // Posts in the sendNotificationId range, which cancelFailureNotification cancels for the
        // account.
        int id = sendNotificationId(event.account.getId2());
        Notification notification = notificationBuilder.buildOauthTokenExpiredNotification(id,
                event.account.getName(), key);
        poster.postNotification(id, notification);
        showAuthErrorExpiry = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
        AppSettings.getInstance().setAccountShowAuthErrorTime(event.account.getRemoteId(), showAuthErrorExpiry);
    }

    /**
     * Returns the id of the message's current failure notification, or 0 when it has none. A
     * nonzero id is cancelled and forgotten before returning.
     */
    private int takeFailedId(MessageItem message) {
        Integer failedId = failedIds.get(message);
        if (null == failedId) {
            failedId = 0;
        }
        // A stored 0, which is put when sendFailureNotification showed nothing, is treated the
        // same as no entry.
        if (0 != failedId) {
            cancelAndForget(failedId, message, message.getFolder());
            failedIds.remove(message);
        }
        return failedId;
    }

    private void onSendProgress(MessageSendEvent event) {
        takeFailedId(event.message);
        updateSendingNotification(event);
    }

    /**
     * The order matters. The message leaves the progress notification first, and its old failure
     * id is taken before a new one is posted, so the new notification reuses that id.
     */
    private void handleSendFailed(MessageSendFailEvent event) {
        onMessageRemovedFromSend(event.message);
        int failedId = takeFailedId(event.message);
        // A deleted attachment shows only a toast and stores no failure id, so nothing stays in
        // the status bar for it.
        if (event.reason == MessageSendFailEvent.SendFailReason.ATTACHMENT_DELETED) {
            ToastManager.showLong(R.string.message_corresponding_on_the_server_has_been_deleted);
        } else {
            int notificationId = sendFailureNotification(event, failedId);
            // The stored value may be 0 when listeners consumed the failure or the builder
            // returned null.
            failedIds.put(event.message, notificationId);
        }
    }

    /**
     * Clears the failure notification and the progress entry, then cancels the scheduled send for
     * the message's getId2.
     */
    private void handleMessageDeleted(MessageItem message, boolean cancelledByUser) {
        takeFailedId(message);
        onMessageRemovedFromSend(message);
        SendMessageReceiver.cancelSend(context, message.getId2());

        Folder container = message.getFolder();
        if (container != null && cancelledByUser) {
            // Which toast is shown depends only on whether the folder returns an item from
            // getMessageAt(3). Nothing is shown when the folder is null or the cancel did not come
            // from the user.
            if (null != container.getMessageAt(3)) {
                ToastManager.showWithIcon(R.drawable.message_list_item_move, R.string.message_move_to_draft_toast);
            } else {
                ToastManager.show(R.string.message_deleted_toast);
            }
        }
    }

    private void handleSendNotReady(MessageItem message) {
        takeFailedId(message);
        onMessageRemovedFromSend(message);
    }

    /**
     * Only records an analytics event; no notification is posted.
     */
    private void showProxyTransportError() {
        AnalyticsTracker.trackEventWithParams(AppRuntime.getContext(), "proxy_transport_error", new String[0]);
    }

    /**
     * Rebuilds notification 1 from the current accounts.
     */
    private void handleProvisionEnforce() {
        NotificationCenter.getInstance().showUnreadNotifications();
    }

    /**
     * A null account is ignored; otherwise notification in the pending range is posted for the
     * account.
     */
    private void handleProvisionUnsupported(Folder account) {
        if (account != null) {
            NotificationCenter.getInstance().showPendingNotification(account.getId2(), account.getRemoteId());
        }
    }

    /**
     * Unlike the per-account paths, this stores the time of the last warning instead of an expiry.
     * Example: warned at T, event at T + 23 h gives an interval below 86400000 ms, so nothing
     * happens.
     */
    private void showStorageFull() {
        long showStorageNotTime = AppSettings.getInstance().getLowStorageWarningTime();
        long warnInterval = System.currentTimeMillis() - showStorageNotTime;
        // A sync listener is asked only when a day has passed, and it receives null. If it
        // consumes that, the warning time is not updated.
        if (warnInterval >= TimeUnit.DAYS.toMillis(1) && !notifyListeners(syncListeners, null)) {
            Notification notification = notificationBuilder.buildLowStorageNotification(8);
            poster.postNotification(8, notification);
            AppSettings.getInstance().setLowStorageWarningTime(System.currentTimeMillis());
        }
    }

    /**
     * A null account or error ends the call. Otherwise the same one-day expiry and
     * listener-consume pattern applies, with storage listeners receiving a NotificationError key.
     */
    private void showSyncError(Folder account, Throwable error) {
        if (account == null || error == null) {
            return;
        }

        long showSyncErrorTime = AppSettings.getInstance().getAccountShowSyncErrorTime(account.getRemoteId());
        if (showSyncErrorTime > System.currentTimeMillis()) {
            return;
        }

        NotificationError key = new NotificationError(account, error);
        if (notifyListeners(storageListeners, key)) {
            return;
        }

        int id = errorNotificationId(account.getId2());
        Notification notification = notificationBuilder.buildAccountSyncErrorNotification(id, key);
        poster.postNotification(id, notification);
        showSyncErrorTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
        AppSettings.getInstance().setAccountShowSyncErrorTime(account.getRemoteId(), showSyncErrorTime);
    }

    @Override
    public void onEvent(final Event event) {
        AndroidPlatform.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Types with no case, such as CONTACT_CHANGE, which getFilter still subscribes to,
                // are received and do nothing.
                switch (event.getType()) {
                    case ACCOUNT_LOGIN_FAIL:
                        showLoginFailNotification((AccountLoginFailEvent) event);
                        break;
                    case ACCOUNT_DELETED:
                        clearAccountNotifications(((AccountDeletedEvent) event).account);
                        break;
                    case SERVER_DISABLED:
                        ServerDisabledEvent serverEvent = (ServerDisabledEvent) event;
                        showServerDisabledNotification(serverEvent.account, serverEvent.server);
                        break;
                    case MESSAGE_SEND:
                        onSendProgress((MessageSendEvent) event);
                        break;
                    case MESSAGE_SEND_FAIL:
                        handleSendFailed((MessageSendFailEvent) event);
                        break;
                    case MESSAGE_SEND_CANCEL:
                        handleMessageDeleted(((MessageSendCancelEvent) event).message, ((MessageSendCancelEvent) event).cancelledByUser);
                        break;
                    case MESSAGE_SEND_NOT_READY:
                        handleSendNotReady(((MessageSendNotReadyEvent) event).message);
                        break;
                    case NEW_MESSAGE:
                        handleMessageRemoved(((NewMessageEvent) event).message);
                        break;
                    case CERTIFICATE_NOT_TRUST:
                        showCertificateNotification(((CertificateNotTrustEvent) event).account,
                                ((CertificateNotTrustEvent) event).certificate);
                        break;
                    case OAUTH_LOGIN_REQUIRED:
                        showOauthNotification((OAuthLoginRequiredEvent) event);
                        break;
                    case PROXY_SOCKET_TIMEOUT:
                        showProxyTransportError();
                        break;
                    case PROVISION_ENFORCE:
                        handleProvisionEnforce();
                        break;
                    case PROVISION_UNSUPPORTED:
                        handleProvisionUnsupported(((ProvisionUnsupportedEvent)event).account);
                        break;
                    case STORAGE_NOT_ENOUGH:
                        showStorageFull();
                        break;
                    case ACCOUNT_SYNC_ERROR:
                        showSyncError(((AccountSyncErrorEvent) event).account, ((AccountSyncErrorEvent) event).error);
                        break;
                }
            }
        });
    }

    @Override
    public EventFilter getFilter() {
        if (eventFilter == null) {
            eventFilter = new EventFilter();
            eventFilter.addType(Event.EventType.ACCOUNT_LOGIN_FAIL);
            eventFilter.addType(Event.EventType.ACCOUNT_DELETED);

            eventFilter.addType(Event.EventType.SERVER_DISABLED);

            eventFilter.addType(Event.EventType.MESSAGE_SEND);
            eventFilter.addType(Event.EventType.MESSAGE_SEND_FAIL);
            eventFilter.addType(Event.EventType.MESSAGE_SEND_CANCEL);
            eventFilter.addType(Event.EventType.MESSAGE_SEND_NOT_READY);

            eventFilter.addType(Event.EventType.NEW_MESSAGE);

            eventFilter.addType(Event.EventType.CERTIFICATE_NOT_TRUST);
            eventFilter.addType(Event.EventType.OAUTH_LOGIN_REQUIRED);
            eventFilter.addType(Event.EventType.PROXY_SOCKET_TIMEOUT);

            eventFilter.addType(Event.EventType.CONTACT_CHANGE);
            eventFilter.addType(Event.EventType.PROVISION_ENFORCE);

            eventFilter.addType(Event.EventType.PROVISION_UNSUPPORTED);
            eventFilter.addType(Event.EventType.STORAGE_NOT_ENOUGH);
            eventFilter.addType(Event.EventType.ACCOUNT_SYNC_ERROR);
        }
        return eventFilter;
    }

    // Returns the id the failure notification was posted under, or 0 if none was shown.
    private synchronized int sendFailureNotification(MessageSendFailEvent event, int failedId) {
        // Attachment-load failures skip the account listeners and are not recorded in
        // messageNotifications, so registerAccountListener does not cancel them.
        boolean attachmentFailed = event.reason == MessageSendFailEvent.SendFailReason.ATTACHMENT_LOAD_FAIL;
        synchronized (accountListeners) {
            if (!attachmentFailed) {
                boolean consumed = false;
                // Like notifyListeners, every live account listener is asked and sees whether an
                // earlier one consumed the message. If any did, no notification is posted and 0 is
                // returned.
                for (WeakReference<Filter2.ItemFilter> reference: accountListeners) {
                    if (reference.get() != null
                        && reference.get().accept(event.message, consumed, null)) {
                        consumed = true;
                    }
                }
                if (consumed) {
                    return 0;
                }
            }
        }

        Folder account = getMessageAccount(event.message);
        long accountId = getAccountId(account);

        int id = failedId;
        if (id == 0) {
            // With no previous id, the id is 1073741824 plus getId2 cast to int. Example: a
            // message with getId2 5 gets 1073741829.
            id = (int) (1024L * 1024L * 1024L + event.message.getId2());
        }
        boolean retry = event.retry;

        Notification notification;
        switch (event.reason) {
            case RCPT_FAIL:
                notification = notificationBuilder.buildRecipientFailedNotification(event.message,
                        context.getString(R.string.message_sending_failed_server_response) + event.detail, id, retry);
                break;
            case ATTACHMENT_LOAD_FAIL:
                notification = notificationBuilder.buildAttachmentFailedNotification(event.message,
                        context.getString(R.string.message_sending_failed_server_response) + event.detail, id, retry);
                break;
            case FAIL_NOT_RETRY:
                notification = notificationBuilder.buildNotRetryNotification(event.message, id, retry);
                break;
            case EXCEED_SIZE_LIMIT:
                notification = notificationBuilder.buildExceedSizeLimitNotification(event.message, id, retry);
                break;
            case SEND_QUOTA_EXCEEDED:
                notification = notificationBuilder.buildSendQuotaExceededNotification(event.message,
                        id, retry);
                break;
            default:
                notification = notificationBuilder.buildSendFailedNormalNotification(
                        id, event.message, accountId, retry);
                break;
        }

        // A null build is reported as 0, which handleSendFailed stores and takeFailedId later
        // ignores.
        if (null == notification) {
            return 0;
        }

        // Only the first failure of a message is recorded under its account. Reposts under a
        // reused id were recorded already and would otherwise appear twice.
        if (failedId == 0 && !attachmentFailed) {
            synchronized (messageNotifications) {
                if (messageNotifications.containsKey(account)) {
                    Collection<MessageItem> messages = messageNotifications.get(account);
                    messages.add(event.message);
                } else {
                    List<MessageItem> messages = new ArrayList<MessageItem>();
                    messages.add(event.message);
                    messageNotifications.put(account, messages);
                }
            }
        }
        // Records the id so that removeSendNotification and cancelClearAccountSendNotifications
        // can cancel this notification later.
        notificationState.trackPosition(event.message, id);

        poster.postNotification(id, notification);
        // This drops only this message's in-progress send entry and redraws or ends the progress.
        onMessageRemovedFromSend(event.message);

        return id;
    }

    /**
     * A non-null event adds or replaces the message's entry. A null event only redraws, which
     * callers do only while pendingSends is non-empty.
     */
    private synchronized void updateSendingNotification(MessageSendEvent event) {
        if (event != null) {
            pendingSends.put(event.message, event);
            notificationState.trackFlag(event.message);
        }
        int progress = computeSendProgress();
        // Example: two sends at 50% and 100% give progress 75, so notification 6 is redrawn. When
        // every send reaches 100, notification 6 is cancelled, all send state is cleared and the
        // sent toast is shown.
        if (progress != 100) {
            Notification notification = notificationBuilder.buildProgressNotification(buildSendingText(), progress);
            poster.postNotification(6, notification);
        } else {
            poster.cancelNotification(6);
            pendingSends.clear();
            notificationState.untrackAllFlags();
            ToastManager.showThrottled(R.string.message_compose_sent);
        }
    }

    /**
     * Drops one message from the progress set. The sent toast can appear here too: with sends at
     * 100% and 40%, removing the 40% one leaves an average of 100, and updateSendingNotification
     * then clears everything.
     */
    synchronized void onMessageRemovedFromSend(MessageItem message) {
        pendingSends.remove(message);
        notificationState.untrackFlag(message);
        // The last removal cancels notification 6 without the sent toast.
        if (pendingSends.size() == 0) {
            poster.cancelNotification(6);
        } else {
            updateSendingNotification(null);
        }
    }

    /**
     * Every call reuses throttleTask, so the message it refreshes is the one from the most recent
     * call.
     */
    synchronized void throttleUpdate(MessageItem message) {
        throttle.throttle(throttleTask.setMessage(message));
    }

    // A message listener that consumes the message suppresses its notification.
    private boolean shouldShowNotification(final MessageItem message) {
        boolean accepted = false;

        for (WeakReference<Filter2.ItemFilter> reference:messageListeners) {
            if (reference.get() != null
                    && reference.get().accept(message, accepted, new Filter2.Listener() {
                    @Override
                    public void apply(MessageItem message, Container container) {
                        if (message.getId() > message.getFolder().getSyncTime()) {
                            message.getFolder().applyTimestamp(message.getId());
                        }
                        dismissIfEmpty(container);
                    }
            })) {
                accepted = true;
            }
        }

        return !accepted;
    }

    /**
     * Recorded only when the summary shows a single message; refreshIfLatest compares against
     * them.
     */
    private String lastTitle;
    private long lastMessageId = -1;

    /**
     * Re-posts only when the summary holds one message, that message is the one last shown, and
     * its subject differs from the shown title.
     */
    private synchronized void refreshIfLatest(MessageItem message) {
        if (null != message
            && notificationState.getTrackedCount() == 1
            && message.getId2() == lastMessageId
            && !message.getSubject().equals(lastTitle)) {
            showSummaryNotification(true);
        }
    }

    /**
     * Cancels the summary when nothing is tracked and otherwise re-posts it, then stores the
     * tracked count.
     */
    synchronized void refreshNotifications() {
        int lastNotifyMessageCount = notificationState.getTrackedCount();
        if (lastNotifyMessageCount == 0) {
            poster.cancelNotification(268435456);
        } else {
            showSummaryNotification(true);
        }
        AppSettings.getInstance().setLastNotifyMessageCount(lastNotifyMessageCount);
    }

    /**
     * Rebuilds the tracked set from scratch. The summary is re-posted only when the count differs
     * from the stored count, so an unchanged count leaves the posted notification as it is.
     */
    private synchronized void updateAllNotifications() {
        int lastNotifyMessageCount = AppSettings.getInstance().getLastNotifyMessageCount();
        List<MessageItem> messages = collectUnsentMessages();

        // Tracked messages are cleared before recollection, so messages no longer unread drop out.
        notificationState.untrackAll();

        synchronized (messageListeners) {
            for (MessageItem message: messages) {
                if (shouldShowNotification(message)) {
                    notificationState.trackMessage(message);
                }
            }
        }
        int messageCount = notificationState.getTrackedCount();
        if (messageCount == 0) {
            // An empty set removes the summary regardless of the stored count.
            poster.cancelNotification(268435456);
        } else if (messageCount != lastNotifyMessageCount) {
            showSummaryNotification(true);
        }
        AppSettings.getInstance().setLastNotifyMessageCount(messageCount);
    }

    /**
     * MailStore checks every folder, and a Folder checks only itself. Any other container leaves
     * messages null and always has every account's new-message count cleared.
     */
    private synchronized void dismissIfEmpty(final Container container) {
        List<MessageItem> messages = null;
        if (container == MailStore.getInstance()) {
            messages = collectUnsentMessages();
        } else if (container instanceof Folder) {
            messages = collectMessagesOf(Collections.singletonList((Folder) container));
        }

        if (messages == null
            || messages.size() == 0) {
            if (container instanceof Folder) {
                ((Folder) container).reset();
            } else {
                for (Folder folder : MailStore.getInstance().getAccounts()) {
                    folder.reset();
                }
            }
        }
    }

    /**
     * Does nothing when a message listener consumes the triggering message. Otherwise it
     * recollects and retracks every unread message, the same way updateAllNotifications does.
     */
    synchronized void updateOnNewMessage(final MessageItem message) {
        if (shouldShowNotification(message)) {
            int lastNotifyMessageCount = AppSettings.getInstance().getLastNotifyMessageCount();
            long lastNotifyMessageId = AppSettings.getInstance().getLastNotifyMessageId();
            List<MessageItem> messages = collectUnsentMessages();

            notificationState.untrackAll();

            synchronized (messageListeners) {
                for (MessageItem m: messages) {
                    if (shouldShowNotification(m)) {
                        notificationState.trackMessage(m);
                    }
                }
            }
            int messageCount = notificationState.getTrackedCount();
            long id = message.getId2();
            if (messageCount == 0) {
                poster.cancelNotification(268435456);
            } else if ((messageCount != lastNotifyMessageCount) || (id != -1 && id != lastNotifyMessageId)) {
                // With notification setting 2, the post waits until the triggering message
                // isLoaded. The stored count and id are still updated below.
                if (AppSettings.getInstance().getNotificationSetting() != 2
                    || message.isLoaded()) {
                    // The flag is true only when the count fell and the id is not newer. Example:
                    // last count 3 with id 50, now count 2 with id 40 gives true; count 4 with id
                    // 60 gives false.
                    showSummaryNotification(messageCount < lastNotifyMessageCount && id <= lastNotifyMessageId);
                }
            }
            // The stored last-notified id only moves forward.
            if (lastNotifyMessageId < id) {
                AppSettings.getInstance().setLastNotifyMessageId(id);
            }
            if (lastNotifyMessageCount != messageCount) {
                AppSettings.getInstance().setLastNotifyMessageCount(messageCount);
            }
        }
    }

    /**
     * One tracked message gets a single-message notification, and any other count gets the grouped
     * one. A count of 0 is not expected here, since every caller cancels instead.
     */
    private void showSummaryNotification(boolean playSound) {
        int count = notificationState.getTrackedCount();
        Notification notification;
        if (1 == count) {
            MessageItem item = notificationState.getFirstTrackedMessage();
            notification = notificationBuilder.buildSingleMessageNotification(item, playSound);
            // Saved for refreshIfLatest, which re-posts when this message's subject changes.
            lastMessageId = item.getId2();
            lastTitle = item.getSubject();
        } else {
            notification = notificationBuilder.buildNewMessagesNotification(notificationState.getTrackedMessages(), playSound);
        }
        // NotificationHelper receives the count together with the notification before the summary
        // id 268435456 is posted.
        NotificationHelper.update(context, count, notification);
        poster.postNotification(268435456, notification);
    }

    /**
     * False for a null account, an unexpired server-disabled time, or a certificate listener
     * consuming the key. In every other case the caller posts and records a new expiry.
     */
    private boolean shouldShowServerDisabled(Folder account, AccountLoginException exception) {
        if (null == account) {
            return false;
        }
        long showServerDisabledExpiry = AppSettings.getInstance().getAccountShowServerDisabledTime(account.getRemoteId());
        if (showServerDisabledExpiry > System.currentTimeMillis()) {
            return false;
        }

        AccountStoreBinding key = new AccountStoreBinding(exception, account);
        return !notifyListeners(certificateListeners, key);
    }

    /**
     * Posts under 5 and cancels 4, the id showLoginNotification uses, so after this call only the
     * id-5 notification remains.
     */
    public void showAccountNotification(long accountId, String accountName) {
        Notification notification = notificationBuilder.buildPasswordExpiredNotification(
                5,
                accountId, accountName);
        poster.postNotification(5, notification);
        poster.cancelNotification(4);
    }

    public void showLoginNotification(long accountId, String accountName) {
        Notification notification = notificationBuilder.buildPasswordExpiringNotification(
            4, accountId, accountName);
        poster.postNotification(4, notification);
    }

    /**
     * Lists, comma-separated, the remote ids of accounts whose getAttempts is 1, and passes the
     * first match's getId2. Example: matches A and B give "A, B" and A's id.
     */
    public void showUnreadNotifications() {
        StringBuilder sb = new StringBuilder();
        long accountId = -1;
        for (Folder account: MailStore.getInstance().getAccounts()) {
            // Accounts with any other attempts value are left out of both the text and the id.
            if (account.getAttempts() == 1) {
                if (sb.length() == 0) {
                    accountId = account.getId2();
                } else {
                    sb.append(", ");
                }
                sb.append(account.getRemoteId());
            }
        }
        // No match cancels notification 1 instead of posting an empty one.
        if (sb.length() == 0) {
            cancelUnreadNotification();
        } else {
            Notification notification = notificationBuilder.buildSecurityNeededNotification(
                    1, accountId, sb.toString());
            poster.postNotification(1, notification);
        }
    }

    public void cancelUnreadNotification() {
        poster.cancelNotification(1);
    }

    /**
     * Each account gets its own id in the pending range, so several accounts can show this at
     * once.
     */
    public void showPendingNotification(long accountId, String accountName) {
        int id = pendingNotificationId(accountId);
        Notification notification = notificationBuilder.buildSecurityUnsupportedNotification(id, accountId, accountName);
        poster.postNotification(id, notification);
    }

    public void cancelPendingNotification(long accountId) {
        poster.cancelNotification(pendingNotificationId(accountId));
    }

    /**
     * A null or empty collection does nothing. Otherwise the summary is replaced by a
     * delete-confirm notification tied to these ids.
     */
    synchronized void showNewMessageGroup(Collection<Long> groupIds) {
        if (groupIds == null || groupIds.size() <= 0) {
            return;
        }
        poster.cancelNotification(268435456);

        // The id comes from the counter before it increments, so repeated groups never share an
        // id.
        int id = 805306368 + notificationSequence;
        notificationSequence++;
        Notification notification = notificationBuilder.buildDeleteConfirmNotification(id);
        poster.postNotification(id, notification);

        // DelayedNotifier holds the ids and hands them back to onExpired with this id.
        upgradeHelper.schedule(id, groupIds, this);
    }

    public void cancelAccountNotification(long accountId) {
        poster.cancelNotification(accountNotificationId(accountId));
    }

    public void cancelFailureNotification(long accountId) {
        poster.cancelNotification(sendNotificationId(accountId));
    }

    public void cancelStorageNotification() {
        poster.cancelNotification(8);
    }

    public void cancelSyncNotifications() {
        poster.cancelNotification(4);
        poster.cancelNotification(5);
    }

    public void cancelCertificateNotification() {
        poster.cancelNotification(7);
    }

    /**
     * Cancels and untracks each recorded failure notification for the folder, then drops the
     * folder's entry. Callers hold no other lock on the map.
     */
    private void cancelClearAccountSendNotifications(Folder account) {
        synchronized (messageNotifications) {
            if (messageNotifications.containsKey(account)) {
                Collection<MessageItem> messages = messageNotifications.get(account);
                for (MessageItem message: messages) {
                    int id = notificationState.getPosition(message);
                    poster.cancelNotification(id);
                    notificationState.untrackPosition(message);
                }
                messageNotifications.remove(account);
            }
        }
    }

    /**
     * A null message is ignored. Otherwise the message's tracked notification is cancelled, and
     * the message leaves its folder's recorded failure list, which is kept.
     */
    public void removeSendNotification(MessageItem message) {
        if (message == null) {
            return;
        }
        int id = notificationState.getPosition(message);
        poster.cancelNotification(id);
        notificationState.untrackPosition(message);
        synchronized (messageNotifications) {
            Folder account = message.getFolder();
            if (messageNotifications.containsKey(account)) {
                Collection<MessageItem> messages = messageNotifications.get(account);
                messages.remove(message);
            }
        }
    }

    /**
     * The cancel happens before the null check, so a null message still removes the notification.
     * Tracking is cleared only for a non-null message.
     */
    void cancelAndForget(int id, MessageItem message, Folder account) {
        poster.cancelNotification(id);
        if (message == null) {
            return;
        }

        notificationState.untrackPosition(message);

        synchronized (messageNotifications) {
            if (messageNotifications.containsKey(account)) {
                Collection<MessageItem> messages = messageNotifications.get(account);
                messages.remove(message);
            }
        }
    }

    /**
     * Every upgrade method posts or cancels id 9, so each call replaces the previous upgrade
     * notification.
     */
    public void showUpgradeNotification(File file) {
        poster.postNotification(9, UpgradeNotifications.getInstance().createInstallNotification(file));
    }

    public void showUpgradeStatus() {
        poster.postNotification(9, UpgradeNotifications.getInstance().createRetryNotification());
    }

    public void showUpgradeProgress(long progress) {
        poster.postNotification(9, UpgradeNotifications.getInstance().updateProgress(progress));
    }

    public void showUpgradeError(int status) {
        poster.postNotification(9, UpgradeNotifications.getInstance().toggleResumeButton(status));
    }

    public void cancelUpgradeNotification() {
        poster.cancelNotification(9);
    }

    public void showUpgradeReady(int status) {
        poster.postNotification(9, UpgradeNotifications.getInstance().createProgressNotification(status));
    }

    // Average progress of all pending sends, in percent.
    private int computeSendProgress() {
        // Callers reach this only with at least one entry, and each event's total must be nonzero.
        // Example: 30 of 60 counts 50, plus one at 100 gives 150 * 100 / 200 = 75.
        long total = pendingSends.size() * 100;
        long current = 0;
        for (MessageSendEvent event: pendingSends.values()) {
            current += event.progress * 100L / event.total;
        }
        return (int) (current * 100 / total);
    }

    /**
     * One send shows its subject, several show their count, and an empty set gives an empty
     * string.
     */
    private String buildSendingText() {
        if (pendingSends.size() <= 0) {
            return "";
        } else if (pendingSends.size() == 1) {
            MessageSendEvent message = pendingSends.values().iterator().next();
            return context.getString(R.string.message_sending_single_notification_fmt,
                message.message.getSubject());
        } else {
            return context.getString(R.string.message_sending_multiple_notification_fmt,
                pendingSends.size());
        }
    }

    /**
     * Delegates to DelayedNotifier by notification id.
     */
    void cancelScheduledById(int id) {
        upgradeHelper.cancel(id);
    }

    void scheduleNotification(int id) {
        upgradeHelper.fire(id, this);
    }

    /**
     * Cancels the summary first, then for each id resets the folder, marks the message read, sets
     * unread to 1 and untracks it. Ids that are not found are logged in debug builds and skipped.
     * The summary is not reposted here.
     */
    void markMessagesRead(List<Long> ids) {
        poster.cancelNotification(268435456);

        for (long id:ids) {
            try {
                MessageItem message = MailStore.getInstance().getMessageById(id);
                message.getFolder().reset();
                EmailItemHelper.setRead(message, true);
                message.getFolder().setUnread(1);
                notificationState.untrackMessage(message);
            } catch (EntityException e) {
                if (Logger2.DEBUG) {
                    Logger2.log("NotificationManager", "mark message as read EntityNotFoundException:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Each category adds the account's getId2, truncated to int, to its own base. Example: account
     * 12 gives 0x2000000C, which is 536870924.
     */
    private int accountNotificationId(long accountId) {
        return 0x20000000 + (int) accountId;
    }

    private int syncNotificationId(long accountId) {
        return 0x50000000 + (int) accountId;
    }

    private int sendNotificationId(long accountId) {
        return 0x60000000 + (int) accountId;
    }

    /**
     * 0x80000000 as an int is Integer.MIN_VALUE, so these ids are negative. Example: account 12
     * gives -2147483636.
     */
    private int errorNotificationId(long accountId) {
        return 0x80000000 + (int) accountId;
    }

    private int pendingNotificationId(long accountId) {
        return 0x70000000 + (int) accountId;
    }

    /**
     * Collects unread messages across every account that MailStore returns.
     */
    private List<MessageItem> collectUnsentMessages() {
        return collectMessagesOf(MailStore.getInstance().getAccounts());
    }

    /**
     * Skips folders with no inbox. Within a folder, collection stops at the first read item, so
     * later items are not collected even if unread.
     */
    private List<MessageItem> collectMessagesOf(Collection<? extends Folder> accounts) {
        List<MessageItem> result = new ArrayList<MessageItem>();
        for (Folder folder: accounts) {
            // The folder's sync time is the starting point passed to getThreadMessages.
            long lastSync = folder.getSyncTime();
            Account3 account = folder.getState();
            if (null == account) {
                continue;
            }
            for (MessageItem item: account.getThreadMessages(lastSync)) {
                if (!item.isRead()) {
                    result.add(item);
                } else {
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public void onExpired(int id, Collection<Long> ids) {
        poster.cancelNotification(id);
        if (ids == null || ids.size() <= 0) {
            return;
        }

        for (long m: ids) {
            try {
                MessageItem message = MailStore.getInstance().getMessageById(m);
                notificationState.untrackMessage(message);
                message.getFolder().setUnread(1);
                EmailItemHelper.removeMessages(Collections.singletonList(message), message.getMailbox(), true);
            } catch (EntityException e) {
                if (Logger2.DEBUG) {
                    Logger2.log("NotificationManager", "delete message EntityNotFoundException:%s" + e.getMessage());
                }
            }
        }
    }

    private Folder getMessageAccount(MessageItem message) {
        return message.getFolder();
    }

    private long getAccountId(Folder account) {
        // -1 stands for no folder, matching the id check in updateOnNewMessage.
        return account != null ? account.getId2() : -1;
    }

    /**
     * An unknown or null type name makes valueOf throw. The exception is caught and logged as a
     * warning, so no analytics event is sent.
     */
    public void handleNotificationClick(String type) {
        try {
            AnalyticsTracker.trackEvent(context, "click_notification",
                    NotificationType.valueOf(type).getValue());
        } catch (Exception e) {
            Logger2.warn(Logger2.LogCategory.NOTIFICATION, "warning notification type: " + e.getMessage());
        }
    }

    /**
     * Wraps NotificationManager so that a null manager or a null notification turns the call into
     * a no-op.
     */
    private class NotificationPoster {
        private NotificationManager manager;

        private NotificationPoster(NotificationManager manager) {
            this.manager = manager;
        }

        private void cancelNotification(int id) {
            if (manager != null) {
                manager.cancel(id);
            }
        }

        private void postNotification(int id, Notification notification) {
            if (manager != null) {
                if (notification != null) {
                    manager.notify(id, notification);
                }
            }
        }
    }

    /**
     * Runs refreshIfLatest for whatever message was set last; setMessage returns this so it can be
     * passed straight to the throttler.
     */
    private class ThrottleTask implements Runnable {
        private MessageItem message;

        private ThrottleTask setMessage(MessageItem item) {
            this.message = item;
            return this;
        }

        @Override
        public void run() {
            refreshIfLatest(message);
        }
    }
}
