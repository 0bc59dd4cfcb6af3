/*
 * Builds the Intents that open HomeActivity for an account, a mailbox type or a single message,
 * and starts the two account-setup variants directly. All intents target HomeActivity and carry an
 * "activityTrack" extra. It is the caller's context tag for in-app launches and the fixed "-{N}"
 * tag for notification paths. Most builders start from createMailboxIntent with mailbox type 0,
 * then add flags, extras and sometimes an action.
 */
package com.eldaren.email.ui.home;

import android.content.Context;
import android.content.Intent;

import com.eldaren.email.ui.TrackingHelper;

public class HomeActivityLauncher {
    public static void launchAddAccount(Context context, long accountId) {
        Intent intent = createHomeIntent(context, accountId);
        // setFlags replaces all flags, so this drops the FLAG_ACTIVITY_SINGLE_TOP added by
        // createMailboxIntent and leaves only FLAG_ACTIVITY_CLEAR_TOP.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_NEW_ADD_ACCOUNT", true);
        intent.putExtra("activityTrack", TrackingHelper.getContextTag(context));
        context.startActivity(intent);
    }

    /**
     * Keeps the SINGLE_TOP flag from createMailboxIntent, unlike launchAddAccount.
     */
    public static void launchNewAccount(Context context, long newAccountId) {
        Intent intent = createHomeIntent(context, newAccountId);
        intent.putExtra("EXTRA_NEW_ADD_ACCOUNT", true);
        intent.putExtra("activityTrack", TrackingHelper.getContextTag(context));
        context.startActivity(intent);
    }

    public static Intent createLoginFailedIntent(Context context, long accountId, String notificationType) {
        Intent intent = createHomeIntent(context, accountId);
        intent.putExtra("SHOULD_SHOW_LOGIN_FAILED", true);
        intent.putExtra("ARGUMENT_NOTIFICATION_TYPE", notificationType);
        // Overwrites the context tag from createHomeIntent with the notification tag.
        intent.putExtra("activityTrack", "-{N}");
        // A distinct action makes this intent unequal under Intent.filterEquals to a plain home
        // intent for the same account, which differs only in extras.
        intent.setAction("LOGIN_FAILED");
        return intent;
    }

    public static Intent createOauthRequiredIntent(Context context, long accountId, int requiredAuthScope,
                                                   String notificationType) {
        Intent intent = createHomeIntent(context, accountId);
        intent.putExtra("EXTRA_SHOULD_SHOW_OAUTH_REQUIRED", true);
        intent.putExtra("EXTRA_INC_AUTH_SCOPE", requiredAuthScope);
        intent.putExtra("ARGUMENT_NOTIFICATION_TYPE", notificationType);
        intent.putExtra("activityTrack", "-{N}");
        intent.setAction("OAUTH_REQUIRED");
        return intent;
    }

    /**
     * Mailbox type 0 is passed for the home screen.
     */
    public static Intent createHomeIntent(Context context, long accountId) {
        return createMailboxIntent(context, accountId, 0);
    }

    public static Intent createHomeIntentWithNotification(Context context, long accountId, String notificationType) {
        return createMailboxNotificationIntent(context, accountId, 0, notificationType);
    }

    private static Intent createMailboxIntent(Context context, long accountId, int mailboxType) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("ARGUMENT_ACCOUNTID", accountId);
        intent.putExtra("ARGUMENT_MAILBOXTYPE", mailboxType);
        intent.putExtra("activityTrack", TrackingHelper.getContextTag(context));
        return intent;
    }

    /**
     * Built from scratch rather than via createMailboxIntent, so the context is used only as the
     * launch target and not for the tracking tag.
     */
    public static Intent createMailboxNotificationIntent(Context context, long accountId, int mailboxType,
                                                         String notificationType) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("ARGUMENT_ACCOUNTID", accountId);
        intent.putExtra("ARGUMENT_MAILBOXTYPE", mailboxType);
        intent.putExtra("ARGUMENT_NOTIFICATION_TYPE", notificationType);
        intent.putExtra("activityTrack", "-{N}");
        return intent;
    }

    /**
     * Carries a message id and no account id or mailbox type.
     */
    public static Intent createConversationIntent(Context context, long messageId, String notificationType) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("MESSAGE_ID", messageId);
        intent.putExtra("ARGUMENT_NOTIFICATION_TYPE", notificationType);
        intent.putExtra("activityTrack", "-{N}");
        intent.setAction("OPEN_CONVERSATION");
        return intent;
    }
}
