/*
 * Static helpers over the shared MailStore singleton, keeping no state of their own. They look up
 * a tag by email address, list every tag, filter tags by text and sort them with the caller's
 * comparator, test whether a string is blank, and gather messages from all folders that support a
 * tag.
 */
package com.eldaren.email.mailutil;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AccountLookup {
    public static Tag getAccount(String accountName) throws EntityException {
        return MailStore.getInstance().findContactByEmail(accountName);
    }

    public static Collection<? extends Tag> getAllAccounts () {
        return MailStore.getInstance().getTags();
    }
    
    /**
     * Null search text gives an empty list and skips sorting. Otherwise only tags whose matches
     * accepts s are kept, and they are sorted in place with c.
     */
    public static List<Tag> searchAccounts(CharSequence s, Comparator<Tag> c) {
        List<Tag> filteredList = new ArrayList<Tag>();
        if (s == null) return filteredList;
        for (Tag account : getAllAccounts()) {
            if (account.matches(s)) filteredList.add(account);
        }
        Collections.sort(filteredList, c);
        return filteredList;
    }
    /**
     * True only when s has at least one non-whitespace character, so "  " trims to an empty string
     * and gives false.
     */
    public static boolean hasText(String s) {
        return !TextUtils2.isEmpty(s) && !TextUtils2.isEmpty(s.trim());
    }
    /**
     * A null account gives an empty list. Otherwise the result holds, in folder order, every
     * message of every folder from getAccounts whose supports accepts the account.
     */
    public static List<MessageItem> getMessagesForAccount(Tag account) {
        List<MessageItem> messages = new ArrayList<MessageItem>();
        if (account == null) return messages;
        for (Folder tag : MailStore.getInstance().getAccounts()) {
            for (MessageItem message : tag.getMessageList()) {
                if (message.supports(account)) messages.add(message);
            }
        }
        return messages;
    }
}
