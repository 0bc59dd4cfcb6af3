package com.eldaren.email.exchange;

import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.exception.RetryException;
import com.eldaren.email.exchange.eas.sync.mail.SyncCommands;
import com.eldaren.email.exchange.eas.sync.mail.SyncResult2;
import com.eldaren.email.send.Session;

import java.io.IOException;

/**
 * An Exchange ActiveSync session. As a Session its status is what the server offers (protocol
 * versions and commands) and disconnecting shuts the client down.
 */
public interface EasApi extends Session {
    /**
     * The server's protocol versions, then its supported commands.
     */
    String[] getCredentials() throws IOException;

    /**
     * One Sync of an email folder: the server changes since the request's sync key.
     */
    SyncResult2 fetchSubscriptions(SyncCommands.SyncFetchRequest request) throws EasStatusException, RetryException, IOException;

    void shutdown();

    @Override
    default String[] getStatus() throws IOException {
        return getCredentials();
    }

    @Override
    default void disconnect() {
        shutdown();
    }
}
