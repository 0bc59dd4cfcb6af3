/*
 * Minimal mail session contract: report status and drop the connection.
 */
package com.eldaren.email.send;

import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.smtp.error.LoginSecurityException;

import java.io.IOException;

public interface Session {
    /**
     * AbstractSession implements this by opening and then closing the session, returning a
     * two-element array whose first entry is the capability flags in decimal.
     */
    String[] getStatus() throws LoginException, MailException, StorageException, RemoteException2, ConfigException,
            ProtocolException2, BadResponseException, NoResponseException, PopServerException, PopParseException,
            LoginSecurityException, IOException ;
    /**
     * AbstractSession closes the connection here without calling releaseResources.
     */
    void disconnect();
}
