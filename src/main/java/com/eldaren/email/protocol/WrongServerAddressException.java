package com.eldaren.email.protocol;

import com.eldaren.email.api.exception.EmailException;

/**
 * Server地址不正确
 */
public class WrongServerAddressException extends EmailException {
}
