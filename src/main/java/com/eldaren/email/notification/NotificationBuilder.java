/*
 * Builds the Android notifications the mail client posts: send failures, login, server, token,
 * certificate, password, security and storage alerts, a progress bar, a delete confirmation, and
 * new-mail summaries. Most builders fill their text and a launch Intent and hand them to
 * createBuilder, which sets icons, timestamp and ticker and wraps the Intent in an activity
 * PendingIntent keyed by the request code. Some paths then change the built Notification through
 * applySound and applyLed. The two new-mail builders share lastNotificationTime, so a new-mail
 * notification within 15 seconds of the previous one is set to alert only once.
 */
package com.eldaren.email.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.log.LogConfig;
import com.eldaren.email.policy.AccountSecurityActivity;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.d.sort.MailUtils;
import com.eldaren.email.ui.home.HomeIntents;
import com.eldaren.email.ui.setting.RingtoneUtils;
import com.eldaren.email.ui.setup.TrustCertificateActivity;
import com.eldaren.email.ui.writer.ComposeLauncher;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.widget.setting.TimeItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class NotificationBuilder {
    private final Context context;
    /**
     * Decoded once in the constructor and reused as the large icon of every notification; stays
     * null if decoding fails.
     */
    private Bitmap largeIcon;
    /**
     * Small-icon resource used by every builder in this class.
     */
    private int unreadIconRes;
    /**
     * Wall-clock time of the last new-mail notification, written by both new-mail builders; it
     * starts at 0, so the first one is never treated as frequent.
     */
    private long lastNotificationTime;

    NotificationBuilder(Context context) {
        this.context = context;

        unreadIconRes = R.drawable.ic_notification_unread;

        // A decode failure is caught and only logged in debug builds, so construction never fails;
        // notifications are then built with a null large icon.
        try {
            largeIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_notification);
        } catch (Exception e) {
            if(LogConfig.DEBUG) Log.e("NotificationManager", "NotificationBuilder create mGenericSenderIcon failed");
        }
    }

    Notification buildProgressNotification(String tickerText, int progress) {
        // Empty ticker and content strings make createBuilder skip both setters, and with no
        // Intent the value 6 is never used as a request code.
        NotificationCompat.Builder builder = createBuilder(false, "", tickerText, "", null, 6);
        // Determinate bar out of 100, so progress is a percentage; 40 shows the bar at 40 percent.
        builder.setProgress(100, progress, false);

        return builder.build();
    }

    Notification buildAttachmentFailedNotification(MessageItem item, String attachName, int requestCode, boolean silent) {
        // The attachment name fills the format argument of the failure string and becomes the
        // content line.
        String subText = context.getString(R.string.message_sending_attachment_failed_content, attachName);
        return buildSendFailedNotification(item, subText, requestCode,
            NotificationType.SEND_MESSAGE_FAILED_ATTACHMENT, silent);
    }

    Notification buildRecipientFailedNotification(MessageItem item, String recipient, int requestCode, boolean silent) {
        // The recipient string itself is the content line, with no formatting.
        return buildSendFailedNotification(item, recipient, requestCode,
            NotificationType.SEND_MESSAGE_FAILED_RECIPIENT, silent);
    }

    Notification buildExceedSizeLimitNotification(MessageItem item, int requestCode, boolean silent) {
        String subText = context.getString(R.string.message_sending_failed_exceed_size_limit);
        return buildSendFailedNotification(item, subText, requestCode,
            NotificationType.SEND_MESSAGE_FAILED_EXCEED_SIZE_LIMIT, silent);
    }

    Notification buildSendQuotaExceededNotification(MessageItem item, int requestCode, boolean silent) {
        String subText = context.getString(R.string.message_sending_failed_send_quota_exceed);
        return buildSendFailedNotification(item, subText, requestCode,
            NotificationType.SEND_MESSAGE_FAILED_SEND_QUOTA_EXCEED, silent);
    }

    /**
     * Shared by all send-failure variants except the normal one: the title embeds the subject, it
     * opens the composer for the message, and the chosen NotificationType name travels in the
     * Intent so the composer can tell which failure launched it. Returns null for a null item, so
     * callers must handle null.
     */
    private Notification buildSendFailedNotification(MessageItem item, String subText, int requestCode, NotificationType type,
                                                     boolean silent) {
        if (item == null) {
            return null;
        }
        String title = context.getString(R.string.message_sending_failed_title, item.getSubject());
        Intent intent = ComposeLauncher.createNotificationIntent(context, item.getId2().longValue(), type.name());
        addNewTaskFlag(intent);
        // Uses the framework builder, not the compat one, and sets the ticker to the same title;
        // auto-cancel removes the notification when tapped.
        Notification.Builder builder = new Notification.Builder(context).
                setContentTitle(title).
                setTicker(title).
                setAutoCancel(true).
                setLargeIcon(largeIcon).
                setSmallIcon(unreadIconRes).
                setWhen(System.currentTimeMillis()).
                setContentText(subText);

        if (intent != null) {
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the
            // same request code and a matching Intent, so a repeat failure reuses it with fresh
            // data.
            builder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        Notification notification = builder.build();
        // Sound and vibration are skipped when silent, but the LED is always applied.
        if (!silent) {
            applySound(notification, false);
        }
        applyLed(notification);

        return notification;
    }

    /**
     * Unlike the other send failures, this opens the home screen for the account and is built as
     * ongoing. The argument 4 is passed through to HomeIntents unchanged.
     */
    Notification buildSendFailedNormalNotification(int requestCode, MessageItem item, long accountId, boolean silent) {
        if (item == null) {
            return null;
        }
        String tickerText = context.getString(R.string.message_sending_failed_title, item.getSubject());
        Intent intent = HomeIntents.homeIntentWithType(context, accountId, 4, NotificationType.
                SEND_MESSAGE_FAILED_NORMAL.name());
        addNewTaskFlag(intent);
        Notification notification = buildOngoingNotification(requestCode, tickerText, tickerText, context.getString(R.string.message_sending_failed_content), intent);

        if (!silent) {
            applySound(notification, false);
        }
        applyLed(notification);

        return notification;
    }

    Notification buildNotRetryNotification(MessageItem item, int requestCode, boolean silent) {
        // A null content line means the notification shows only the title.
        return buildSendFailedNotification(item, null, requestCode,
            NotificationType.SEND_MESSAGE_FAILED_NOT_RETRY, silent);
    }


    Notification buildDeleteConfirmNotification(int requestCode) {
        String subText = context.getString(R.string.message_delete_confirm_content);
        String title = context.getString(R.string.message_delete_confirm_title);

        // No content intent is passed, so this value only serves as the request code
        int flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_NO_CREATE;

        // Passing true turns on auto-cancel, so tapping also removes the notification.
        NotificationCompat.Builder builder = createBuilder(true, title, title, subText, null, flag);
        // Tapping fires the intent from getDeleteCancelIntent, and dismissing fires the one from
        // getDeleteConfirmIntent; both are keyed by requestCode, so the receiver can match them to
        // the pending delete.
        builder.setContentIntent(NotificationActionReceiver.getDeleteCancelIntent(context, requestCode));
        builder.setDeleteIntent(NotificationActionReceiver.getDeleteConfirmIntent(context, requestCode));

        return builder.build();
    }

    Notification buildLoginFailedNotification(int requestCode, Folder account, NotificationKey key) {
        Intent intent = HomeIntents.loginFailedIntent(context, key, NotificationType.LOGIN_FAILED.name());
        addNewTaskFlag(intent);
        String title;
        String subtitle;
        // When account.applyFlag(false) returns true, a different pair of title and content
        // strings is used; both pairs embed the account name in the title.
        if (account.applyFlag(false)) {
            title = context.getString(R.string.notification_qq_login_failed_title_fmt, account.getName());
            subtitle = context.getString(R.string.notification_qq_login_failed_content);
        } else {
            title = context.getString(R.string.notification_login_failed_title_fmt, account.getName());
            subtitle = context.getString(R.string.notification_login_failed_content);
        }
        return buildNotification(requestCode, title, title, subtitle, intent);
    }

    Notification buildServerDisabledNotification(int requestCode, String popWebUrl, Folder account, Protocol protocol) {
        String subTitle = null;
        Intent intent;
        // With a non-empty web address the notification opens it in a view Intent and shows a
        // content line; otherwise it opens the account's home screen and subTitle stays null, so
        // createBuilder sets no content text.
        if (!TextUtils.isEmpty(popWebUrl)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(popWebUrl));
            subTitle = context.getString(R.string.notification_server_disabled_content);
        } else {
            intent = HomeIntents.homeIntent(context, account.getId().longValue(), NotificationType.SERVER_DISABLED.name());
        }

        addNewTaskFlag(intent);

        String title = context.getString(R.string.notification_server_disabled_title_fmt, account.getName(), protocol.toString());
        return buildNotification(requestCode, title, title, subTitle, intent);
    }

    Notification buildOauthTokenExpiredNotification(int requestCode, String subText, NotificationKey2 key) {
        Intent intent = HomeIntents.oauthRequiredIntent(context, key, NotificationType.OAUTH_TOKEN_EXPIRED.name());
        addNewTaskFlag(intent);
        // A tag of -1 picks the token-expired title; any other tag picks the other authentication
        // title.
        String title = key.getTag() == -1 ? context.getString(R.string.gmail_authenticate_notification_token_expired) :
                context.getString(R.string.gmail_authenticate_notification_inc_auth);

        return buildNotification(requestCode, title, title, subText, intent);
    }

    Notification buildAccountSyncErrorNotification(int requestCode, NotificationError error) {
        Intent intent = HomeIntents.homeIntent(context, error.getAccount().getId().longValue(), NotificationType.ACCOUNT_SYNC_ERROR.name());
        addNewTaskFlag(intent);
        String title = context.getString(R.string.account_sync_error_title, error.getAccount().getName());
        // Ongoing, and the content text is the string resource id carried by the error.
        return buildOngoingNotification(requestCode, title, title, context.getString(error.getErrorStringId()), intent);
    }

    Notification buildCertTrustNotification(int requestCode, CertificateVerifyException certificateException) {
        Intent launchIntent = TrustCertificateActivity.createTrustIntentWithType(context, certificateException,
                NotificationType.TRUST_CERTIFICATE.name());
        // The activity may not produce an Intent for this exception; null is then returned and no
        // notification is built.
        if (launchIntent == null) {
            return null;
        }
        addNewTaskFlag(launchIntent);

        String title = context.getString(R.string.cert_trust_notification_title);
        NotificationCompat.Builder builder = createBuilder(false, title, title,
                context.getString(R.string.cert_trust_notification_detail), launchIntent, requestCode);
        // Passing true to setOngoing(...) here matches the other security and storage notifications built
        // below.
        builder.setOngoing(true);
        return builder.build();
    }

    Notification buildPasswordExpiredNotification(int requestCode, long accountId, String content) {
        // The final true marks the expired case; the expiring builder below passes false and is
        // not ongoing.
        Intent passwordIntent = AccountSecurityActivity.createPasswordExpiryIntent(context, accountId,
                NotificationType.PASSWORD_EXPIRED.name(), true);
        addNewTaskFlag(passwordIntent);

        String title = context.getString(R.string.password_expired_content_title);
        NotificationCompat.Builder builder = createBuilder(false, title, title, content, passwordIntent, requestCode);
        builder.setOngoing(true);
        return builder.build();
    }

    Notification buildPasswordExpiringNotification(int requestCode, long accountId, String content) {
        Intent passwordIntent = AccountSecurityActivity.createPasswordExpiryIntent(context, accountId,
                NotificationType.PASSWORD_EXPIRING.name(), false);
        addNewTaskFlag(passwordIntent);

        String title = context.getString(R.string.password_expire_warning_content_title);
        // A plain, dismissable notification, unlike the ongoing expired one above.
        return buildNotification(requestCode, title, title, content, passwordIntent);
    }

    Notification buildSecurityNeededNotification(int requestCode, long accountId, String content) {
        // Both security builders open the same update-security screen and differ only in the type
        // name and title.
        Intent intent = HomeIntents.updateSecurityIntent(context, accountId, NotificationType.SECURITY_NEEDED.name());
        addNewTaskFlag(intent);

        String title = context.getString(R.string.security_notification_content_title);
        NotificationCompat.Builder builder = createBuilder(false, title, title, content, intent, requestCode);
        builder.setOngoing(true);
        return builder.build();
    }

    Notification buildSecurityUnsupportedNotification(int requestCode, long accountId, String content) {
        Intent intent = HomeIntents.updateSecurityIntent(context, accountId, NotificationType.SECURITY_UNSUPPORTED.name());
        addNewTaskFlag(intent);

        String title = context.getString(R.string.security_notification_content_unsupported_title);
        NotificationCompat.Builder builder = createBuilder(false, title, title, content, intent, requestCode);
        builder.setOngoing(true);
        return builder.build();
    }

    Notification buildLowStorageNotification(int requestCode) {
        // The intent carries no account id; only the type name tells the home screen why it was
        // opened.
        Intent intent = HomeIntents.lowStorageIntent(context, NotificationType.LOW_STORAGE.name());
        addNewTaskFlag(intent);

        String title = context.getString(R.string.notification_low_storage_title);
        NotificationCompat.Builder builder = createBuilder(false, title, title, context.getString(R.string.notification_low_storage_content),
            intent, requestCode);
        builder.setOngoing(true);
        return builder.build();
    }

    /**
     * Counts the qualifying messages: a single one goes to buildSingleMessageNotification, and two
     * or more produce a summary that lists senders, account names and up to five message lines.
     * Returns null for a null collection or when no message qualifies.
     */
    Notification buildNewMessagesNotification(Collection<MessageItem> collection, boolean silent) {
        if (collection == null) {
            return null;
        }

        // Insertion-ordered sets drop duplicate names while keeping first-seen order; unread and
        // read senders are kept apart so that unread senders can be listed first.
        Set<String> senders = new LinkedHashSet<>(), onlySenders = new LinkedHashSet<>();
        Set<String> accountNames = new LinkedHashSet<>();
        List<MessageItem> notifiedMessages = new ArrayList<>(5);
        int count = 0;
        MessageItem notificationItem = null;
        for (MessageItem item : collection) {
            boolean isUnread = !item.isRead();
            // With notification setting 2, read messages are skipped: they add no sender, account
            // or count and get no action ids.
            if(AppSettings.getInstance().getNotificationSetting() == 2
                    && item.isRead()) {
                continue ;
            }
            count++;
            notifiedMessages.add(item);
            String sender = firstSenderName(item);
            Folder account = item.getAccount();
            // A message with no account adds an empty name to accountNames; a non-null account
            // whose name is null adds nothing.
            String accountName = "";
            if (account != null) {
                accountName = account.getName();
            }
            if (sender != null) {
                if (isUnread) {
                    senders.add(sender);
                } else {
                    onlySenders.add(sender);
                }

            }
            if (accountName != null) {
                accountNames.add(accountName);
            }
            // Keeps the last counted message, which is the one used when count ends at 1.
            notificationItem = item;
        }
        if (count == 0) {
            return null;
        }
        if (1 == count) {
            return buildSingleMessageNotification(notificationItem, silent);
        }

        // Appending read senders after unread ones puts unread first: unread A, read B, unread A
        // gives senders A then B and the string "A,B".
        senders.addAll(onlySenders);
        String senderString = TextUtils.join(",", senders);
        // For three messages from two accounts the title becomes the count string followed by
        // "(Work,Home)" with the joined names.
        String title = context.getString(R.string.notification_multiple_new_messages_fmt, count);
        String accountNameString = "";

        if (accountNames.size() > 0) {
            accountNameString = TextUtils.join(",", accountNames);
            title = title + "(" + accountNameString + ")";
        }

        // The account and conversation checks run over the whole collection, including messages
        // skipped above as read.
        Folder commonAccount = findCommonAccount(collection);
        Intent intent;
        if (commonAccount != null) {
            long conversationId = findCommonConversationId(collection);
            // When every message shares one conversation, the Intent opens the first message of
            // the collection, not of the filtered list.
            if (conversationId != -1) {
                intent = HomeIntents.conversationIntent(context, collection.iterator().next().getId2().longValue(),
                        NotificationType.SINGLE_CONVERSATION_MULTI_MESSAGES.name());
            } else {
                long targetAccountId = commonAccount.getId().longValue();
                // An account that is not a favourite is swapped for the MailStore id, so the home
                // screen opens that view instead.
                if(!AppSettings.getInstance().isFavoriteAccount(targetAccountId)) {
                    targetAccountId = MailStore.getInstance().getId().longValue();
                }
                intent = HomeIntents.homeIntent(context, targetAccountId,
                                NotificationType.SINGLE_ACCOUNT_MULTI_CONVERSATIONS.name());
            }
        } else {
            intent = HomeIntents.homeIntent(context, MailStore.getInstance().getId().longValue(),
                    NotificationType.MULTI_ACCOUNTS_MULTI_MESSAGES.name());
        }

        addNewTaskFlag(intent);

        long currentTimeMillis = System.currentTimeMillis();
        // If the previous new-mail notification was at 10:00:00 and now is 10:00:10, the 10000 ms
        // gap is under 15000, so frequent is true.
        boolean frequent = currentTimeMillis - lastNotificationTime < 15 * 1000;
        // Ids come from the filtered list only, so mark-read, delete and dismiss act on the
        // messages that were counted.
        long[] messageIds = collectMessageIds(notifiedMessages);
        List<NotificationAction> actions = new ArrayList<>();
        actions.add(new NotificationAction(R.drawable.ic_notification_mark_as_read,
                context.getString(R.string.notification_mark_as_read_multiple),
                NotificationActionReceiver.getMarkReadIntent(context, messageIds)));

        actions.add(new NotificationAction(R.drawable.ic_notification_delete,
                context.getString(R.string.notification_delete_multiply),
                NotificationActionReceiver.getDeleteIntent(context, messageIds)));

        StringBuilder bigText = new StringBuilder(title);
        // The expanded text is the title plus at most five lines; with eight messages, only the
        // first five in iteration order appear.
        for (int i = 0; i < 5 && i < notifiedMessages.size(); ++i) {
            MessageItem next = notifiedMessages.get(i);
            CharSequence line = buildNotificationLine(next);
            bigText.append("\n");
            bigText.append(line);

        }

        // The ticker combines senders and title, the collapsed title is the sender list, and the
        // account names go in the summary line. FLAG_CANCEL_CURRENT is passed in the request-code
        // slot, and createBuilder uses it only as the request code.
        NotificationCompat.Builder builder = createExpandedBuilder(senderString + " " + title,
                senderString,
                bigText.toString(),
                accountNameString, intent, PendingIntent.FLAG_CANCEL_CURRENT, actions);

        builder.setDeleteIntent(NotificationActionReceiver.getUserDismissIntent(context, messageIds));

        // In this path silent only sets setOnlyAlertOnce; applySound and applyLed below still run.
        if (silent || frequent) {
            builder.setOnlyAlertOnce(true);
        } else {
            builder.setOnlyAlertOnce(false);
        }
        Notification notification = builder.build();
        // count is above zero here, so the collection is non-empty and Collections.min does not
        // throw; the result is the least item under MailUtils.ascending.
        MessageItem oldestItem = Collections.min(collection, MailUtils.ascending);
        applySound(notification, oldestItem != null && !oldestItem.isRead());
        applyLed(notification);
        // Updated only after a successful build, so a null return leaves the 15-second window
        // unchanged.
        lastNotificationTime = currentTimeMillis;
        return notification;
    }

    /**
     * Applies the same setting-2 read filter as the multi-message path, so a read message returns
     * null when called directly.
     */
    Notification buildSingleMessageNotification(MessageItem item, boolean silent) {
        if (item == null || (AppSettings.getInstance().getNotificationSetting() == 2 && item.isRead())) {
            return null;
        }
        String fromAddress = firstSenderName(item);
        if (fromAddress == null) {
            fromAddress = "";
        }
        String title = item.getSubject();
        Intent intent = HomeIntents.conversationIntent(context, item.getId2().longValue(),
                NotificationType.SINGLE_MESSAGE.name());
        addNewTaskFlag(intent);
        long currentTimeMillis = System.currentTimeMillis();
        boolean frequent = currentTimeMillis - lastNotificationTime < 15 * 1000;
        long[] messageIds = collectMessageIds(Collections.singletonList(item));
        List<NotificationAction> actions = new ArrayList<>();
        actions.add(new NotificationAction(R.drawable.ic_notification_mark_as_read,
                context.getString(R.string.notification_mark_as_read_single),
                NotificationActionReceiver.getMarkReadIntent(context, messageIds)));
        actions.add(new NotificationAction(R.drawable.ic_notification_delete,
                context.getString(R.string.notification_delete_single),
                NotificationActionReceiver.getDeleteIntent(context, messageIds)));

        NotificationCompat.Builder builder = createExpandedBuilder(
                fromAddress + " " + title,
                fromAddress, title + (item.getSnippet() == null ? "" : "\n" + item.getSnippet()),
                item.getAccount() == null ? null : item.getAccount().getName(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT, actions);

        builder.setDeleteIntent(NotificationActionReceiver.getUserDismissIntent(context, messageIds));

        if (silent || frequent) {
            builder.setOnlyAlertOnce(true);
        } else {
            builder.setOnlyAlertOnce(false);
        }
        Notification notification = builder.build();
        // The ringtone choice depends on whether this message is unread.
        applySound(notification, !item.isRead());
        applyLed(notification);
        lastNotificationTime = currentTimeMillis;
        return notification;
    }

    /**
     * subText becomes the ticker and title the content title; callers pass the same string for
     * both.
     */
    private Notification buildNotification(int requestCode, String subText, String title, String subtitle, Intent intent) {
        return createBuilder(false, subText, title, subtitle, intent, requestCode).build();
    }

    private Notification buildOngoingNotification(int requestCode, String subText, String title, String subtitle, Intent intent) {
        // createBuilder's true turns on auto-cancel, and setOngoing(true) stops the user from
        // swiping it away.
        return createBuilder(true, subText, title, subtitle, intent, requestCode).setOngoing(true).build();
    }

    /**
     * The first argument is passed to setAutoCancel. Content text and ticker are set only when
     * non-empty, and the content PendingIntent only when an Intent is given, so null or empty
     * inputs leave those fields unset.
     */
    private NotificationCompat.Builder createBuilder(boolean ongoing, String subText, String tickerText, String subtitle, Intent intent, int requestCode) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(tickerText)
                .setAutoCancel(ongoing)
                .setLargeIcon(largeIcon)
                .setSmallIcon(unreadIconRes)
                .setWhen(System.currentTimeMillis());
        if (!TextUtils.isEmpty(subtitle)) {
            builder.setContentText(subtitle);
        }
        if (!TextUtils.isEmpty(subText)) {
            builder.setTicker(subText);
        }
        if (intent != null) {
            // The request code and the Intent's filter data decide which existing PendingIntent is
            // matched; FLAG_UPDATE_CURRENT swaps in the new extras.
            builder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder;
    }

    private NotificationCompat.Builder createExpandedBuilder(String tickerText, String title, String subtitle, String footer, Intent intent, int requestCode, List<NotificationAction> actions) {
        NotificationCompat.Builder builder = createBuilder(false, tickerText, title, subtitle, intent, requestCode);
        // Creating the style with the builder attaches it, so the builder's later build() uses the
        // expanded big-text layout.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
        style.setBigContentTitle(title);
        style.bigText(subtitle);
        // An empty or null footer leaves out the summary line.
        if (!TextUtils.isEmpty(footer)) {
            style.setSummaryText(footer);
        }
        if (actions != null) {
            // Actions appear as buttons in list order; both new-mail paths add mark-read first,
            // then delete.
            for (NotificationAction action : actions) {
                builder.addAction(action.iconRes, action.title, action.pendingIntent);
            }
        }
        return builder;
    }

    private Intent addNewTaskFlag(Intent intent) {
        // addFlags changes the Intent in place, so callers that ignore the return value still get
        // the flag, and null passes through unchanged.
        return intent == null ? null : intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    // Sound and vibration are skipped while quiet hours are enabled and active
    private void applySound(Notification notification, boolean hasUnread) {
        // Sound is on unless quiet mode is enabled and the current time is inside the quiet
        // window. Only the quiet-mode check here can silence it, not the silent argument of the
        // callers.
        boolean sound = AppSettings.getInstance().isNotificationQuietEnabled() && isInQuietHours()
                ? false : true;
        if (sound) {
            // Adds vibration to the defaults without clearing any other default bits.
            if(AppSettings.getInstance().isNotificationVibrateEnabled())
                notification.defaults |= Notification.DEFAULT_VIBRATE;

            String ringtoneUri = RingtoneUtils.getCurrentSetting(hasUnread).getUri();
            // An empty ringtone URI leaves notification.sound unset.
            if (!TextUtils.isEmpty(ringtoneUri)) {
                notification.sound = Uri.parse(ringtoneUri);
            }
        }
    }

    /**
     * Compares the local time of day with the stored quiet start and end times, all turned into
     * minutes after midnight.
     */
    private boolean isInQuietHours() {
        boolean inQuietHours;
        Calendar calendar = Calendar.getInstance();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        int startHours = TimeItem.parseHours(AppSettings.getInstance().getNotificationQuietStart());
        int startMinutes = TimeItem.parseMinutes(AppSettings.getInstance().getNotificationQuietStart());

        int endHours = TimeItem.parseHours(AppSettings.getInstance().getNotificationQuietEnd());
        int endMinutes = TimeItem.parseMinutes(AppSettings.getInstance().getNotificationQuietEnd());

        // A start earlier than the end is a same-day window, handled inclusively: 13:00 to 14:00
        // gives 780 to 840, so 13:00 and 14:00 both count as quiet.
        if (startHours < endHours || (startHours == endHours && startMinutes < endMinutes)) {
            int hour = toMinutes(hourOfDay, minute);
            int quietStartTime = toMinutes(startHours, startMinutes);
            int quietEndTime = toMinutes(endHours, endMinutes);
            // A time is quiet unless it falls before the start or after the end.
            inQuietHours = hour < quietStartTime || hour > quietEndTime ? false : true;
        } else {
            // Quiet period spans midnight
            int hour = toMinutes(hourOfDay, minute);
            int quietStartTime = toMinutes(startHours, startMinutes);
            int quietEndTime = toMinutes(endHours, endMinutes);
            // Example for 22:00 to 07:00 (1320 and 420): 23:30 is 1410 and 06:00 is 360, both
            // quiet, while 12:00 is 720 and is not. The ends are exclusive here, and equal start
            // and end times make every minute except that one quiet.
            inQuietHours = hour < quietEndTime || hour > quietStartTime;
        }
        return inQuietHours;
    }

    private int toMinutes(int hourOfDay, int minute) {
        // 7:30 becomes 450.
        return 60 * hourOfDay + minute;
    }

    /**
     * Uses a fixed color blinking 300 ms on and 1000 ms off; FLAG_SHOW_LIGHTS is needed for the
     * LED fields to take effect.
     */
    private void applyLed(Notification notification) {
        notification.ledARGB = 0xff00b4ff;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    }

    private long[] collectMessageIds(List<MessageItem> newMessages) {
        // The array matches the list order and length; an empty list gives an empty array.
        long[] result = new long[newMessages.size()];
        int i = 0;
        for (MessageItem msg : newMessages) {
            result[i++] = msg.getId2().longValue();
        }
        return result;
    }

    /**
     * Holds the icon, label and PendingIntent for one action button until createExpandedBuilder
     * adds it.
     */
    private static class NotificationAction {
        final int iconRes;
        final String title;
        final PendingIntent pendingIntent;

        NotificationAction(int iconRes, String title, PendingIntent pendingIntent) {
            this.iconRes = iconRes;
            this.title = title;
            this.pendingIntent = pendingIntent;
        }
    }

    // Returns null as soon as two messages belong to different accounts; otherwise the shared account
    private Folder findCommonAccount(Collection<MessageItem> collection) {
        if (collection == null || collection.isEmpty()) {
            return null;
        }
        Folder commonAccount = null;
        // -2 marks "no account seen yet". Messages with no account are skipped, so ids 3, none, 3
        // return account 3, ids 3 then 4 return null, and a collection with no accounts returns
        // null.
        long currentId = -2;
        Folder account = null;
        for (MessageItem item : collection) {
            account = item.getAccount();
            if(account == null) {
                continue ;
            }

            long accountId = account.getId().longValue();
            if(currentId == -2) {
                currentId = accountId;
                commonAccount = account;
                continue ;
            }
            if(accountId != currentId) {
                return null;
            }
            currentId = accountId;
        }

        return commonAccount;
    }

    /**
     * Returns the conversation id shared by every item, or -1 for an empty collection or any
     * mismatch: ids 7, 7 give 7 and ids 7, 8 give -1. A shared id of -1 cannot be told apart from
     * a mismatch.
     */
    private long findCommonConversationId(Collection<MessageItem> items) {
        if (items == null || items.isEmpty()) {
            return -1;
        }
        boolean isFirstTime = true;
        long result = -1;
        for (MessageItem item : items) {
            long id = ModelFactory.getInstance().getConversationId(item);
            if (isFirstTime) {
                result = id;
                isFirstTime = false;
                continue;
            }
            if (id != result) {
                return -1;
            }
        }

        return result;
    }

    /**
     * The display name of the first sender address, or null when none can be parsed.
     */
    private static String firstSenderName(MessageItem item) {
        EmailAddress address = EmailAddress.parseFirst(item.getFrom());
        return address == null ? null : address.getDisplayName();
    }

    /**
     * Builds one line of the expanded text, falling back from subject to snippet to sender.
     */
    private CharSequence buildNotificationLine(MessageItem next) {
        String title = next.getSubject();
        String summary = next.getSnippet();
        String fromAddress = firstSenderName(next);

        if (TextUtils.isEmpty(title)) {
            // An empty subject falls back to the snippet.
            title = summary;
        }

        // If there is no sender, the line is the subject or snippet alone, and it may be empty.
        if (!TextUtils.isEmpty(fromAddress)) {
            if (TextUtils.isEmpty(title)) {
                title = fromAddress;
            } else {
                // Subject "Lunch" from "Ann" becomes the formatted item string with "Ann" and
                // "Lunch"; if subject and snippet are both empty, the line is just "Ann".
                title = String.format(context.getResources().getString(R.string.multiple_new_message_notification_item),
                        fromAddress, title);
            }
        }
        return title;
    }
}
