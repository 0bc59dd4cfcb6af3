/*
 * Base for mail-sending failures, carrying a type that says which kind of failure response or
 * content problem occurred.
 */
package com.eldaren.email.protocol;

import com.eldaren.email.api.exception.EmailException;

/**
 * 邮件发送异常的抽象类
 */
public abstract class SendException extends EmailException {

    public enum ExceptionType {
        ERROR_RESPONSE, //输出错误回包
        FAIL_RESPONSE,   //输出失败回包
        CONTENT_ERROR_RESPONSE, //邮件数据不正确
        EXCEED_SIZE_LIMIT    //超过大小限制
    }

    private final ExceptionType type;
    /**
     * The third argument goes to EmailException together with the message.
     */
    public SendException(String error, ExceptionType type, String responseOrLogBack) {
        super(error, responseOrLogBack);
        this.type = type;
    }

    public ExceptionType getType() {
        return type;
    }
}
