/*
 * Converts a LoginResult into a SendMailError, keeping its message and tag and mapping its error
 * type onto the inherited ErrorType.
 */
package com.eldaren.email.smtp.error;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.send.SendMailError;

public class LoginResultException extends SendMailError {
	public LoginResultException(String response, ErrorType errorType, String detail) {
		super(response, errorType, detail);
	}

	public LoginResultException(LoginResult result) {
		this(result.getMessage(), mapErrorType(result), result.getTag());
	}

	/**
	 * Kinds that exist on both sides map by name. The three login-only kinds, and any other value,
	 * are logged and keep the starting value ERROR_RESPONSE.
	 */
	private static ErrorType mapErrorType(LoginResult result){
		ErrorType errorType = ErrorType.ERROR_RESPONSE;
		switch (result.getErrorType()) {
			case ERROR_RESPONSE:
				errorType = ErrorType.ERROR_RESPONSE;
				break;
			case FAIL_RESPONSE:
				errorType = ErrorType.FAIL_RESPONSE;
				break;
			case CONTENT_ERROR_RESPONSE:
				errorType = ErrorType.CONTENT_ERROR_RESPONSE;
				break;
			case EXCEED_SIZE_LIMIT:
				errorType = ErrorType.EXCEED_SIZE_LIMIT;
				break;
			case INVALID_USER_PASSWORD:
			case PROTOCOL_DISABLE:
			case LOGIN_FAIL_TOO_MANY:
			default:
				Logger2.d("MailClient", "在非登录命令中出现了登录异常响应");
				break;
		}
		
		return errorType;
	}
}
