/*
 * Forwards every MessageIndex call to a delegate chosen at runtime, so callers reach indexing
 * through one static accessor whether or not a real index is installed.
 */
package com.eldaren.email.platform.index;

import com.eldaren.email.platform.index.stub.NoopCallback;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MessageItem;

import java.io.IOException;

public class IndexProxy implements MessageIndex {
    private static IndexProxy instance = null;

    private MessageIndex delegate;

    private IndexProxy(MessageIndex delegate) {
        this.delegate = delegate;
    }

    /**
     * Replaces the whole instance rather than the delegate, so references obtained earlier from
     * getInstance keep forwarding to the old delegate.
     */
    public synchronized static void setDelegate(MessageIndex delegate) {
        instance = new IndexProxy(delegate);
    }

    public synchronized static IndexProxy getInstance() {
        if (instance == null) {
            // Falls back to a NoopCallback delegate when setDelegate was never called.
            instance = new IndexProxy(new NoopCallback());
        }
        return instance;
    }

    @Override
    public void addMessage(MessageItem message) {
        delegate.addMessage(message);
    }

    @Override
    public void deleteMessage(MessageItem message) {
        delegate.deleteMessage(message);
    }

    @Override
    public void deleteAccount(Folder account) {
        delegate.deleteAccount(account);
    }

    @Override
    public void updateMessage(MessageItem message) {
        delegate.updateMessage(message);
    }

    @Override
    public MessageSearcher openSearcher(Container account) throws IOException {
        return delegate.openSearcher(account);
    }
}
