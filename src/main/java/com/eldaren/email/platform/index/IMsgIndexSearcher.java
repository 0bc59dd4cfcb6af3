/*
 * Declares a searcher that returns one page of messages matching a field query, plus a close
 * operation.
 */
package com.eldaren.email.platform.index;

import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.search.FieldQuery;

import java.io.IOException;
import java.util.List;

public interface IMsgIndexSearcher {
    List<IMessage> search(FieldQuery fieldQuery, int pageNo, int pageSize) throws IOException;
    void close();
}
