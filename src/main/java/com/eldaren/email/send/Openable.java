/*
 * Session with an explicit open and close; in AbstractSession, open checks credentials and creates
 * the connection, and close releases subclass resources.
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

public interface Openable extends Session {
    /**
     * IMAP, POP and SMTP exception types are all declared on this one signature, so a caller must
     * handle each of them whichever session it holds.
     */
    void open() throws LoginException, MailException, StorageException, RemoteException2, ConfigException,
            ProtocolException2, BadResponseException, NoResponseException, PopServerException, PopParseException,
            LoginSecurityException, IOException ;
    void close();
}
