package com.eldaren.email.ui.share;

import android.content.Context;
import android.content.Intent;

import com.eldaren.email.R;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Contact;
import com.eldaren.email.model.Message;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.ui.select.BaseContactActivity;
import com.eldaren.email.ui.select.ContactAdapter;
import com.eldaren.email.ui.select.ContactData;
import com.eldaren.email.ui.writer.ComposeHelper;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.utils.email.ContactUtils;
import com.eldaren.email.utils.email.EmailGenerator;

import java.util.Collection;

/**
 * Lets the user pick contacts and creates a draft share message to them, then opens it in the
 * composer.
 */
public class ShareToContactActivity extends BaseContactActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, ShareToContactActivity.class));
    }

    @Override
    protected void initAdapter() {
        // Built only once; later calls keep the existing adapter and its selection.
        if (contactAdapter == null) {
            ContactAdapter.Builder builder = new ContactAdapter.Builder(this);
            for (Contact contact : (Collection<Contact>) ContactUtils.getAllContacts()) {
                String displayName = contact.getDisplayName();
                ContactData data = ContactUtils.toContactData(contact);
                builder.addContact(data, displayName);
            }
            contactAdapter = builder.build(true);
        }
    }

    @Override
    public void sendShare() {
        // With nothing selected, show a toast and stay open; no draft is created.
        if (!contactAdapter.hasSelection()) {
            ToastManager.showIconToastResource(R.drawable.toast_share_fail, R.string.contact_invalid);
            return;
        }
        UnitedAccount account = UnitedAccount.getInstance();
        Account mailAccount = account.getDefaultAccount();
        ContactData[] receivers = contactAdapter.getContactData();
        // The message is stored in the drafts mailbox before editDraft, so the composer can load
        // it by id.
        Message message = buildMessage(mailAccount, receivers);
        message.addFlags(8388608);
        ComposeHelper.editDraft(this, message.getId());
        finish();
    }

    private Message buildMessage(Account account, ContactData[] receivers) {
        // The HTML body is greeting, title, then a link button. textBody carries the same content
        // as plain text, with the tag string directly after the link.
        String trackingTag = "<p>" + "Hi" + "</p>";
        String trackingTitle = "<p>" + getResources().getString(R.string.tracking_share_title) + "</p>";
        String trackingButton = "<a href=\"" + getResources().getString(R.string.tracking_share_link) + "\">"
                + getResources().getString(R.string.tracking_share_button) + "</a>" + "<br>";

        String htmlBody = trackingTag + trackingTitle + trackingButton;
        String textBody =
                "Hi" + " \n" + getResources().getString(R.string.tracking_share_title) + " \n"
                        + getResources().getString(R.string.tracking_share_link)
                        + getResources().getString(R.string.tracking_share_tag) + "\n";
        String subject = getResources().getString(R.string.tracking_share_group_subject);

        Message message = EmailGenerator.createMessage(account.getEmailAddress(), joinRecipients(receivers), subject,
                textBody, htmlBody);
        // The body is saved before the message is added to the mailbox.
        message.getBody().save();
        // Mailbox type 3 holds the drafts.
        account.getMailboxByType(3).addMessage(message);
        return message;
    }

    /**
     * Joins only selected contacts, comma-separated without spaces (for example "a,b"). With none
     * selected the result is empty.
     */
    private String joinRecipients(ContactData[] receivers) {
        StringBuilder builder = new StringBuilder();
        for (ContactData data : receivers) {
            if (data.isSelected()) {
                if (builder.length() != 0) {
                    builder.append(",");
                }
                builder.append(data.toString());
            }
        }
        return builder.toString();
    }

    @Override
    public int getLayoutId() {
        return 2130837696;
    }
}
