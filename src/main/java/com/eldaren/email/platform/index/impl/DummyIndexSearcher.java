/*
 * A searcher with no index behind it: every query returns an empty result and closing has no
 * effect.
 */
package com.eldaren.email.platform.index.impl;

import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.search.FieldQuery;
import com.eldaren.email.platform.index.IMsgIndexSearcher;

import java.util.Collections;
import java.util.List;

public class DummyIndexSearcher implements IMsgIndexSearcher {
    @Override
    public List<IMessage> search(FieldQuery query, int offset,
            int limit) {
        // The query, offset and limit are ignored; the list returned is the shared immutable empty
        // list, so callers must not add to it.
        return Collections.emptyList();
    }

    @Override
    public void close() {

    }
}
