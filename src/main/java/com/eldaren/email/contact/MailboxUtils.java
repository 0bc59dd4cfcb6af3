/*
 * Static checks on folders and messages for the mail UI: whether a message's folder can be opened,
 * how a folder is classed, and a string key naming its type.
 */
package com.eldaren.email.contact;

import android.content.Context;

import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.SimpleItemListener;
import com.eldaren.email.d.sort.MessageStates;
import com.eldaren.email.ui.message.ContextLookup;
import com.eldaren.email.ui.search.adapter.SearchResultAdapter;

public class MailboxUtils {
    public static boolean canOpenFolder(Context context, MessageItem messageItem) {
        // When the selection found for this context is a search result adapter, no folder is
        // opened, whatever the message's mailbox.
        if (ContextLookup.findSelection(context) instanceof SearchResultAdapter) {
            return false;
        }

        // Otherwise the message needs a mailbox that is neither the outbox nor a search mailbox.
        return messageItem.getMailbox() != null && !messageItem.getMailbox().isOutbox() && !messageItem.getMailbox().isSearchMailbox();
    }

    public static boolean isSyncableFolder(Account3 folder) {
        return MessageStates.isSyncPending(folder);
    }

    public static boolean isUserFolder(Account3 folder) {
        return !folder.isSearchMailbox() && !folder.isDeletedItems();
    }

    public static boolean isRealFolder(Account3 folder) {
        // A null folder counts as not real instead of throwing.
        return folder != null && (!folder.isDrafts() && !folder.isOutbox());
    }

    public static String getFolderTypeKey(Account3 folder) {
        // A null folder keeps this empty string, since instanceof is false for null.
        String typeKey = "";
        if(folder instanceof SimpleItemListener){
            typeKey = "united_inbox";
        }else if(folder != null){
            // The checks run in this order and the first true one wins. So a folder that is both
            // an inbox and another type is keyed "inbox", and isOutboxType is tested before
            // isOutbox and maps to "parent".
            if(folder.isInbox()){
                typeKey = "inbox";
            }else if (folder.isArchive()){
                typeKey = "other";
            }else if(folder.isOutboxType()){
                typeKey = "parent";
            }else if(folder.isDrafts()){
                typeKey = "draft";
            }else if(folder.isOutbox()){
                typeKey = "outbox";
            }else if(folder.isSent()){
                typeKey = "sent";
            }else if(folder.isTrash()){
                typeKey = "trash";
            }else if(folder.isSpam()){
                typeKey = "junk";
            }else if(folder.isSearchMailbox()){
                typeKey = "search";
            }else{
                typeKey = "unknown";
            }
        }

        return typeKey;
    }
}
