/*
 * Classifies an SMTP reply into a LoginResult, which is returned rather than thrown. A
 * host-specific FailResponseParser match picks the error type and tag; without one, the reply's
 * transient flag decides.
 */
package com.eldaren.email.smtp.error;

import com.eldaren.email.common.FailInfo;
import com.eldaren.email.common.FailResponseParser;
import com.eldaren.email.smtp.SmtpCommands.SmtpCommand;
import com.eldaren.email.smtp.SmtpResponse;

public class LoginChecker {
	public static LoginResult fromResponse(String host, SmtpResponse response, SmtpCommand lastCommand) {
		// The lookup key uses lastCommand.ordinal(), so reordering the SmtpCommand constants
		// changes which parser entries match.
		FailInfo failInfo = FailResponseParser.getInstance().findErrorResponse(host, response.getCode(), lastCommand.ordinal(), response.getFirstLine());

		if (failInfo != null) {
			// exception type codes reported by the fail response parser
			switch (failInfo.getExceptionType()) {
				case 1:
					return new LoginResult(response.toString(), LoginResult.ErrorType.INVALID_USER_PASSWORD, failInfo.getErrorId());
				case 2:
					return new LoginResult(response.toString(), LoginResult.ErrorType.PROTOCOL_DISABLE, failInfo.getErrorId());
				case 3:
					return new LoginResult(response.toString(), LoginResult.ErrorType.LOGIN_FAIL_TOO_MANY, failInfo.getErrorId());
				case 4:
					return new LoginResult(response.toString(), LoginResult.ErrorType.ERROR_RESPONSE, failInfo.getErrorId());
				case 5:
					return new LoginResult(response.toString(), LoginResult.ErrorType.FAIL_RESPONSE, failInfo.getErrorId());
				case 6:
					return new LoginResult(response.toString(), LoginResult.ErrorType.CONTENT_ERROR_RESPONSE, failInfo.getErrorId());
				case 7:
					return new LoginResult(response.toString(), LoginResult.ErrorType.EXCEED_SIZE_LIMIT, failInfo.getErrorId());
				// An unknown type code counts as no match and falls through to the fallback below.
				default:
					break;
			}
		}

		// Fallback results carry a null tag; a transient reply becomes the retryable
		// FAIL_RESPONSE, and anything else becomes ERROR_RESPONSE.
		if (response.isTransientError()) {
			return new LoginResult(response.toString(), LoginResult.ErrorType.FAIL_RESPONSE, null);
		} else {
			return new LoginResult(response.toString(), LoginResult.ErrorType.ERROR_RESPONSE, null);
		}
	}
}
