package com.eldaren.email.service;

import android.app.Notification;
import android.content.Context;
import android.text.TextUtils;

import com.eldaren.email.Preferences;
import com.eldaren.email.R;
import com.eldaren.email.autoconfig.ServerDisabledInfo;
import com.eldaren.email.model.Account;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.protocol.CertificateNotTrustException;
import com.eldaren.email.protocol.ServerDisabledException;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.worker.Throttler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class NotificationManager implements INotification,
        PendingDelete.IMessageDeleteCallback {
    static final String TAG = NotificationManager.class.getSimpleName();
    private static NotificationManager instance;
    private static final int SECURITY_REQUIRED_NOTIFICATION_ID = 0x1;
    /**
     * Each *_START constant opens a range 0x10000000 wide, to which an account id, message id or
     * counter is added. For example, account 5 gets 0x20000005 for its account notification.
     * Ranges stay apart only while the added value is below 0x10000000. The fixed small ids sit
     * below every range.
     */
    private static final int SEND_FAILED_NOTIFICATION_ID_START = 0x30000000;
    private static final int SEND_MESSAGE_FAILED_NOTIFICATION_ID_START = 0x40000000;
    private static final int SEND_NOTIFICATION_ID = 0x6;
    private static final int EMAIL_EXPIRE_NOTIFICATION_ID = 0x4;
    private static final int HAS_UNREAD_NOTIFICATION_ID = 0x10000000;
    private static final int CERTIFICATE_FAILED_NOTIFICATION_ID = 0x7;
    private static final int ACCOUNT_NOTIFICATION_ID_START = 0x20000000;
    private static final int SERVER_DISABLED_NOTIFICATION_ID_START = 0x50000000;
    private static final int PASSWORD_WARNING_NOTIFICATION_ID_START = 0x60000000;
    private final Context context;
    private final MyNotificationManager notificationManager;
    private final ArrayList<WeakReference> sendObservers;
    private final ArrayList<WeakReference> messageObservers;
    private final ArrayList<WeakReference> accountObservers;
    private final ArrayList<WeakReference> accountAlertObservers;
    private final ArrayList<WeakReference> serverDisabledObservers;
    private final Throttler throttle;
    private final Map failedMessageIds;
    private final NotificationThrottleDelegate throttleDelegate;
    private int failedNotificationCounter = 0;
    private NotificationPreference notificationPreference;
    private NotificationBuilder notificationBuilder;
    private Map sendEvents;
    private PendingDelete pendingDelete;
    private long lastNotifiedId = -1;
    private String lastNotifiedUid;
    private NotificationMessageObserver notificationMessageObserver;

    private NotificationManager(final Context context) {
        // The application context is kept so that the singleton does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
        this.notificationManager = new MyNotificationManager(this,
                (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
        this.throttle = new Throttler("NotificationThrottle", 1000, false);
        notificationPreference = new NotificationPreference(this.context);
        notificationBuilder = new NotificationBuilder(this.context);
        this.sendEvents = new ConcurrentHashMap();
        this.failedMessageIds = new ConcurrentHashMap();
        this.sendObservers = new ArrayList();
        this.messageObservers = new ArrayList();
        this.accountObservers = new ArrayList();
        this.serverDisabledObservers = new ArrayList();
        this.accountAlertObservers = new ArrayList();
        this.pendingDelete = new PendingDelete();
        this.notificationMessageObserver = new NotificationMessageObserver();
        this.throttleDelegate = new NotificationThrottleDelegate(this);
    }

    /**
     * Created lazily on first use. This fails with a RuntimeException if no application context is
     * available yet.
     */
    static synchronized NotificationManager getInstance() {
        if (instance == null) {
            Context context = EnvironmentUtils.getContext();
            if (context == null) {
                throw new RuntimeException("Application context is null");
            }
            instance = new NotificationManager(context);
        }

        return instance;
    }

    @Override
    public synchronized void registerAccountObserver(final IAccount account,
                                                     INotificationObserver observer) {
        // Resetting the marker to -1 makes every unread inbox message eligible again before the
        // notifications and the badge are rebuilt.
        account.setLastUnreadMessageId(-1);
        account.refreshUnreadCount();
        refreshAllNotifications();
        LauncherBadge.updateBadge(context, 0, null);
        // Observers are matched with equals, so registering an equal observer twice keeps a single
        // entry. Entries are weak and do not keep observers alive.
        for (WeakReference reference : messageObservers) {
            if (reference.get() != null && reference.get().equals(observer)) {
                return;
            }
        }
        messageObservers.add(new WeakReference(observer));
    }

    @Override
    public synchronized void registerSyncObserver(final IAccount account, INotificationObserver observer) {
        for (WeakReference reference : sendObservers) {
            if (reference.get() != null && reference.get().equals(observer)) {
                return;
            }
        }

        sendObservers.add(new WeakReference(observer));
        // Registering for a specific account clears that account's recorded send-failure
        // notifications.
        if (account != null) {
            clearFailedForAccount(account.getId());
        }
    }

    @Override
    public synchronized void registerObserver(INotificationObserver observer) {
        for (WeakReference reference : accountObservers) {
            if (reference.get() != null && reference.get().equals(observer)) {
                return;
            }
        }

        accountObservers.add(new WeakReference(observer));
    }

    @Override
    public synchronized void unregisterAccountObserver(IAccount account, INotificationObserver observer) {
        Iterator<WeakReference> it = messageObservers.iterator();
        while (it.hasNext()) {
            WeakReference reference = it.next();
            // Cleared entries are removed along the way, and removal stops at the entry equal to the
            // observer.
            if (reference.get() == null) {
                it.remove();
            } else if (reference.get().equals(observer)) {
                it.remove();
                break;
            }
        }
        account.refreshUnreadCount();
    }

    @Override
    public synchronized void unregisterSyncObserver(IAccount account, INotificationObserver observer) {
        Iterator<WeakReference> it = sendObservers.iterator();
        while (it.hasNext()) {
            WeakReference reference = it.next();
            if (reference.get() == null) {
                it.remove();
            } else if (reference.get().equals(observer)) {
                it.remove();
                break;
            }
        }
    }

    @Override
    public synchronized void unregisterObserver(INotificationObserver observer) {
        Iterator<WeakReference> it = accountObservers.iterator();
        while (it.hasNext()) {
            WeakReference reference = it.next();
            if (reference.get() == null) {
                it.remove();
            } else if (reference.get().equals(observer)) {
                it.remove();
                break;
            }
        }
    }

    @Override
    public synchronized void registerBadgeObserver(INotificationObserver observer) {
        for (WeakReference reference : serverDisabledObservers) {
            if (reference.get() != null && reference.get().equals(observer)) {
                return;
            }
        }

        serverDisabledObservers.add(new WeakReference(observer));
    }

    @Override
    public synchronized void unregisterBadgeObserver(INotificationObserver observer) {
        Iterator<WeakReference> it = serverDisabledObservers.iterator();
        while (it.hasNext()) {
            WeakReference reference = it.next();
            if (reference.get() == null) {
                it.remove();
            } else if (reference.get().equals(observer)) {
                it.remove();
                return;
            }
        }
    }

    @Override
    public synchronized void registerListObserver(INotificationObserver observer) {
        for (WeakReference reference : accountAlertObservers) {
            if (reference.get() != null && reference.get().equals(observer)) {
                return;
            }
        }

        accountAlertObservers.add(new WeakReference(observer));
    }

    @Override
    public synchronized void unregisterListObserver(INotificationObserver observer) {
        Iterator<WeakReference> it = accountAlertObservers.iterator();
        while (it.hasNext()) {
            WeakReference reference = it.next();
            if (reference.get() == null) {
                it.remove();
            } else if (reference.get().equals(observer)) {
                it.remove();
                return;
            }
        }
    }

    @Override
    public void clearAll() {
        // reload user's notification preferences
        notificationPreference = new NotificationPreference(context);
    }

    synchronized int notifySendFailure(final SendMessageEvent event, int notificationId,
                                       final String formatAttachmentName, final String recipientName) {
        notificationManager.cancel(SEND_NOTIFICATION_ID);
        boolean notifyAttachment = !TextUtils.isEmpty(formatAttachmentName);
        synchronized (sendObservers) {
            // An observer that accepts the message suppresses a plain failure notice, and 0 is
            // returned. Attachment-format failures are shown regardless of observers.
            if (!notifyAttachment) {
                for (WeakReference reference : sendObservers) {
                    if (reference.get() != null && ((INotificationObserver)reference.get()).accept(event.message)) {
                        return 0;
                    }
                }
            }
        }

        Account account = getMessageAccount(event.message);
        long accountId = getAccountId(account);
        // A notificationId of 0 asks for a new id in the per-message range. For example, message
        // id 42 gives 0x4000002A. The long sum is cast to int, so large ids wrap.
        boolean newNotification = notificationId == 0;
        if (newNotification) {
            notificationId = (int) (SEND_MESSAGE_FAILED_NOTIFICATION_ID_START + event.message.getId());
        }
        Notification notification = null;
        if (!TextUtils.isEmpty(recipientName)) {
            notification = notificationBuilder.buildMessageNotification(
                    event.message, recipientName, notificationId);
            UmengStatistics.onEvent(context, "send_recipient_failed_notification");
        } else if (notifyAttachment) {
            notification = notificationBuilder.buildFormattedMessageNotification(
                    event.message, formatAttachmentName, notificationId);
            UmengStatistics.onEvent(context, "send_attachment_failed_notification");
        } else {
            notification = notificationBuilder.buildMessageDetailNotification(
                    event.message, accountId, notificationId);
            UmengStatistics.onEvent(context, "send_failed_notification");
        }
        if (notification == null) {
            return 0;
        }

        // Only new, non-attachment failures are recorded per account, so clearFailedForAccount and
        // notifyNewMessage can later cancel them.
        if (newNotification && !notifyAttachment) {
            synchronized (failedMessageIds) {
                if (failedMessageIds.containsKey(accountId)) {
                    ((Collection)failedMessageIds.get(accountId)).add(event.message.getId());
                } else {
                    List messageIds = new ArrayList();
                    messageIds.add(event.message.getId());
                    failedMessageIds.put(accountId, messageIds);
                }
            }
        }
        notificationMessageObserver.registerNotification(event.message, notificationId);
        notificationManager.notify(notificationId, notification);
        notificationMessageObserver.clearSendingMessages();
        // Showing a failure discards all tracked send progress, not only this message's progress.
        sendEvents.clear();
        return notificationId;
    }

    synchronized void updateSendNotification(SendMessageEvent event) {
        if (event != null) {
            sendEvents.put(event.message.getId(), event);
            notificationMessageObserver.registerSendingMessage(event.message);
        }
        int progress = calcSendProgress();
        // A result of exactly 100 means every tracked send has finished, so the progress
        // notification is removed and all sending state is dropped instead of being redrawn.
        if (progress != 100) {
            Notification notification = notificationBuilder.buildProgressNotification(
                    buildSendProgressText(), progress);
            notificationManager.notify(SEND_NOTIFICATION_ID, notification);
            UmengStatistics.onEvent(context, "send_mail_notification");
        } else {
            notificationManager.cancel(SEND_NOTIFICATION_ID);
            sendEvents.clear();
            notificationMessageObserver.clearSendingMessages();
        }
    }

    synchronized void cancelSendNotification(long messageId) {
        sendEvents.remove(messageId);
        notificationMessageObserver.removeSendingMessage(messageId);
        // With no sends left the progress notification is cancelled; otherwise it is redrawn from
        // the remaining events.
        if (sendEvents.size() == 0) {
            notificationManager.cancel(SEND_NOTIFICATION_ID);
        } else {
            updateSendNotification(null);
        }
    }

    synchronized void throttleMessageNotification(Message message) {
        // The delegate is one shared object, and each call replaces its message. When it runs it
        // refreshes only the most recently scheduled message.
        throttle.throttle(throttleDelegate.withMessage(message));
    }

    private boolean shouldNotifyMessage(Message message) {
        for (WeakReference reference : messageObservers) {
            if (reference.get() != null && ((INotificationObserver) reference.get()).accept(message)) {
                // When an observer accepts the message, the account's last-unread marker is moved
                // up to this message's sequence. Later calls to collectUnreadMessages then skip
                // it, and the method reports that no notification is wanted.
                if (message.getSequence() > message.getAccount().getLastUnreadMessageId())
                    message.getAccount().setLastUnreadMessageId(message.getSequence());
                return false;
            }
        }
        return true;
    }

    synchronized void refreshMessageNotification(Message message) {
        // The single-message notification is only rebuilt when one new message remains and it is
        // the message last shown on its own.
        if (message == null || notificationMessageObserver.getNewMessageCount() != 1 ||
                message.getId() != lastNotifiedId || !TextUtils.equals(message.getUid(), lastNotifiedUid)) {
            return;
        }
        showMessageNotification(true);
    }

    synchronized void syncUnreadCount() {
        int newMessageCount = notificationMessageObserver.getNewMessageCount();
        // Unlike refreshAllNotifications, a nonzero count is always shown here, even if it is
        // unchanged.
        if (newMessageCount == 0) {
            notificationManager.cancel(HAS_UNREAD_NOTIFICATION_ID);
        } else {
            showMessageNotification(true);
        }
        Preferences.getInstance(context).setLastNotifyMessageCount(newMessageCount);
    }

    private synchronized void refreshAllNotifications() {
        // The stored count is the one from the last notification, and it is compared with the
        // rebuilt count to decide whether to show again.
        int preUnreadCount = Preferences.getInstance(context).getLastNotifyMessageCount();
        List<Message> messages = collectUnreadMessages();
        notificationMessageObserver.clearNewMessages();
        synchronized (messageObservers) {
            for (Message message : messages) {
                if (shouldNotifyMessage(message)) {
                    notificationMessageObserver.registerNewMessage(message);
                }
            }
        }
        int unreadCount = notificationMessageObserver.getNewMessageCount();
        if (unreadCount == 0) {
            notificationManager.cancel(HAS_UNREAD_NOTIFICATION_ID);
        } else if (unreadCount != preUnreadCount) {
            showMessageNotification(true);
        }
        Preferences.getInstance(context).setLastNotifyMessageCount(unreadCount);
    }

    synchronized void notifyNewMessage2(final Message newMessage) {
        if (!shouldNotifyMessage(newMessage)) {
            return;
        }
        int preUnreadCount = Preferences.getInstance(context).getLastNotifyMessageCount();
        long preLastUnreadMsgId = Preferences.getInstance(context).getLastNotifyMessageId();
        List<Message> messages = collectUnreadMessages();
        notificationMessageObserver.clearNewMessages();
        synchronized (messageObservers) {
            for (Message message : messages) {
                if (shouldNotifyMessage(message)) {
                    notificationMessageObserver.registerNewMessage(message);
                }
            }
        }
        int unreadCount = notificationMessageObserver.getNewMessageCount();
        long newMessageDate = newMessage.getId().longValue();
        if (unreadCount == 0) {
            notificationManager.cancel(HAS_UNREAD_NOTIFICATION_ID);
        } else if (unreadCount != preUnreadCount || (newMessageDate != -1
                && newMessageDate != preLastUnreadMsgId)) {
            // When the notification setting equals 2, only monitored messages raise the
            // notification.
            boolean monitoredOnly = (Preferences.getInstance(context).getNotificationSetting() == 2);

            if (!monitoredOnly || newMessage.isMonitored()) {
                // The alert flag is set only when the count went down and this message's id is not
                // above the stored id.
                boolean isAlert = (unreadCount < preUnreadCount
                        && newMessageDate <= preLastUnreadMsgId);
                showMessageNotification(isAlert);
            }
        }
        // The stored id only ever moves forward, and the stored count is written only when it
        // changed.
        if (preLastUnreadMsgId < newMessageDate) {
            Preferences.getInstance(context).setLastNotifyMessageId(newMessageDate);
        }
        if (preUnreadCount != unreadCount) {
            Preferences.getInstance(context).setLastNotifyMessageCount(unreadCount);
        }
    }

    private void showMessageNotification(boolean isAlert) {
        int newMessageCount = notificationMessageObserver.getNewMessageCount();
        Notification notification;
        if (1 == newMessageCount) {
            Message message = notificationMessageObserver.getFirstNewMessage();
            notification = notificationBuilder.buildSingleMessageNotification(
                    notificationPreference, message, isAlert);
            // The id and uid recorded here are what refreshMessageNotification compares against.
            // They are only set when exactly one new message is shown.
            lastNotifiedId = message.getId();
            lastNotifiedUid = message.getUid();
            UmengStatistics.onEvent(context, "single_message_notification");
        } else {
            List<Message> newMessageList = notificationMessageObserver.getNewMessages();
            notification = notificationBuilder.buildSummaryNotification(
                    notificationPreference, newMessageList, isAlert);
            UmengStatistics.onEvent(context, "multi_message_notification");
        }

        // The launcher badge is updated with the same notification that is then posted under the
        // unread id.
        LauncherBadge.updateBadge(context, newMessageCount, notification);
        notificationManager.notify(HAS_UNREAD_NOTIFICATION_ID, notification);
    }

    synchronized void showAccountNotification(final Account account) {
        if (account == null) {
            return;
        }

        for (WeakReference reference : accountObservers) {
            if (reference.get() != null && ((INotificationObserver)reference.get()).accept(account)) {
                return;
            }
        }
        // The stored time is a suppress-until moment. A value of 0 or a time already past lets the
        // notification through. The same check guards the password warning below.
        long time = Preferences.getInstance(context).getAccountShowAuthError(account.getId());
        if (time != 0 && time > System.currentTimeMillis()) {
            return;
        }
        int notificationId = accountNotificationId(account.getId());
        // isAlertType is true only for the security-required and certificate ids, so it is false
        // for ids in the account range.
        boolean isAlert = isAlertType(notificationId);
        Notification notification = notificationBuilder.buildHomeNotification
                (account.getId(), account.getEmailAddress(), isAlert, notificationId);
        notificationManager.notify(notificationId, notification);
        UmengStatistics.onEvent(context, "account_notification");
    }

    void showServerDisabledNotification(final Account account, ServerDisabledException e) {
        if (!shouldShowServerDisabled(account, e)) {
            return;
        }
        int notificationId = serverDisabledNotificationId(account.getId());
        Notification notification = notificationBuilder
                .buildUriNotification(e.getUri(), account.getEmailAddress(), e.getDescription(), false, notificationId);
        // The server-disabled notice is dismissed when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationId, notification);
        UmengStatistics.onEvent(context, "server_disabled_notification");
    }

    synchronized void showAccountAlertNotification(final Account account) {
        if (account == null) {
            return;
        }

        for (WeakReference reference : accountAlertObservers) {
            if (reference.get() != null && ((INotificationObserver) reference.get()).accept(account)) {
                return;
            }
        }
        long time = Preferences.getInstance(context).getAccountShowAuthError(account.getId());
        if (time != 0 && time > System.currentTimeMillis()) {
            return;
        }
        int notificationId = passwordNotificationId(account.getId());
        boolean isAlert = isAlertType(notificationId);
        Notification notification = notificationBuilder.buildInboxNotification(
                account.getId(), account.getEmailAddress(), isAlert, notificationId);
        notificationManager.notify(notificationId, notification);
        UmengStatistics.onEvent(context, "account_notification");
    }

    private synchronized boolean shouldShowServerDisabled(final Account account, ServerDisabledException e) {
        if (null == account) {
            return false;
        }

        ServerDisabledInfo info = new ServerDisabledInfo(e, account);

        for (WeakReference reference : serverDisabledObservers) {
            if (reference.get() != null && ((INotificationObserver) reference.get()).accept(info)) {
                return false;
            }
        }

        // While the stored server-disabled time lies in the future, no further notice is shown for
        // this account.
        long time = Preferences.getInstance(context).getAccountServerDisabledTime(account.getId());
        if (time != 0 && time > System.currentTimeMillis()) {
            return false;
        }

        return true;
    }

    @Override
    public void cancelMessage(long smsId) {
        String accountName = null;
        try {
            // If no account matches the id, nothing is shown.
            accountName = UnitedAccount.getInstance().getAccount(smsId).getEmailAddress();
        } catch (EntityNotFoundException e) {
            //ignore
        }
        if (accountName != null) {
            boolean isAlert = isAlertType(EMAIL_EXPIRE_NOTIFICATION_ID);
            Notification notification = notificationBuilder.
                    buildSecurityNotification(smsId, accountName, isAlert);
            notificationManager.notify(EMAIL_EXPIRE_NOTIFICATION_ID, notification);
            UmengStatistics.onEvent(context, "password_expiring_notification");
        }
    }

    @Override
    public void showNotification(long accountId, String email) {
        boolean isAlert = isAlertType(SECURITY_REQUIRED_NOTIFICATION_ID);
        Notification notification = notificationBuilder
                .buildSecurityWarningNotification(accountId, email, isAlert);
        notificationManager.notify(SECURITY_REQUIRED_NOTIFICATION_ID, notification);
        UmengStatistics.onEvent(context, "security_needed_notification");
    }

    public void showCertificateNotification(CertificateNotTrustException e) {
        boolean isAlert = isAlertType(CERTIFICATE_FAILED_NOTIFICATION_ID);
        Notification notification = notificationBuilder
                .buildCertificateNotification(e, isAlert);
        notificationManager.notify(CERTIFICATE_FAILED_NOTIFICATION_ID, notification);
        UmengStatistics.onEvent(context, "trust_certificates_notification");
    }

    synchronized void showSendFailedNotification(Collection messageIds) {
        if (messageIds != null && messageIds.size() > 0) {
            // The unread summary is removed while the send-failed notice is shown.
            notificationManager.cancel(HAS_UNREAD_NOTIFICATION_ID);
            // Each call takes the next id in the send-failed range. The pending delete is keyed by
            // that id, so cancelFailedNotification and deleteFailedMessages must be given the same
            // id.
            int notificationId = SEND_FAILED_NOTIFICATION_ID_START + failedNotificationCounter;
            failedNotificationCounter++;
            Notification notification = notificationBuilder.buildAccountNotification(notificationId);
            notificationManager.notify(notificationId, notification);
            pendingDelete.schedulePendingDelete(notificationId, messageIds, this);
            UmengStatistics.onEvent(context, "send_failed_notification");
        }
    }

    @Override
    public void cancelNotification(long accountId) {
        notificationManager.cancel(accountNotificationId(accountId));
    }

    @Override
    public void updateBadge(long accountId) {
        notificationManager.cancel(passwordNotificationId(accountId));
    }

    @Override
    public void cancelAll() {
        notificationManager.cancel(EMAIL_EXPIRE_NOTIFICATION_ID);
        notificationManager.cancel(5);
    }

    @Override
    public void clearBadge() {
        notificationManager.cancel(CERTIFICATE_FAILED_NOTIFICATION_ID);
    }

    /**
     * Every recorded failure notification for the account is cancelled before its list is dropped.
     * This runs under the failedMessageIds lock, the same lock used by the code that adds to the
     * list.
     */
    public void clearFailedForAccount(long accountId) {
        synchronized (failedMessageIds) {
            if (failedMessageIds.containsKey(accountId)) {
                Collection messageIds = (Collection)failedMessageIds.get(accountId);
                for (Object msgId : messageIds) {
                    int nid = notificationMessageObserver
                            .getNotificationId(((Long)msgId).longValue());
                    notificationManager.cancel(nid);
                    notificationMessageObserver.cancelNotification((Long)msgId);
                }
                failedMessageIds.remove(accountId);
            }
        }
    }

    @Override
    public void notifyNewMessage(final Message message) {
        if(message != null) {
            // A message arriving here clears any failure notification tied to it and removes it
            // from its account's failed list.
            notificationManager.cancel(notificationMessageObserver
                    .getNotificationId(message.getId()));
            notificationMessageObserver.cancelNotification(message.getId());
            synchronized (failedMessageIds) {
                long accountId = message.getAccount().getId();
                if (failedMessageIds.containsKey(accountId)) {
                    ((Collection)failedMessageIds.get(accountId)).remove(message.getId());
                }
            }
        }
    }

    /**
     * The notification is cancelled even when message is null. Only the per-message bookkeeping
     * needs the message.
     */
    void clearFailedNotification(int notificationId, Message message, long accountId) {
        notificationManager.cancel(notificationId);
        if (message != null) {
            notificationMessageObserver.cancelNotification(message.getId());
        }
        synchronized (failedMessageIds) {
            if (message != null && failedMessageIds.containsKey(accountId)) {
                ((Collection)failedMessageIds.get(accountId)).remove(message.getId());
            }
        }
    }

    private int calcSendProgress() {
        long totalProgress = sendEvents.size() * 100;
        long progress = 0;
        Iterator it = sendEvents.values().iterator();
        while (it.hasNext()) {
            SendMessageEvent event = (SendMessageEvent)it.next();
            // Each event adds its share as a percentage and the sum is scaled by the number of
            // events. With two events at 50/100 and 100/100 this gives (50 + 100) * 100 / 200 =
            // 75. The result reaches 100 only when every event is complete.
            progress = progress + (event.deadline * 100L / event.sendTime);
        }
        progress = progress * 100 / totalProgress;
        return (int)progress;
    }

    private String buildSendProgressText() {
        if (sendEvents.size() <= 0) {
            return "";
        } else if (sendEvents.size() == 1) {
            SendMessageEvent event = (SendMessageEvent)sendEvents.values().iterator().next();
            return context.getString(R.string.sending_progress_title_single_arg, event.message.getSubject());
        } else {
            return context.getString(R.string.sending_progress_title_args, sendEvents.size());
        }
    }

    void cancelFailedNotification(int notificationId) {
        pendingDelete.cancelPendingDelete(notificationId);
    }

    void deleteFailedMessages(int notificationId) {
        pendingDelete.executePendingDelete(notificationId, this);
    }

    void markMessagesRead(List messageIds) {
        // The unread summary is cancelled first. The unread count is refreshed before each message
        // is marked read and then decremented by one. A missing message is skipped, and later
        // ids are still handled.
        notificationManager.cancel(HAS_UNREAD_NOTIFICATION_ID);
        Iterator it = messageIds.iterator();
        while (it.hasNext()) {
            try {
                Message message = Message.findById(((Long)it.next()).longValue());
                message.getAccount().refreshUnreadCount();
                message.markRead(true, false);
                message.getAccount().decreaseUnreadCount(1);

                notificationMessageObserver.unregisterNewMessage(message);
            } catch (EntityNotFoundException e) {
                //ignore
            }
        }
    }

    private boolean isAlertType(int id) {
        return id == SECURITY_REQUIRED_NOTIFICATION_ID || id == CERTIFICATE_FAILED_NOTIFICATION_ID;
    }

    private int accountNotificationId(long accountId) {
        return ACCOUNT_NOTIFICATION_ID_START + (int)accountId;
    }

    private int serverDisabledNotificationId(long accountId) {
        return SERVER_DISABLED_NOTIFICATION_ID_START + (int)accountId;
    }

    private int passwordNotificationId(long accountId) {
        return PASSWORD_WARNING_NOTIFICATION_ID_START + (int)accountId;
    }

    private List collectUnreadMessages() {
        Collection<Account> accounts = UnitedAccount.getInstance().getAccounts();
        List unreadMessages = new ArrayList();

        for (Account account : accounts) {
            long lastUnreadMessageId = account.getLastUnreadMessageId();
            Mailbox mailbox = account.getInbox();
            if (mailbox != null) {
                List receivedMails = mailbox.getMessages();

                for(Object o : receivedMails) {
                    Message message = (Message)o;
                    // Collection stops at the first message that is read or not newer than the
                    // account's last-unread sequence. Only the leading run of qualifying messages,
                    // in the order the inbox returns them, is taken from each account.
                    if (!message.isRead() && message.getSequence() > lastUnreadMessageId) {
                        unreadMessages.add(message);
                    } else {
                        break;
                    }
                }
            }
        }
        return unreadMessages;
    }

    @Override
    public void onMessagesDeleted(int notificationId, Collection messageIds) {
        // The notification goes away even when there is nothing to delete. A missing message is
        // skipped without stopping the rest.
        notificationManager.cancel(notificationId);
        if (messageIds == null || messageIds.size() <= 0) {
            return;
        }

        for (Object msgId : messageIds) {
            try {
                Message msg = Message.findById((Long)msgId);
                notificationMessageObserver.unregisterNewMessage(msg);
                msg.getAccount().decreaseUnreadCount(1);
                msg.delete();
            } catch (EntityNotFoundException e) {
                // ignore
            }
        }
    }

    private Account getMessageAccount(Message message) {
        assert message != null;
        return message.getAccount();
    }

    /**
     * -1 stands for a message without an account.
     */
    private long getAccountId(Account account) {
        return account != null ? account.getId() : -1L;
    }

    static class NotificationPreference {
        final String ringtone;
        final boolean soundEnabled;
        final boolean vibrateEnabled;
        final String ledColor;

        NotificationPreference(Context context) {
            Preferences preferences = Preferences.getInstance(context);
            soundEnabled = preferences.isNotificationAlwaysQuiet();
            vibrateEnabled = preferences.isNotificationQuietEnabled();
            ringtone = preferences.getNotificationQuietStart();
            ledColor = preferences.getNotificationQuietEnd();
        }
    }

    class NotificationThrottleDelegate implements Runnable {
        final NotificationManager owner;
        private Message message;

        NotificationThrottleDelegate(final NotificationManager owner) {
            this.owner = owner;
        }

        final NotificationThrottleDelegate withMessage(Message message) {
            this.message = message;
            return this;
        }

        @Override
        public void run() {
            owner.refreshMessageNotification(message);
        }
    }

    static class MyNotificationManager {
        final NotificationManager manager;
        private android.app.NotificationManager systemNotificationManager;

        MyNotificationManager(final NotificationManager manager,
                              final android.app.NotificationManager systemNotificationManager) {
            this.manager = manager;
            this.systemNotificationManager = systemNotificationManager;
        }

        /**
         * Both calls do nothing when the system service is missing, and notify also ignores a null
         * notification, so builders may return null.
         */
        final void cancel(final int id) {
            if (systemNotificationManager != null) {
                systemNotificationManager.cancel(id);
            }
        }
        final void notify(final int id, final Notification notification) {
            if (systemNotificationManager != null && notification != null) {
                systemNotificationManager.notify(id, notification);
            }
        }
    }


}
