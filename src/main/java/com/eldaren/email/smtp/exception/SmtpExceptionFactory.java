/*
 * Turns a failed SMTP reply into an SmtpResponseException. The shared FailResponseParser reads the
 * raw reply text, the reply code, the command's enum ordinal and the reply's first line. Its
 * numeric result type picks the ExceptionType, and its message becomes the detail. If the parser
 * returns null or a type outside 1 to 7, the reply's own temporary-failure flag chooses between
 * FAIL_RESPONSE and ERROR_RESPONSE, with no detail. The exception message is always the parsed
 * response's toString, never the raw text.
 */
package com.eldaren.email.smtp.exception;

import com.eldaren.email.common.ErrorParseResult;
import com.eldaren.email.common.FailResponseParser;
import com.eldaren.email.smtp.SmtpCmdOperator.CommandType;
import com.eldaren.email.smtp.SmtpResponse;
import com.eldaren.email.smtp.exception.SmtpResponseException.ExceptionType;

/**
 * SMTP 错误响应工厂，根据错误提示文本和错误码构造ec异常。ec异常简单的分为失败和错误响应。
 */
public class SmtpExceptionFactory {
    public static SmtpResponseException create(String rawResponse, SmtpResponse response, CommandType commandType) {
        // The command is passed by ordinal, so reordering the CommandType constants changes the
        // value the parser receives.
        final ErrorParseResult parseResult = FailResponseParser.getInstance().parseSmtpError(rawResponse, response.getCode(), commandType.ordinal(), response.getFirstLine());
        if(parseResult != null) {
            // 解析结果类型码：1-7 依次对应 ExceptionType 中的各项
            switch (parseResult.getType()){
                case 1:
                    return new SmtpResponseException(response.toString(), ExceptionType.INVALID_USER_PASSWORD, parseResult.getMessage());
                case 2:
                    return new SmtpResponseException(response.toString(), ExceptionType.PROTOCOL_DISABLE, parseResult.getMessage());
                case 3:
                    return new SmtpResponseException(response.toString(), ExceptionType.LOGIN_FAIL_TOO_MANY, parseResult.getMessage());
                case 4:
                    return new SmtpResponseException(response.toString(), ExceptionType.ERROR_RESPONSE, parseResult.getMessage());
                case 5:
                    return new SmtpResponseException(response.toString(), ExceptionType.FAIL_RESPONSE, parseResult.getMessage());
                case 6:
                    return new SmtpResponseException(response.toString(), ExceptionType.CONTENT_ERROR_RESPONSE, parseResult.getMessage());
                case 7:
                    return new SmtpResponseException(response.toString(), ExceptionType.EXCEED_SIZE_LIMIT, parseResult.getMessage());
                default:
                    break;
            }
        }

        // Example: a null parse result on a temporary-failure reply gives FAIL_RESPONSE with a
        // null detail, so getErrorCode later returns null.
        if(response.isTemporaryFailure()) {
            return new SmtpResponseException(response.toString(), ExceptionType.FAIL_RESPONSE, null);
        }else{
            return new SmtpResponseException(response.toString(), ExceptionType.ERROR_RESPONSE, null);
        }
    }
}
