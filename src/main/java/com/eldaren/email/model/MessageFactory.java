/*
 * Creates send-side MailMessage DTOs and wraps them in a SendContext whose mailbox carries a
 * legacy DN and an SMTP address. createMessage fills fixed fields and a generated mailbox name,
 * and createMessageWithParts is the public way to get the wrapped form.
 */
package com.eldaren.email.model;

import com.eldaren.email.send.dto.MailboxInfo;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.sync.model.Defaults;

public class MessageFactory {
    public static MailMessage createMessage(String conversationDisplayName,
        String conversationId, String parentId) {
        // The display name becomes both sender and subject; conversationId goes to reply-to and
        // parentId to the conversation id.
        MailMessage message = new MailMessage();
        message.setReplyTo(conversationId);
        message.setConversationId(parentId);
        message.setSender(conversationDisplayName);
        message.setSubject(conversationDisplayName);
        message.setTimestamp(Long.valueOf(System.currentTimeMillis()));
        message.setAttachmentCount(Integer.valueOf(131072));
        // A generated message id fills the mailbox name.
        message.setMailboxName(Defaults.generateMessageId());
        message.setReadReceipt(Boolean.valueOf(true));
        return message;
    }

    private static SendContext buildMessage(String conversationDisplayName, String conversationId,
        String parentId, String legacyDn, String smtpAddress) {
        MailMessage message = createMessage(conversationDisplayName, conversationId, parentId);
        SendContext context = new SendContext(message);
        MailboxInfo mailbox = context.getMailbox();
        mailbox.setLegacyDn(legacyDn);
        mailbox.setSmtpAddress(smtpAddress);

        return context;
    }

    public static SendContext createMessageWithParts(String conversationDisplayName, String conversationId,
        String parentId, String legacyDn, String smtpAddress) {
        return buildMessage(conversationDisplayName, conversationId, parentId, legacyDn,
            smtpAddress);
    }
}
