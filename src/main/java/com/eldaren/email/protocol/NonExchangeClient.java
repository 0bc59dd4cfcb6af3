/*
 * Client contract for protocols other than Exchange; it adds an explicit open and close to
 * ProtocolClient's verify and disconnect.
 */
package com.eldaren.email.protocol;

import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.CertificationException;
import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.imap.exception.ImapCmdBadException;
import com.eldaren.email.imap.exception.ImapCmdFailException;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapParseException;
import com.eldaren.email.pop.exception.PopCmdFailException;
import com.eldaren.email.pop.exception.PopParseException;
import com.eldaren.email.smtp.exception.SmtpParseException;

import java.io.IOException;

/**
 * 客户端接口类
 */
public interface NonExchangeClient extends ProtocolClient {
    /**
     * Establishes an authenticated connection; the throws list spans IMAP, POP and SMTP failures,
     * so one signature serves every protocol client.
     */
    void open() throws AuthenticationException, CertificationException,
            OAuthAuthenticateException, ServerUnreachableException, StartTlsUnsupportedException,
            UserPasswordException, ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException,
            ImapParseException, PopCmdFailException, PopParseException, SmtpParseException, IOException;

    /**
     * Ends the session with no checked exceptions; in AbsNonExchangeClient it does nothing when
     * not open.
     */
    void close();
}
