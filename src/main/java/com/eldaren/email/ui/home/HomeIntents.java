/*
 * Builds Intents that open HomeActivity, and in two cases starts it at once. Most builders share
 * one shape: FLAG_ACTIVITY_SINGLE_TOP, an account id and mailbox type under ARGUMENT_ extras, and
 * an "activityTrack" extra. Intents for in-app navigation take that track from
 * Breadcrumb.forContext. Builders that accept a notificationType attach that type and store the
 * fixed "-{N}" track instead. Some also set an action string or a boolean flag extra on top of the
 * shared ones.
 */
package com.eldaren.email.ui.home;

import android.content.Context;
import android.content.Intent;

import com.eldaren.email.notification.NotificationKey;
import com.eldaren.email.notification.NotificationKey2;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.ui.base.Breadcrumb;

public class HomeIntents {

    /**
     * Starts HomeActivity for an account, with EXTRA_NEW_ADD_ACCOUNT set to true.
     */
    public static void openNewAccount(Context context, long accountId) {
        Intent homeIntent = accountIntent(context, accountId);
        // setFlags replaces every flag set so far, so the SINGLE_TOP added by buildHomeIntent is
        // dropped and only CLEAR_TOP remains; addFlags would have kept both.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        homeIntent.putExtra("EXTRA_NEW_ADD_ACCOUNT", true);
        // buildHomeIntent already stored this same value; putExtra overwrites it.
        homeIntent.putExtra("activityTrack", Breadcrumb.forContext(context));
        context.startActivity(homeIntent);
    }

    /**
     * Same extras as openNewAccount, but the intent keeps SINGLE_TOP because no setFlags call
     * replaces the flags.
     */
    public static void openAccount(Context context, long accountId) {
        Intent homeIntent = accountIntent(context, accountId);
        homeIntent.putExtra("EXTRA_NEW_ADD_ACCOUNT", true);
        homeIntent.putExtra("activityTrack", Breadcrumb.forContext(context));
        context.startActivity(homeIntent);
    }

    public static Intent loginFailedIntent(Context context, NotificationKey key, String notificationType) {
        // The key's getMessageId() value is what gets passed as the account id.
        Intent intent = HomeIntents.accountIntent(context, key.getMessageId());
        intent.putExtra("EXTRA_LOGIN_FAILED_INFO", key);
        intent.putExtra("ARGUMENT_NOTIFICATION_TYPE", notificationType);
        // Overwrites the breadcrumb track that accountIntent stored with the fixed notification
        // value.
        intent.putExtra("activityTrack", "-{N}");
        intent.setAction("LOGIN_FAILED");
        return intent;
    }

    public static Intent oauthRequiredIntent(Context context, NotificationKey2 info, String notificationType) {
        // info.getId() serves as the account id here.
        Intent intent = HomeIntents.accountIntent(context, info.getId());
        intent.putExtra("EXTRA_OAUTH_REQUIRED_INFO", info);
        intent.putExtra("ARGUMENT_NOTIFICATION_TYPE", notificationType);
        intent.putExtra("activityTrack", "-{N}");
        intent.setAction("OAUTH_REQUIRED");
        return intent;
    }
    
    public static Intent lowStorageIntent(Context context, String notificationType) {
        // Uses the MailStore singleton's own id as the account id, not a specific account's.
        Intent lowStorageIntent = accountIntent(context, MailStore.getInstance().getId());
        lowStorageIntent.putExtra("EXTRA_SHOULD_SHOW_LOW_STORAGE", true);
        lowStorageIntent.putExtra("ARGUMENT_NOTIFICATION_TYPE", notificationType);
        lowStorageIntent.putExtra("activityTrack", "-{N}");
        return lowStorageIntent;
    }

    public static Intent accountIntent(Context context, long accountId) {
        // Uses mailbox type 0, the same value homeIntent passes.
        return buildHomeIntent(context, accountId, 0);
    }

    public static Intent homeIntent(Context context, long accountId, String notificationType) {
        return homeIntentWithType(context, accountId, 0, notificationType);
    }

    /**
     * Reached through accountIntent by both open methods and by the login-failed, OAuth and
     * low-storage builders; the track comes from the caller's context and no notification type is
     * set.
     */
    private static Intent buildHomeIntent(Context context, long accountId, int mailboxType) {
        Intent result = new Intent(context, HomeActivity.class);
        result.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        result.putExtra("ARGUMENT_ACCOUNTID", accountId);
        result.putExtra("ARGUMENT_MAILBOXTYPE", mailboxType);
        result.putExtra("activityTrack", Breadcrumb.forContext(context));
        return result;
    }

    /**
     * Same extras as buildHomeIntent plus the notification type, but with the fixed "-{N}" track
     * in place of a breadcrumb.
     */
    public static Intent homeIntentWithType(Context context, long accountId, int mailboxType, String notificationType) {
        Intent result = new Intent(context, HomeActivity.class);
        result.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        result.putExtra("ARGUMENT_ACCOUNTID", accountId);
        result.putExtra("ARGUMENT_MAILBOXTYPE", mailboxType);
        result.putExtra("ARGUMENT_NOTIFICATION_TYPE", notificationType);
        result.putExtra("activityTrack", "-{N}");
        return result;
    }

    /**
     * Carries a MESSAGE_ID instead of an account id and mailbox type.
     */
    public static Intent conversationIntent(Context context, long messageId, String notificationType) {
        Intent result = new Intent(context, HomeActivity.class);
        result.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        result.putExtra("MESSAGE_ID", messageId);
        result.putExtra("ARGUMENT_NOTIFICATION_TYPE", notificationType);
        result.putExtra("activityTrack", "-{N}");
        result.setAction("OPEN_CONVERSATION");
        return result;
    }

    /**
     * Carries an account id and the ARGUMENT_UPDATE_SECURITY_FIRSTLY flag, but no mailbox type.
     */
    public static Intent updateSecurityIntent(Context context, long accountId, String notificationType) {
        Intent result = new Intent(context, HomeActivity.class);
        result.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        result.putExtra("ARGUMENT_ACCOUNTID", accountId);
        result.putExtra("ARGUMENT_NOTIFICATION_TYPE", notificationType);
        result.putExtra("activityTrack", "-{N}");
        result.putExtra("ARGUMENT_UPDATE_SECURITY_FIRSTLY", true);
        return result;
    }

}
