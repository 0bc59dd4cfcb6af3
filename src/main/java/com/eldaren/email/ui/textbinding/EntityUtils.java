/*
 * Static helpers that resolve a MessageDetails to its messages or one representative message, then
 * read the account and folder from that message. A Thread yields its message list or its latest
 * message, a MessageItem yields itself, and any other type throws IllegalArgumentException. The
 * three remaining methods only delegate to MeetingTextFormatter.
 */
package com.eldaren.email.ui.textbinding;

import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Thread;
import com.eldaren.email.contact.MeetingTextFormatter;

import java.util.Collections;
import java.util.List;

public final class EntityUtils {
    public static List<MessageItem> getMessages(MessageDetails entity) {
        if (entity instanceof Thread) {
            return ((Thread)entity).getMessages();
        } else if (entity instanceof MessageItem) {
            return Collections.singletonList((MessageItem)entity);
        } else {
            // A null entity fails both instanceof tests and then throws NullPointerException on
            // getClass instead.
            throw new IllegalArgumentException("EntityBase must be IMessage or IConversation, but the real type is " + entity.getClass());
        }
    }

    public static MessageItem getConversation(MessageDetails entity) {
        if (entity instanceof Thread) {
            // The result can be null. The account and folder helpers below check for that and
            // return "" or null instead of failing.
            return ((Thread)entity).getLatestMessage();
        } else if (entity instanceof MessageItem) {
            return (MessageItem)entity;
        } else {
            throw new IllegalArgumentException("EntityBase must be IMessage or IConversation, but the real type is " + entity.getClass());
        }
    }

    public static String getAccountName(MessageDetails entity) {
        MessageItem conversation = getConversation(entity);
        if (conversation == null) {
            return "";
        } else {
            Folder account = conversation.getAccount();
            // Returns "" rather than null when the message or its account is missing; getAccount
            // returns null in the same cases.
            return account != null ? account.getName() : "";
        }
    }

    public static Folder getAccount(MessageDetails entity) {
        MessageItem conversation = getConversation(entity);
        return conversation == null ? null : conversation.getAccount();
    }

    public static Message2 getFolder(MessageDetails entity) {
        MessageItem conversation = getConversation(entity);
        return conversation == null ? null : conversation.getMailbox();
    }

    /**
     * Returns MeetingTextFormatter.getAttendanceStatus unchanged; the three methods here add no
     * logic of their own.
     */
    public static int getEntityFlags(MessageDetails entity) {
        return MeetingTextFormatter.getAttendanceStatus(entity);
    }

    public static int getEntityStatus(MessageDetails entity) {
        return MeetingTextFormatter.getAttendanceStatusIndex(entity);
    }

    public static boolean isEntityFlagged(MessageDetails entity) {
        return MeetingTextFormatter.isMeetingRequest(entity);
    }
}
