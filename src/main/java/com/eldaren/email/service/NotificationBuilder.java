/*
 * Builds the Android Notification objects the mail service posts: a progress bar, notices that
 * open a message for editing or the sent folder, account, password, URI, token, certificate and
 * security prompts, and new-mail alerts for one or several messages. Most builders fill a
 * Notification.Builder through createBuilder, which turns a given activity intent into a
 * PendingIntent; the prompts that can stay pinned pass through buildOngoingNotification. New-mail
 * alerts pass through createStyledBuilder, which adds an inbox or big-text style and mark-read and
 * delete actions. Both new-mail builders share lastNotificationTime, so no sound, vibration or
 * light is added within 15 seconds of the previous new-mail notification.
 */
package com.eldaren.email.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import com.eldaren.email.Preferences;
import com.eldaren.email.R;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Conversation;
import com.eldaren.email.model.Message;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.protocol.CertificateNotTrustException;
import com.eldaren.email.protocol.ProtocolType;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.ui.list.HomeActivityLauncher;
import com.eldaren.email.ui.setup.AccountSecurityActivity;
import com.eldaren.email.ui.setup.TrustCertificateActivity;
import com.eldaren.email.ui.writer.ComposeHelper;
import com.eldaren.email.widget.TimeItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class NotificationBuilder {
    private final Context context;
    private int smallIconResId;
    private Bitmap largeIcon;
    /**
     * Milliseconds of the last new-mail notification, written by both new-mail builders whether or
     * not they alerted. It starts at 0, so the first one is never throttled. The throttle only
     * works if the same instance is reused across calls.
     */
    private long lastNotificationTime;

    NotificationBuilder(Context context) {
        this.context = context;

        this.smallIconResId = R.drawable.light_mail_notification;
        // If decoding throws, largeIcon stays null and every builder passes null to setLargeIcon.
        try {
            this.largeIcon = BitmapFactory.decodeResource(this.context.getResources(),
                    R.drawable.light_mail_notification_large);
        } catch (Exception ignore) {
            // the large icon is optional
        }
    }

    Notification buildProgressNotification(String tickerText, int progress) {
        Notification.Builder builder = createBuilder(false, "", tickerText, "", null, 6);
        // Determinate bar on a 0 to 100 scale, so progress is read as a percentage.
        builder.setProgress(100, progress, false);

        return builder.build();
    }

    Notification buildFormattedMessageNotification(Message message, String text, int requestCode) {
        // Wraps the text in the formatted content-title resource before building the same
        // notification as buildMessageNotification.
        String formattedText = context.getString(R.string.notification_formatted_content_title,
                text);
        return createMessageNotification(message, formattedText, requestCode);
    }

    Notification buildMessageNotification(Message message, String text, int requestCode) {
        return createMessageNotification(message, text, requestCode);
    }

    /**
     * Returns null for a null message. Otherwise the notification opens that message for editing
     * through ComposeHelper and dismisses itself when tapped. It fills its own builder instead of
     * calling createBuilder, so text and ticker are set even when empty.
     */
    private Notification createMessageNotification(Message message, String text, int requestCode) {
        if (message == null) {
            return null;
        }

        String titleMessage = context.getString(R.string.notification_formatted_title_prefix,
                message.getSubject());
        // getId() is unboxed here, so the message must already have an id.
        Intent intent = ComposeHelper.createEditMessageIntent(context, message.getId().longValue());
        addNewTaskFlag(intent);
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(titleMessage)
                .setTicker(titleMessage)
                .setAutoCancel(true)
                .setLargeIcon(largeIcon)
                .setSmallIcon(smallIconResId)
                .setWhen(System.currentTimeMillis())
                .setContentText(text);
        if (intent != null) {
            // FLAG_UPDATE_CURRENT reuses a matching PendingIntent for this request code and
            // replaces its extras, so repeated notices for one message point at the latest intent.
            builder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * Success notice after a send: tapping it opens the folder given by folderId and dismisses the
     * notification. It returns null only when the message is null.
     */
    Notification buildMessageDetailNotification(Message message, long folderId, int requestCode) {
        if (message == null) {
            return null;
        }

        String text = context.getString(R.string.notification_content_sent_success);
        String title = context.getString(R.string.notification_formatted_title_prefix,
                message.getSubject());
        Intent intent = HomeActivityLauncher.createSentIntent(context, folderId);
        addNewTaskFlag(intent);
        Notification.Builder builder = createBuilder(true, title, title, text, intent, requestCode);

        return builder.build();
    }

    Notification buildAccountNotification(int notificationId) {
        String contentText = context.getString(R.string.notification_action_integrate_accounts);
        String title = context.getString(R.string.notification_integrate_account);
        Notification.Builder builder = createBuilder(true, title, title, contentText, null,
                805306368);
        // Both the tap and the swipe-away actions are broadcasts to NotificationActionReceiver
        // tied to notificationId, set after createBuilder because no activity intent was passed
        // in.
        builder.setContentIntent(NotificationActionReceiver.createDeleteCancelIntent(context,
                notificationId));
        builder.setDeleteIntent(NotificationActionReceiver.createDeleteConfirmIntent(context,
                notificationId));
        return builder.build();
    }

    /**
     * Prompt that opens password editing for the account. The ticker and the title share one
     * string, and ongoing decides whether the user can swipe it away.
     */
    Notification buildHomeNotification(long accountId, String emailAddress, boolean ongoing, int requestCode) {
        Intent intent = HomeActivityLauncher.createEditPwdIntent(context, accountId);
        addNewTaskFlag(intent);
        String tickerText = context.getString(R.string.notification_edit_pwd_title, emailAddress);
        String contentText = context.getString(R.string.notification_action_edit_pwd);
        return buildOngoingNotification(tickerText, tickerText, contentText, intent, ongoing,
                requestCode);
    }

    Notification buildUriNotification(String uri, String name, ProtocolType type, boolean ongoing, int requestCode) {
        // The uri string is parsed as-is into an ACTION_VIEW intent. type must be non-null because
        // its toString() goes into the title.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        addNewTaskFlag(intent);
        String tickerText = context.getString(R.string.notification_uri_title, name, type.toString());
        String contentText = context.getString(R.string.notification_action_uri);
        return buildOngoingNotification(tickerText, tickerText, contentText, intent, ongoing,
                requestCode);
    }

    Notification buildInboxNotification(long accountId, String name, boolean ongoing, int requestCode) {
        // Opens the OAuth flow for the account. The account name is the content text under the
        // shared expired-token ticker and title.
        Intent intent = HomeActivityLauncher.createOAuthIntent(context, accountId);
        addNewTaskFlag(intent);
        String tickerText = context.getString(R.string.notification_token_expired_ticker);
        return buildOngoingNotification(tickerText, tickerText, name, intent, ongoing, requestCode);
    }

    Notification buildCertificateNotification(CertificateNotTrustException certNotTrustException, boolean ongoing) {
        Intent intent = TrustCertificateActivity
                .createIntent(context, certNotTrustException);
        // Returns null when TrustCertificateActivity cannot build an intent for this exception, so
        // callers must handle a missing notification.
        if (intent == null) {
            return null;
        }
        addNewTaskFlag(intent);
        String tickerText = context
                .getString(R.string.notification_not_trust_certificate_ticker);
        String contentText = context.getString(R.string.notification_not_trust_certificate_content);
        return buildOngoingNotification(tickerText, tickerText, contentText, intent, ongoing, 7);
    }

    Notification buildSecurityNotification(long accountId, String emailAddress, boolean ongoing) {
        Intent intent = AccountSecurityActivity.createSecurityIntent(context, accountId, false);
        addNewTaskFlag(intent);
        String tickerText = context.getString(R.string.notification_account_security_ticker,
                emailAddress);
        String contentText = context.getString(R.string.notification_account_security_content);
        // Unlike the other prompts, the title here is the content string and the content text is
        // the bare email address.
        return buildOngoingNotification(tickerText, contentText, emailAddress, intent, ongoing, 4);
    }

    Notification buildSecurityWarningNotification(long accountId, String emailAddress, boolean ongoing) {
        Intent intent = AccountSecurityActivity.createSecurityWarningIntent(context, accountId, true);
        addNewTaskFlag(intent);
        String tickerText = context.getString(R.string.notification_account_security_warning_ticker,
                emailAddress);
        String contentText = context.getString(R.string.notification_account_security_warning_content);
        // Same layout as buildSecurityNotification, but it opens the warning variant of the
        // security screen.
        return buildOngoingNotification(tickerText, contentText, emailAddress, intent, ongoing, 1);
    }

    /**
     * Returns null for a null collection or when nothing is left after filtering, and delegates to
     * buildSingleMessageNotification when exactly one message is left. Otherwise it builds an
     * inbox-style summary whose title joins sender names and whose text is the count plus the
     * account names.
     */
    Notification buildSummaryNotification(NotificationManager$NotificationPreference notificationPreference, Collection<Message> messages, boolean isSystem) {
        if (messages == null) {
            return null;
        }

        // LinkedHashSets keep first-seen order and drop repeated names, so one sender with several
        // mails appears once.
        Set<String> senderFavoriteSet = new LinkedHashSet<String>();
        Set<String> senderUnFavoriteSet = new LinkedHashSet<String>();
        Set<String> accountSet = new LinkedHashSet<String>();
        int messageCount = 0;
        // Read once before the loop; when it is true only favorite messages are counted, listed
        // and turned into actions.
        boolean isSummaryEnable = isSummaryEnabled();

        // messages shown in the notification; the inbox style lists at most 5 of them
        List<Message> messagesToDisplay = new ArrayList<Message>(5);
        Message summaryMessage = null;
        for (Message message : messages) {
            boolean isFavorite = message.isFavorite();
            if (isSummaryEnable && !message.isFavorite()) {
                continue;
            }

            // After the loop this holds the last kept message, which is the only one when
            // messageCount is 1.
            summaryMessage = message;
            messagesToDisplay.add(message);
            messageCount++;

            String sender = Address.toDisplayName(message.getFrom());
            // A message without an account adds an empty name to accountSet, because accountName
            // stays "" rather than null.
            String accountName = "";
            Account account = message.getAccount();
            if (account != null) {
                accountName = account.getDisplayName();
            }

            if (sender != null) {
                if (isFavorite) {
                    senderFavoriteSet.add(sender);
                } else {
                    senderUnFavoriteSet.add(sender);
                }
            }

            if (accountName != null) {
                accountSet.add(accountName);
            }
        }

        if (messageCount == 0) {
            return null;
        }

        if (1 == messageCount) {
            // The delegate does its own filtering, alert and lastNotificationTime update, so
            // nothing below runs for a single message.
            return buildSingleMessageNotification(notificationPreference, summaryMessage, isSystem);
        }

        // set up contentTitle and contentText
        senderFavoriteSet.addAll(senderUnFavoriteSet);
        String senders = TextUtils.join(",", senderFavoriteSet);
        String newMailCount = context.getString(R.string.notification_new_mail_count, messageCount);
        String unreadMail = newMailCount;
        String accounts = "";
        // With accounts Work and Home, unreadMail becomes the count text followed by
        // "(Work,Home)"; without accounts it is the count text alone.
        if (accountSet.size() > 0) {
            accounts = TextUtils.join(",", accountSet);
            unreadMail = newMailCount + "(" + accounts + ")";
        }
        // An empty content info is skipped by createStyledBuilder, so no info field is set.
        String contentInfo = "";

        String contentTitle = senders;
        String contentText = unreadMail;
        String summaryText = contentInfo;
        String tickerText = senders + " " + unreadMail;

        // intent
        Intent intent;
        // These two checks walk the whole input collection, including messages the favorite filter
        // skipped.
        Account commonAccount = findCommonAccount(messages);
        if (commonAccount != null) {
            long commonConversationId = findCommonConversationId(messages);
            // When every message is in one conversation, tapping opens that conversation, using
            // the first message of the full collection as its entry point.
            if (commonConversationId != -1) {
                Message messageInConversation = messages.iterator().next();
                intent = HomeActivityLauncher.createConversationIntent(context, messageInConversation.getId());
            } else {
                long accountId = commonAccount.getId();
                // A common account that is not marked as favorite falls back to the united account
                // view.
                if (!Preferences.getInstance(context).isFavoriteAccount(accountId)) {
                    accountId = UnitedAccount.getInstance().getId().longValue();
                }
                intent = HomeActivityLauncher.createHomeIntent(context, accountId);
            }
        } else {
            intent = HomeActivityLauncher.createHomeIntent(context, UnitedAccount.getInstance().getId());
        }
        addNewTaskFlag(intent);

        long notificationTime = System.currentTimeMillis();
        // alert only when not silent and more than 15 seconds after the last notification
        boolean suppressAlert = isSystem || notificationTime - lastNotificationTime <= 15 * 1000;
        Notification.Builder builder = createStyledBuilder(false, tickerText, contentTitle, contentText,
                summaryText, createInboxStyle(newMailCount, accounts, messagesToDisplay), intent, Intent.FLAG_ACTIVITY_NEW_TASK,
                createNotificationActions(context, messagesToDisplay));

        Notification notification = builder.build();
        // Alert defaults are changed on the built Notification object, so this must follow
        // build().
        if (!suppressAlert) {
            applyDefaultAlert(notificationPreference, notification);
        }

        // Updated even when the alert was suppressed, so a steady stream of notifications less
        // than 15 seconds apart never alerts.
        lastNotificationTime = notificationTime;
        return notification;
    }

    Notification buildSingleMessageNotification(NotificationManager$NotificationPreference notificationPreference, Message message, boolean isSystem) {
        // Same favorite filter as the summary, so a direct caller in summary mode gets null for a
        // non-favorite message.
        if (message == null || (isSummaryEnabled() && !message.isFavorite())) {
            return null;
        }

        String sender = Address.toDisplayName(message.getFrom());
        sender = sender == null ? "" : sender;
        String subject = message.getSubject();
        String dateStamp = "";
        // Expanded text is the subject, then a newline and the snippet only when a snippet exists.
        // A null subject becomes the text "null" here.
        String messageContent = subject + (message.getSnippet() == null ? "" : ("\n" + message.getSnippet()));

        String contentTitle = sender;
        String contentText = subject;
        // dateStamp is empty, so no content info is set for a single message.
        String summaryText = dateStamp;
        String tickerText = sender + " " + subject;

        // intent
        Intent intent = HomeActivityLauncher.createConversationIntent(context, message.getId());
        addNewTaskFlag(intent);

        long notificationTime = System.currentTimeMillis();
        // alert only when not silent and more than 15 seconds after the last notification
        boolean suppressAlert = isSystem || notificationTime - lastNotificationTime <= 15 * 1000;
        // A single-element list makes createNotificationActions pick the singular labels.
        Notification.Builder builder = createStyledBuilder(false, tickerText, contentTitle, contentText,
                summaryText, new Notification.BigTextStyle().setBigContentTitle(sender).bigText(messageContent),
                intent, Intent.FLAG_ACTIVITY_NEW_TASK, createNotificationActions(context, Collections.singletonList(message)));

        Notification notification =  builder.build();
        if (!suppressAlert) {
            applyDefaultAlert(notificationPreference, notification);
        }

        lastNotificationTime = notificationTime;
        return notification;
    }

    /**
     * ongoing pins the notification until code cancels it. autoCancel is false, so a tap does not
     * dismiss it either.
     */
    private Notification buildOngoingNotification(String tickerText, String title, String text,
            Intent intent, boolean isOngoing, int requestCode) {
        Notification.Builder builder = createBuilder(false, tickerText, title, text, intent, requestCode);
        builder.setOngoing(isOngoing);
        return builder.build();
    }

    /**
     * Shared base for every builder except createMessageNotification. Empty ticker or content text
     * is left unset, and without an intent the notification has no tap action and requestCode is
     * ignored.
     */
    private Notification.Builder createBuilder(boolean autoCancel, String tickerText, String contentTitle,
            String contentText, Intent intent, int requestCode) {
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(contentTitle)
                .setAutoCancel(autoCancel)
                .setLargeIcon(largeIcon)
                .setSmallIcon(smallIconResId)
                .setWhen(System.currentTimeMillis());
        if (!TextUtils.isEmpty(contentText)) {
            builder.setContentText(contentText);
        }
        if (!TextUtils.isEmpty(tickerText)) {
            builder.setTicker(tickerText);
        }
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder;
    }

    /**
     * Adds to createBuilder's result a content info line (skipped when empty), an optional style
     * and each action in list order.
     */
    private Notification.Builder createStyledBuilder(boolean autoCancel, String tickerText, String contentTitle,
            String contentText, String summaryText, Notification.Style style,
            Intent intent, int requestCode, List<NotificationBuilder$NotificationAction> notificationActions) {
        Notification.Builder builder = createBuilder(autoCancel, tickerText, contentTitle, contentText, intent, requestCode);

        if (!TextUtils.isEmpty(summaryText)) {
            builder.setContentInfo(summaryText);
        }

        if (style != null) {
            builder.setStyle(style);
        }

        if (notificationActions != null) {
            for (NotificationBuilder$NotificationAction action : notificationActions) {
                builder.addAction(action.iconResId, action.label, action.intent);
            }
        }
        return builder;
    }

    /**
     * Reads the preference on every call; setting value 2 turns on favorite-only mode for both
     * new-mail builders.
     */
    private boolean isSummaryEnabled() {
        Preferences preferences = Preferences.getInstance(context);
        int notificationMode = preferences.getNotificationSetting();
        return notificationMode == 2;
    }

    /**
     * Adds the flag to the intent in place and returns that same intent, or null for null input.
     */
    private Intent addNewTaskFlag(Intent intent) {
        return intent == null ? null : intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void applyDefaultAlert(NotificationManager$NotificationPreference notificationPreference, Notification notification) {
        // Defaults are added only when soundEnabled is false and either vibrateEnabled is false or
        // the current time is outside the window from isInQuietHours.
        boolean useDefault = !notificationPreference.soundEnabled
                && (!notificationPreference.vibrateEnabled || !isInQuietHours(notificationPreference));
        if (useDefault) {
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            // The LED is set only together with the default sound and vibration, never alone.
            configureLedLight(notification);
        }
    }

    /**
     * The window start is read from notificationPreference.ringtone and the end from ledColor,
     * each converted to minutes since midnight by TimeItem and toMinutes.
     */
    private boolean isInQuietHours(NotificationManager$NotificationPreference notificationPreference) {
        boolean isInQquietHours = false;
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        int startHour = TimeItem.getHour(notificationPreference.ringtone);
        int startMinute = TimeItem.getMinute(notificationPreference.ringtone);
        int endHour = TimeItem.getHour(notificationPreference.ledColor);
        int endMinute = TimeItem.getMinute(notificationPreference.ledColor);
        // Start before end means a window within one day, with both ends included. For example,
        // 09:00 to 17:00 gives 540 to 1020, so 12:00 (720) is inside.
        if (startHour < endHour || (startHour == endHour && startMinute < endMinute)) {
            int current = toMinutes(currentHour, currentMinute);
            int start = toMinutes(startHour, startMinute);
            int end = toMinutes(endHour, endMinute);
            isInQquietHours = current >= start && current <= end;
        } else {
            // the quiet period spans midnight
            int current = toMinutes(currentHour, currentMinute);
            int start = toMinutes(startHour, startMinute);
            int end = toMinutes(endHour, endMinute);
            isInQquietHours = current < end || current > start;
        }
        return isInQquietHours;
    }

    private int toMinutes(int hour, int minute) {
        return hour * 60 + minute;
    }

    /**
     * ARGB colour with 300 ms on and 1000 ms off. FLAG_SHOW_LIGHTS is what makes the system use
     * the LED fields.
     */
    private void configureLedLight(Notification notification) {
        notification.ledARGB = 0xff00b4ff;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    }

    /**
     * Always returns two actions, mark read then delete. Each is a broadcast to
     * NotificationActionReceiver carrying every given message id, and labels switch to the batch
     * text when more than one message is passed.
     */
    private List<NotificationBuilder$NotificationAction> createNotificationActions(Context context, List<Message> messages) {
        List<NotificationBuilder$NotificationAction> actions = new ArrayList<NotificationBuilder$NotificationAction>();
        actions.add(new NotificationBuilder$NotificationAction(R.drawable.ic_notify_markread, context
                .getString(messages.size() > 1 ? R.string.cta_keep_as_read_batch
                        : R.string.cta_keep_as_read_single), NotificationActionReceiver
                .createMarkReadIntent(context, extractMessageIds(messages))));

        actions.add(new NotificationBuilder$NotificationAction(R.drawable.ic_notify_delete, context
                .getString(messages.size() > 1 ? R.string.cta_delete_batch
                        : R.string.cta_delete_single), NotificationActionReceiver
                .createDeleteIntent(context, extractMessageIds(messages))));
        return actions;
    }

    private long[] extractMessageIds(List<Message> messages) {
        // The messages list must not be empty-checked by callers; an empty list gives an empty
        // array. Each id is unboxed, so no message may have a null id.
        long[] messageIds = new long[messages.size()];
        int index = 0;
        for (Message message : messages) {
            messageIds[index++] = message.getId();
        }
        return messageIds;
    }

    /**
     * The header is the new-mail count text and the footer the joined account names, which may be
     * empty. Lines stop after five messages, whatever the list size.
     */
    private Notification.InboxStyle createInboxStyle(String header, CharSequence footer, List<Message> messages) {
        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
        inboxStyle.setBigContentTitle(header);
        inboxStyle.setSummaryText(footer);
        for (int i = 0; i < 5 && i < messages.size(); i++) {
            Message message = messages.get(i);
            inboxStyle.addLine(formatSummaryLine(message));
        }
        return inboxStyle;
    }

    /**
     * Returns null on the first account id that differs from an earlier one. If none differ, it
     * returns the account of the last message iterated, which is null when that message has no
     * account. Messages without an account are skipped in the comparison.
     */
    private Account findCommonAccount(Collection<Message> messages) {
        if (messages == null || messages.isEmpty()) {
            return null;
        }

        Account commonAccount = null;
        // -2 marks that no account id has been seen yet.
        long commonAccountId = -2L;
        Account account = null;
        long accountId;
        for (Message message : messages) {
            account = message.getAccount();
            if (account != null) {
                accountId = account.getId();
                if (commonAccountId != -2L && accountId != commonAccountId) {
                    return commonAccount;
                }
                commonAccountId = accountId;
            }

        }

        commonAccount = account;
        return commonAccount;
    }

    /**
     * Returns the conversation id shared by all messages, or -1 for a null or empty collection or
     * on the first mismatch.
     */
    private long findCommonConversationId(Collection<Message>messages) {
        if (messages == null || messages.isEmpty()) {
            return -1;
        }

        long commonId = -1;
        boolean first = true;
        for (Message message : messages) {
            long id = Conversation.getConversationId(message);
            if (first) {
                commonId = id;
                first = false;
            } else if (id != commonId) {
                return -1;
            }
        }
        return commonId;
    }

    /**
     * Line text is the subject, or the snippet when the subject is empty. With a sender, it is
     * formatted through the resource string, with the sender in the primary text style and the
     * subject or snippet in the secondary one. Without a sender the plain text is returned, which
     * can be null.
     */
    private CharSequence formatSummaryLine(Message message) {
        CharSequence summaryText = null;
        String subject = message.getSubject();
        String snippet = message.getSnippet();
        String sender = Address.toDisplayName(message.getFrom());

        summaryText = TextUtils.isEmpty(subject) ? snippet : subject;
        final TextAppearanceSpan notificationPrimarySpan = new TextAppearanceSpan(context,
                R.style.NotificationPrimaryText);

        if (!TextUtils.isEmpty(sender)) {
            // Only the sender is known, so the whole line becomes the sender in the primary style.
            if (TextUtils.isEmpty(summaryText)) {
                summaryText = new SpannableString(sender);
                ((Spannable) summaryText).setSpan(notificationPrimarySpan, 0, sender.length(), 0);
            } else {
                String formatString = context.getResources().getString(
                        R.string.multiple_messages_formatted_sender_snippet);

                final TextAppearanceSpan notificationSecondarySpan = new TextAppearanceSpan(context,
                        R.style.NotificationSecondaryText);
                final Spannable textToFormat = new SpannableString(
                        String.format(formatString, sender, summaryText));

                int senderIndex = -1, snippetIndex = -1;
                // handle the case where the view order is flipped.
                if (formatString.indexOf("%2$s") < formatString.indexOf("%1$s")) {
                    senderIndex = textToFormat.toString().lastIndexOf(sender);
                    snippetIndex = textToFormat.toString().lastIndexOf(summaryText.toString());
                } else {
                    senderIndex = textToFormat.toString().indexOf(sender);
                    snippetIndex = textToFormat.toString().indexOf(summaryText.toString());
                }

                // With format "%1$s  %2$s", sender "Ann" and subject "Hi", the text is "Ann  Hi";
                // the sender span covers 0 to 3 and the subject span 5 to 7.
                textToFormat.setSpan(notificationPrimarySpan, senderIndex, senderIndex
                        + sender.length(), 0);
                textToFormat.setSpan(notificationSecondarySpan, snippetIndex, snippetIndex
                        + summaryText.length(), 0);
                summaryText = textToFormat;
            }
        }
        return summaryText;
    }

}
