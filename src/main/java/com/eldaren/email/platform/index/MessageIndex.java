/*
 * Declares the operations that keep a searchable message index in step with stored messages and
 * accounts, and that open a searcher scoped to an account or store.
 */
package com.eldaren.email.platform.index;

import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MessageItem;

import java.io.IOException;

public interface MessageIndex {
    void addMessage(MessageItem message);
    void deleteMessage(MessageItem message);
    void deleteAccount(Folder account);
    void updateMessage(MessageItem message);
    MessageSearcher openSearcher(Container account) throws IOException;
}
