/*
 * An AuthFailureException that also records the kind of login or reply failure and an optional
 * detail string, which getTag returns in place of the inherited tag.
 */
package com.eldaren.email.smtp.error;

public class LoginResult extends AuthFailureException {
	ErrorType errorType;
	String detail;

	public enum ErrorType {
		INVALID_USER_PASSWORD,
		PROTOCOL_DISABLE,//协议disable
		LOGIN_FAIL_TOO_MANY,//登录尝试次数太多
		ERROR_RESPONSE,//不能重试的错误
		FAIL_RESPONSE,//可以重试的失败响应
		CONTENT_ERROR_RESPONSE,
		EXCEED_SIZE_LIMIT//超过收发件大小限制
	}

	public LoginResult(String message, ErrorType errorType, String detail) {
		super(message);
		this.errorType = errorType;
		this.detail = detail;
	}

	@Override
	public String getTag() {
		return detail;
	}

	public ErrorType getErrorType() {
		return errorType;
	}
}
