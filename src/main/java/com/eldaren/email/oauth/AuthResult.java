/*
 * Holds one token response, fixed at construction: access and refresh tokens, lifetime in seconds
 * and token type. It also holds a list of account addresses, set afterwards through setEmails. The
 * constructor is package-private, so only code in this package, such as the token parser, creates
 * instances.
 */
package com.eldaren.email.oauth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AuthResult implements Serializable {
    public List<String> emails;
    public final String accessToken;
    public final String refreshToken;
    public final int expiresIn;
    public final String tokenType;

    AuthResult(String accessToken, String refreshToken, int expiresIn, String tokenType) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.tokenType = tokenType;
    }

    public void setEmails(String email) {
        emails = Collections.singletonList(email);
    }

    public void setEmails(List<String> email) {
        // Copies the argument, so later changes to the caller's list don't reach this result.
        this.emails = new ArrayList<>(email);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AuthResult:\n");
        sb.append("access token >>> ").append(accessToken).append("\n");
        sb.append("refresh token >>> ").append(refreshToken).append("\n");
        sb.append("expires in seconds >>> ").append(expiresIn).append("\n");
        sb.append("token type >>> ").append(tokenType).append("\n");
        sb.append("email >>> ").append(emails).append("\n");
        return sb.toString();
    }
}
