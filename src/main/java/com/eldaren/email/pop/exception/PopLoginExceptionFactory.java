/*
 * Turns a failed POP3 login response into an AuthenticationException tagged with the POP3
 * protocol. The shared FailResponseParser classifies the response for the given user. Its codes
 * map as follows: 1 gives an invalid user or password, 2 gives protocol disabled and 3 gives too
 * many login failures, and each carries the parser's detail.
 */
package com.eldaren.email.pop.exception;

import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.common.ErrorParseResult;
import com.eldaren.email.common.FailResponseParser;

public class PopLoginExceptionFactory {

    public static AuthenticationException fromResponse(String userName, String response) {
        ErrorParseResult errorHint = FailResponseParser.getInstance().parsePopLoginError(userName, response);
        if (errorHint != null) {
            switch (errorHint.getErrorCode()) {
                case 1:
                    return new AuthenticationException(response, AuthenticationException.ExceptionType.INVALID_USER_PASSWORD, errorHint.getDetail(), ProtocolType.POP3);
                case 2:
                    return new AuthenticationException(response, AuthenticationException.ExceptionType.PROTOCOL_DISABLE, errorHint.getDetail(), ProtocolType.POP3);
                case 3:
                    return new AuthenticationException(response, AuthenticationException.ExceptionType.LOGIN_FAIL_TOO_MANY, errorHint.getDetail(), ProtocolType.POP3);
                default:
                    break;
            }
        }
        // Reached when the parser returns null or a code other than 1 to 3; the raw response is
        // kept, the type is UNKNOWN, and no detail is attached.
        return new AuthenticationException(response, AuthenticationException.ExceptionType.UNKNOWN,  null, ProtocolType.POP3);
    }
}
