/*
 * Each launching entry point builds a ComposeArgs, turns it into an intent through the private
 * createIntent, which adds the calling context's breadcrumb and a sender id, and hands that intent
 * to ComposeLauncher.launch. The methods that return an intent leave starting it to the caller.
 * The remaining helpers read the contact picker's result and format an account's signature. The
 * class keeps no state beyond one constant.
 */
package com.eldaren.email.ui.writer;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.protocol.IAddress;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.select.ContactItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry points of the older screens into the compose screen. The intents carry the same extras
 * that ComposeLauncher writes and ComposeIntent reads.
 */
public class ComposeHelper {
    /**
     * Mirrors ComposeLauncher.requestCode, so a result can be matched against either name.
     */
    public static final int REQUEST_CODE_COMPOSE = ComposeLauncher.requestCode;

    /**
     * Text watcher that only needs afterTextChanged.
     */
    public static abstract class AbstractTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Redeclared abstract so every subclass must implement it, while the other two callbacks
         * stay empty.
         */
        @Override
        public abstract void afterTextChanged(Editable editable);
    }

    /**
     * Every path except createEditMessageIntent goes through here, so the breadcrumb comes from
     * the calling context.
     */
    private static Intent createIntent(Context context, long senderId, ComposeArgs args) {
        return ComposeLauncher.createComposeIntent(context, Breadcrumb.forContext(context), senderId, args);
    }

    public static void compose(Context context, long accountId) {
        // compose and composeNew differ only in the number passed to ComposeArgs.createNew.
        ComposeLauncher.launch(context, createIntent(context, accountId, ComposeArgs.createNew(1)));
    }

    public static void composeNew(Context context, long accountId) {
        ComposeLauncher.launch(context, createIntent(context, accountId, ComposeArgs.createNew(0)));
    }

    public static void composeWithAttachments(Context context, long[] attachmentIds, long accountId) {
        Intent intent = createIntent(context, accountId, ComposeArgs.createNew(8));
        intent.putExtra("extra_attachmentIds", attachmentIds);
        ComposeLauncher.launch(context, intent);
    }

    public static Intent createEditMessageIntent(Context context, long messageId) {
        // Unlike editDraft, this uses a fixed breadcrumb string instead of one from the context,
        // and returns the intent unlaunched; both pass -1 as the sender id and the same draft
        // args.
        return ComposeLauncher.createComposeIntent(context, "-{N}", -1, ComposeArgs.createFromDraft(2, messageId));
    }

    public static void editDraft(Context context, long messageId) {
        ComposeLauncher.launch(context, createIntent(context, -1, ComposeArgs.createFromDraft(2, messageId)));
    }

    public static void reply(Context context, IMessage message, boolean replyAll, long draftId) {
        // message.getId() must not be null, since unboxing a null id throws NullPointerException;
        // draftId goes in where other entry points pass the account as the sender id.
        ComposeArgs args = ComposeArgs.createFromSource(replyAll ? 4 : 3, message.getId().longValue());
        ComposeLauncher.launch(context, createIntent(context, draftId, args));
    }

    public static void forward(Context context, IMessage message, boolean withAttachments, long draftId) {
        ComposeArgs args = ComposeArgs.createFromSource(withAttachments ? 6 : 5, message.getId().longValue());
        ComposeLauncher.launch(context, createIntent(context, draftId, args));
    }

    /**
     * Feedback mail with a screenshot and the messages it refers to, as ComposeLauncher's
     * startFeedbackWithMessages writes it.
     */
    public static Intent createIntent(Context context, int screenshotId, List<IMessage> refMessages) {
        Intent intent = createIntent(context, -1, ComposeArgs.createNew(10));
        // A null or empty list adds no EXTRA_MESSAGE_IDS at all, so the reader finds the extra
        // missing rather than an empty array.
        if (refMessages != null && !refMessages.isEmpty()) {
            long[] ids = new long[refMessages.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = refMessages.get(i).getId().longValue();
            }
            intent.putExtra("EXTRA_MESSAGE_IDS", ids);
        }
        // The screenshot id is added in every case, even when no messages are given.
        intent.putExtra("EXTRA_SCREENSHOT_ID", screenshotId);
        return intent;
    }

    /**
     * Addresses of the contacts that the contact picker returned, in its order.
     */
    public static IAddress[] getAddresses(Intent data) {
        List<IAddress> result = new ArrayList<>();
        if (data != null) {
            // A null intent or a missing list yields an empty array, never null.
            ArrayList<ContactItem> items = data.getParcelableArrayListExtra("com.eldaren.email.ui.select.ContactData");
            if (items != null) {
                for (ContactItem item : items) {
                    // One contact item can expand to several members, each becoming one Address,
                    // so two items with 3 and 1 members give 4 addresses.
                    for (EmailAddress member : item.getMembers()) {
                        result.add(new Address(member.getAddress(), member.getPersonal()));
                    }
                }
            }
        }
        return result.toArray(new IAddress[0]);
    }

    /**
     * The account's signature; as HTML its line breaks become br tags.
     */
    public static String getSignature(Context context, IAccount account, boolean html) {
        // A null account, or a null or empty signature, gives the empty string.
        String signature = account == null ? null : account.getSignature();
        if (TextUtils.isEmpty(signature)) {
            return "";
        }
        // Only "\n" is replaced, so "Best\nTeam" becomes "Best<br>Team" and a "\r\n" pair keeps
        // its "\r"; the rest of the text is inserted as it stands.
        return html ? signature.replace("\n", "<br>") : signature;
    }
}
