package com.eldaren.email.platform.index.stub;

import com.eldaren.email.platform.index.MessageIndex;
import com.eldaren.email.platform.index.MessageSearcher;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MessageItem;

/**
 * Index that ignores every message and folder event, so nothing is ever indexed; each
 * openSearcher call returns a new EmptyReader, whatever the container.
 */
public class NoopCallback implements MessageIndex {
    @Override
    public void addMessage(MessageItem messageItem) {

    }

    @Override
    public void deleteMessage(MessageItem messageItem) {

    }

    @Override
    public void deleteAccount(Folder folder) {

    }

    @Override
    public void updateMessage(MessageItem messageItem) {

    }

    @Override
    public MessageSearcher openSearcher(Container container) {
        return new EmptyReader();
    }

}
