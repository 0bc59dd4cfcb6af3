/*
 * Defines how credentials are obtained for sending a message, with steps reported to a listener.
 * Credentials is an immutable username and password pair.
 */
package com.eldaren.email.auth;

import com.eldaren.email.contact.StepProgressListener;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.send.MessageBody;

import java.io.IOException;

public interface Authenticator {
    /**
     * Failures may be thrown as AuthResponse, which adds a numeric code to the error type and
     * description.
     */
    Credentials authenticate(MessageBody mailMessage,
            StepProgressListener listener) throws StorageException,
            RemoteException2, AuthResponse, IOException;

    void clear();

    public static class Credentials{
        private final String username;
        private final String password;

        public Credentials(final String username, final String password) {
            this.username = username;
            this.password = password;
        }
        public String getUsername() {
            return username;
        }
        public String getPassword() {
            return password;
        }
    }

}
