/*
 * Searcher with nothing to find: search returns the immutable Collections.emptyList() for any
 * request, offset or size, and close does nothing.
 */
package com.eldaren.email.platform.index.stub;

import com.eldaren.email.platform.index.MessageSearcher;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.fetch.FetchRequest;

import java.util.Collections;
import java.util.List;

public class EmptyReader implements MessageSearcher {
    @Override
    public List<MessageItem> search(FetchRequest request, int offset, int size) {
        return Collections.emptyList();
    }

    @Override
    public void close() {

    }
}
