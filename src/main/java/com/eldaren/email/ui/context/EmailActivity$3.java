/*
 * Delegate for the checkbox dialog shown by EmailActivity.showJunkDialog. On confirm, each
 * captured message whose display address equals the chosen message's is handled according to
 * deleteOnly: it is discarded, or it is moved to the target mailbox. When the box is ticked, the
 * address is also added to RuleList and reported by a GET request queued on the serial executor.
 * Cancel and dismiss do nothing.
 */
package com.eldaren.email.ui.context;

import com.google.common.base.Objects;
import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.cloud.JadeCloudHttpRequest;
import com.eldaren.email.http.JadeHttpRequest$PERMITTED_USER_METHODS;
import com.eldaren.email.rule.RuleList;
import com.eldaren.email.ui.dialog.InformationCheckBoxDialog$DialogDelegate;
import com.eldaren.email.ui.list.item.EmailItemHelper;
import com.eldaren.email.utils.concurrent.JadeExecutor;

import java.util.Collection;

class EmailActivity$3 implements InformationCheckBoxDialog$DialogDelegate {
    final EmailActivity activity;
    final IMessage message;
    /**
     * Raw collection of IMessage instances: a conversation's message list, or just the one
     * message.
     */
    final Collection recipients;
    /**
     * True when showJunkDialog fell back to the mailbox of type 6; matches are then discarded
     * instead of moved to targetMailbox.
     */
    final boolean deleteOnly;
    final IMailbox targetMailbox;
    EmailActivity$3(EmailActivity activity, IMessage message,
                    Collection recipients, boolean deleteOnly,
                    IMailbox targetMailbox) {
        this.activity = activity;
        this.message = message;
        this.recipients = recipients;
        this.deleteOnly = deleteOnly;
        this.targetMailbox = targetMailbox;
    }

    @Override
    public void onPositiveClick(boolean checked) {
        // getDisplayEmail serves as the sender key. When the box is checked, the key is recorded in
        // RuleList and sent in a cloud request.
        String address = message.getDisplayEmail();
        if(checked) {
            RuleList.addJunkSender(address);
            String url = "https://service.example/api/JunkSender/" + address + "/1";
            JadeCloudHttpRequest request = new JadeCloudHttpRequest();
            request.setUrl(url);
            request.setMethod(JadeHttpRequest$PERMITTED_USER_METHODS.GET);
            // The request is handed to the serial executor at normal priority rather than executed
            // on this call.
            JadeExecutor.executeSerial(new EmailActivity$3$1(this, request), Priority.NORMAL);
        }
        for(Object object : recipients) {
            IMessage msg = (IMessage) object;
            // Guava's Objects.equal treats two null addresses as equal, so a null sender key also
            // matches other messages with a null address.
            if(Objects.equal(msg.getDisplayEmail(), address)) {
                if(deleteOnly) {
                    EmailItemHelper.discardItem(msg);
                } else {
                    EmailItemHelper.moveToMailbox(msg, targetMailbox, false);
                }
            }
        }
    }

    @Override
    public void onNegativeClick(boolean checked) {

    }

    @Override
    public void onDismiss() {

    }
}
