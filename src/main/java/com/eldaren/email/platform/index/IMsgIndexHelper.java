/*
 * Declares the operations that keep a message search index in step with stored messages and
 * accounts, and open per-account searchers.
 */
package com.eldaren.email.platform.index;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IMessage;

import java.io.IOException;

public interface IMsgIndexHelper {
    void deleteMessageIndex(IMessage message);
    void deleteAccountIndex(IAccount account);
    void updateMessageIndex(IMessage message);
    IMsgIndexSearcher createSearcher(IBaseAccount account) throws IOException;
}
