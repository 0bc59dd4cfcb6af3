/*
 * Turns a POP3 login failure message into a LoginException by asking FailResponseParser to
 * classify it for the account. Types 1, 2 and 3 map to invalid credentials, protocol disabled and
 * too many login attempts, each carrying the matched error id; no match or any other type gives
 * UNKNOWN with no error id.
 */
package com.eldaren.email.pop.error;

import com.eldaren.email.common.FailInfo;
import com.eldaren.email.common.FailResponseParser;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.d.protocol.Protocol;

public class PopLoginErrors {
    public static LoginException toLoginException(String errorMessage, String account) {
        FailInfo failInfo = FailResponseParser.getInstance().findPopLoginError(errorMessage, account);
        if(failInfo != null) {
            switch (failInfo.getExceptionType()) {
                case 1:
                    return new LoginException(account, LoginException.LoginFailure.INVALID_USER_PASSWORD,
                            failInfo.getErrorId(), Protocol.POP3);

                case 2:
                    return new LoginException(account, LoginException.LoginFailure.PROTOCOL_DISABLE,
                            failInfo.getErrorId(), Protocol.POP3);

                case 3:
                    return new LoginException(account, LoginException.LoginFailure.LOGIN_FAIL_TOO_MANY,
                            failInfo.getErrorId(), Protocol.POP3);
                default:
                    break;
            }
        }

        // Also reached from the default branch, so unrecognised types end here.
        return new LoginException(account, LoginException.LoginFailure.UNKNOWN, null, Protocol.POP3);
    }
}
