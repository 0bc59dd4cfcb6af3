/*
 * Executor that turns each FETCH list into a pair of uid and size through the operator's
 * uidFetchParser.parseSizeEntry. It is built with a null connection and callback, and operator
 * must be set before any item is parsed.
 */
package com.eldaren.email.imap;

import android.util.Pair;
import com.eldaren.email.imap.elements.ImapList;

    /**
     * Read the size of email message. and return Pair<uid, size>
     */
    class MessageSizeFetchExecutor extends UidFetchCmdExecutor<Pair<String, Integer>> {
        @Override
        public Pair<String, Integer> parseItem(String uid,
                ImapList fetchList) {
            return parseCountedPair(uid, fetchList);
        }

        public Pair<String, Integer> parseCountedPair(String uid,
                ImapList fetchList) {
            return operator.uidFetchParser.parseSizeEntry(uid, fetchList);
        };

        protected MessageSizeFetchExecutor() {
            super(null, null);
        }

        JadeImapCmdOperator operator;
    }
