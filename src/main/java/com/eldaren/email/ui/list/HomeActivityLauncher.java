/*
 * Builds intents that open HomeActivity for an account and mailbox type, for a conversation, or
 * with a password-edit or OAuth prompt flag.
 */
package com.eldaren.email.ui.list;

import android.content.Context;
import android.content.Intent;

public class HomeActivityLauncher {
    public static void startHome(final Context context, long id) {
        context.startActivity(createHomeIntent(context, id));
    }

    public static Intent createEditPwdIntent(final Context context, long id) {
        Intent intent = createHomeIntent(context, id);
        // The edit-password and OAuth intents are the home intent plus a flag extra and a
        // distinguishing action.
        intent.putExtra("SHOULD_SHOW_EDITPWD_DIALOG", true);
        intent.setAction("OPEN_EDITPWD");
        return intent;
    }

    public static Intent createOAuthIntent(final Context context, long id) {
        Intent intent = createHomeIntent(context, id);
        intent.putExtra("EXTRA_SHOULD_SHOW_OAUTH_REQUIRED", true);
        intent.setAction("OAUTH_REQUIRED");
        return intent;
    }

    public static Intent createHomeIntent(final Context context, long id) {
        return createIntent(context, id, 0);
    }

    public static Intent createSentIntent(final Context context, long id) {
        return createIntent(context, id, 4);
    }

    private static Intent createIntent(final Context context, long id, int mailboxType) {
        Intent intent = new Intent(context, HomeActivity.class);
        // SINGLE_TOP lets a HomeActivity already at the top of the task receive this intent
        // instead of a new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("ARGUMENT_ACCOUNTID", id);
        intent.putExtra("ARGUMENT_MAILBOXTYPE", mailboxType);
        return intent;
    }

    public static Intent createConversationIntent(final Context context, long messageId) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Carries only the message id, with no account id or mailbox type.
        intent.putExtra("MESSAGE_ID", messageId);
        intent.setAction("OPEN_CONVERSATION");
        return intent;
    }

}
