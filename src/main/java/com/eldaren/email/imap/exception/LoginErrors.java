/*
 * Maps a server's login failure text to a LoginException for the IMAP protocol. FailResponseParser
 * matches the text and user. An exception type of 1 or 2 selects a specific failure carrying the
 * matched error id, and any other type, or no match, gives UNKNOWN with a null error id.
 */
package com.eldaren.email.imap.exception;

import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.LoginException.LoginFailure;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.common.FailInfo;
import com.eldaren.email.common.FailResponseParser;

public class LoginErrors {
    public static LoginException createLoginError(String rawText, String user) {
        FailInfo failInfo = FailResponseParser.getInstance().findImapLoginError(rawText, user);
        if (failInfo != null) {
            switch (failInfo.getExceptionType()) {
                // invalid user name or password
                case 1:
                    return new LoginException(user, LoginFailure.INVALID_USER_PASSWORD,
                            failInfo.getErrorId(), Protocol.IMAP);
                // IMAP access disabled on the server
                case 2:
                    return new LoginException(user, LoginFailure.PROTOCOL_DISABLE,
                            failInfo.getErrorId(), Protocol.IMAP);
            }
        }

        return new LoginException(user, LoginFailure.UNKNOWN,
                null, Protocol.IMAP);
    }
}
