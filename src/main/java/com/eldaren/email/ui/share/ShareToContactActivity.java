/*
 * Lets the user pick contacts, then opens the composer on a prepared share message addressed to
 * them. Contact selection comes from ContactBaseActivity; onSelectionFinished joins the selected
 * members' addresses, builds an HTML and a plain-text body from string resources, saves the
 * message into mailbox 3 of the default account, flags it and launches the composer by its id
 * before finishing.
 */
package com.eldaren.email.ui.share;

import android.content.Context;
import android.content.Intent;

import com.eldaren.email.R;
import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.model.MessageFactory;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.ui.select.ContactBaseActivity;
import com.eldaren.email.ui.select.ContactItem;
import com.eldaren.email.ui.select.ContactSelectAdapter;
import com.eldaren.email.ui.writer.ComposeLauncher;
import com.eldaren.email.utils.common.ToastManager;

public class ShareToContactActivity extends ContactBaseActivity {

    /**
     * Needs no extras; any Context can launch it.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, ShareToContactActivity.class));
    }

    @Override
    protected void loadData() {
        // The adapter is created only on the first call; later calls keep the existing one.
        if (contactAdapter == null) {
            contactAdapter = new ContactSelectAdapter(this);
        }
    }

    @Override
    public void refreshData() {
        contactAdapter.loadContacts(false);
    }

    @Override
    public boolean canAddContact() {
        return true;
    }

    @Override
    public void onSelectionFinished(boolean creatingGroup) {
        ContactItem[] receivers = contactAdapter.getContactArray();
        // The joined string is empty when no selected contact has any member, for example when
        // nothing is selected; the user is told and stays on the picker.
        if (joinRecipients(receivers).isEmpty()) {
            ToastManager.showIconToastResource(R.drawable.toast_share_fail, R.string.contact_invalid);
            return;
        }
        Folder mailAccount = MailStore.getInstance().getDefaultAccount();
        // The message is stored in the drafts mailbox before the composer opens, so the composer
        // can load it by id.
        MessageItem message = buildMessage(mailAccount, receivers);
        // Null means the save failed; the error is already logged, and the picker stays open with
        // no toast.
        if (message == null) {
            return;
        }
        message.addFlag(8388608);
        ComposeLauncher.startComposeForMessage(this, message.getId2());
        // Finishing after launching removes the picker from the back stack, so backing out of the
        // composer does not return to it.
        finish();
    }

    private MessageItem buildMessage(Folder account, ContactItem[] receivers) {
        // The HTML body is a greeting paragraph, a title paragraph, and a link whose target and
        // text both come from resources, ending with a line break.
        String trackingTag = "<p>" + "Hi" + "</p>";
        String trackingTitle = "<p>" + getResources().getString(R.string.tracking_share_title) + "</p>";
        String trackingButton = "<a href=\"" + getResources().getString(R.string.tracking_share_link) + "\">"
                + getResources().getString(R.string.tracking_share_button) + "</a>" + "<br>";

        String htmlBody = trackingTag + trackingTitle + trackingButton;
        // The plain-text body mirrors the HTML one, with the share tag string placed directly
        // after the link, without a separator.
        String textBody =
                "Hi" + " \n" + getResources().getString(R.string.tracking_share_title) + " \n"
                        + getResources().getString(R.string.tracking_share_link)
                        + getResources().getString(R.string.tracking_share_tag) + "\n";
        String subject = getResources().getString(R.string.tracking_share_group_subject);

        MessageItem message = ModelFactory.getInstance().buildMessage(MessageFactory.createMessageWithParts(
                account.getRemoteId(), joinRecipients(receivers), subject, textBody, htmlBody));
        message.setState(3);
        // Mailbox type 3 holds the drafts; the message is saved once it is in the mailbox.
        account.getMessageAt(3).addMessage(message);
        // A failed save is logged under the SHARE category and reported to the caller as null.
        try {
            message.save();
        } catch (SimpleException e) {
            Logger2.error(Logger2.LogCategory.SHARE, e);
            return null;
        }
        return message;
    }

    /**
     * Unselected contacts are skipped, while a selected contact adds every one of its members.
     * Commas go only between entries: a contact with members m1 and m2 followed by one with m3
     * yields "m1,m2,m3", with no leading or trailing comma.
     */
    private String joinRecipients(ContactItem[] receivers) {
        StringBuilder builder = new StringBuilder();
        for (ContactItem data : receivers) {
            if (data.isSelected()) {
                for (EmailAddress member : data.getMembers()) {
                    if (builder.length() != 0) {
                        builder.append(",");
                    }
                    builder.append(member.toString());
                }
            }
        }
        return builder.toString();
    }

    public int getLayoutId() {
        return R.drawable.share_to_contact_activity_icon_0c0;
    }
}
