package com.eldaren.email.platform.index.stub;

import com.eldaren.email.platform.index.MessageIndex;
import com.eldaren.email.platform.index.MessageSearcher;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MessageItem;

/**
 * Index that ignores every message and folder event, so nothing is ever indexed; each
 * createSearcher call returns a new EmptyReader, whatever the container.
 */
public class NoopCallback implements MessageIndex {
    @Override
    public void onAdded(MessageItem messageItem) {

    }

    @Override
    public void onRemoved(MessageItem messageItem) {

    }

    @Override
    public void onFolderChanged(Folder folder) {

    }

    @Override
    public void onUpdated(MessageItem messageItem) {

    }

    @Override
    public MessageSearcher createSearcher(Container container) {
        return new EmptyReader();
    }

}
