/*
 * Supplies OAuth tokens to AccountConfig, which replaces its access and refresh tokens from each
 * non-null Token returned. Token carries the two tokens and an expiry value given at construction.
 */
package com.eldaren.email.send;

import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;

public interface TokenProvider {
    class Token{
        private String accessToken;
        private String refreshToken;
        private int expiresIn;

        public String getRefreshToken() {
            return refreshToken;
        }

        public String getAccessToken(){
            return this.accessToken;
        }

        public Token(String accessToken, String refreshToken, int expiresIn){
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresIn = expiresIn;
        }
    }

    /**
     * AccountConfig.refreshTokens passes its force flag as refresh; a null result leaves the
     * stored tokens unchanged.
     */
    public Token fetchToken(boolean refresh) throws StorageException, RemoteException2;
}
