/*
 * Declares a paged message search plus close, which releases the index resources the searcher
 * holds.
 */
package com.eldaren.email.platform.index;

import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.fetch.FetchRequest;

import java.io.IOException;
import java.util.List;

public interface MessageSearcher {
    List<MessageItem> search(FetchRequest request, int offset, int count) throws IOException;
    void close() throws IOException;
}
