/*
 * Executor that parses each FETCH list into an EmailBean through the operator's uidFetchParser,
 * with no progress callback. Its constructor passes a null connection and callback, so connection
 * and operator must be assigned before execute runs.
 */
package com.eldaren.email.imap;

import com.eldaren.email.imap.elements.ImapList;
import com.eldaren.email.protocol.data.EmailBean;

import java.io.IOException;

/**
 * Uid fetch:
     * Parse:  message content
     */
    class MessageFetchExecutor extends UidFetchCmdExecutor<EmailBean> {
        @Override
        public EmailBean parseItem(String uid, ImapList fetchList)
                throws IOException {
            return parseEmailBean(uid, fetchList);
        }

        public EmailBean parseEmailBean(String uid, ImapList fetchList)
                throws IOException {
            return operator.uidFetchParser.parseMessage(uid, fetchList, null);
        }

        protected MessageFetchExecutor() {
            super(null, null);
        }

        JadeImapCmdOperator operator;
    }
