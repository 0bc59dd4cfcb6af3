package com.eldaren.email.imap.exception;

import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.AuthenticationException$ExceptionType;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.common.ErrorParseResult;
import com.eldaren.email.common.FailResponseParser;

/**
 * Maps IMAP login failure text to an AuthenticationException by using FailResponseParser's
 * classification of that text for the account.
 */
public class ImapLoginExceptionFactory {
    public static AuthenticationException createLoginException(String text, String account) {
        ErrorParseResult result = FailResponseParser.getInstance().parseImapLoginError(text, account);
        if (result != null) {
            // Type 1 maps to invalid user or password and type 2 to protocol disabled, both
            // keeping the parsed detail. A null result or any other type falls through to UNKNOWN
            // with no detail.
            switch (result.getType()) {
                case 1:
                    return new AuthenticationException(account, AuthenticationException$ExceptionType.INVALID_USER_PASSWORD, result.getDetail(), ProtocolType.IMAP);
                case 2:
                    return new AuthenticationException(account, AuthenticationException$ExceptionType.PROTOCOL_DISABLE, result.getDetail(), ProtocolType.IMAP);
            }
        }

        return new AuthenticationException(account, AuthenticationException$ExceptionType.UNKNOWN, null, ProtocolType.IMAP);
    }
}
