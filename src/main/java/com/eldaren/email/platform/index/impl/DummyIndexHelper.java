/*
 * A do-nothing message index: the update and delete calls return without acting, and every
 * searcher it creates is a DummyIndexSearcher, so searches against it come back empty.
 */
package com.eldaren.email.platform.index.impl;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.platform.index.IMsgIndexHelper;
import com.eldaren.email.platform.index.IMsgIndexSearcher;

public class DummyIndexHelper implements IMsgIndexHelper {
    @Override
    public void deleteMessageIndex(IMessage message) {}

    @Override
    public void deleteAccountIndex(IAccount account) {}

    @Override
    public void updateMessageIndex(IMessage message) {}

    @Override
    public IMsgIndexSearcher createSearcher(IBaseAccount account) {
        // Each call builds a new searcher object; none is reused or shared between accounts.
        return new DummyIndexSearcher();
    }
}
