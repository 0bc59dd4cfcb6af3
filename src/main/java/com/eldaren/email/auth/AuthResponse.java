/*
 * An authentication failure that carries a numeric code; when no error type is given it falls back
 * to FAIL_RESPONSE.
 */
package com.eldaren.email.auth;

import com.eldaren.email.send.SendMailError;

public class AuthResponse extends SendMailError {
    private int code;

    public AuthResponse(String sender, ErrorType type, String description,
            int code) {
        super(sender, type == null ? ErrorType.FAIL_RESPONSE : type,
                description);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
