/*
 * Holds one shared index helper and forwards each index operation to it unchanged, so callers
 * reach whichever implementation was installed last. Callers obtain it through getInstance, which
 * falls back to a DummyIndexHelper if setHelper never ran.
 */
package com.eldaren.email.platform.index;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.platform.index.impl.DummyIndexHelper;

import java.io.IOException;

public class IndexUtility implements IMsgIndexHelper {
    private static IndexUtility instance = null;

    private IMsgIndexHelper helper = null;

    private IndexUtility(IMsgIndexHelper helper) {
        this.helper = helper;
    }

    /**
     * Builds a new wrapper instead of changing the field, so instances fetched earlier keep
     * delegating to the previous helper.
     */
    public static synchronized void setHelper(IMsgIndexHelper helper) {
        instance = new IndexUtility(helper);
    }

    public static IndexUtility getInstance() {
        // A later setHelper call still replaces this default.
        if (null == instance) {
            instance = new IndexUtility(new DummyIndexHelper());
        }

        return instance;
    }

    @Override
    public void deleteMessageIndex(IMessage message) {
        helper.deleteMessageIndex(message);
    }

    @Override
    public void deleteAccountIndex(IAccount account) {
        helper.deleteAccountIndex(account);
    }

    @Override
    public void updateMessageIndex(IMessage message) {
        helper.updateMessageIndex(message);
    }

    @Override
    public IMsgIndexSearcher createSearcher(IBaseAccount account) throws IOException {
        return helper.createSearcher(account);
    }
}
