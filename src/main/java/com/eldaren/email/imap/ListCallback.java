/*
 * Receives a path with one ImapModels.MessageInfo per call; ImapMailStore.idle takes this type.
 */
package com.eldaren.email.imap;

public interface ListCallback {
    void onList(String path, ImapModels.MessageInfo message);
}
