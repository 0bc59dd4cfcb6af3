/*
 * Carries out the account's pending operations by deleting messages on the POP server, taking the
 * operations from getAliases. The session is opened only when the list is not empty, each
 * operation's getMessageServerId is passed to deleteMessage, and the session is closed after the
 * last operation.
 */
package com.eldaren.email.sync.pop;

import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Operation;
import com.eldaren.email.pop.PopMailbox;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.sync.MessageGroupSyncJob;

import java.io.IOException;
import java.util.List;

public class OptionSyncTask extends MessageGroupSyncJob {
    public OptionSyncTask(Account2 account) {
        super(account);
    }

    @Override
    protected void fetchMessages() throws LoginException, MailException, StorageException, RemoteException2, ConfigException, ProtocolException2, BadResponseException, NoResponseException, PopServerException, PopParseException, StoreException, LoginSecurityException, IOException {
        List<Operation> options = getAccount().getAliases();

        if (!options.isEmpty()) {
            PopMailbox session = (PopMailbox) getTransport();
            // Failures from open are not caught here and leave fetchMessages, so no operation is
            // dispatched or given up.
            session.open();

            for (Operation option : options) {
                if (Logger2.debug) {
                    Logger2.logTo(Logger2.LogCategory.LOG, "opt: " + option.toString());
                }
                // Each operation settles on its own: true dispatches it, false gives it up, and
                // any exception is caught so retryOrGiveUp decides and the loop moves on.
                try {
                    if (session.deleteMessage(option.getMessageServerId())) {
                        option.dispatch();
                    } else {
                        option.giveUp();
                    }
                } catch (Exception e) {
                    option.retryOrGiveUp();
                }
            }
            session.close();
        }
    }
}
