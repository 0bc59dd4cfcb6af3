/*
 * Keeps one process-wide AuthenticatorFactory in a static field; getFactory returns null until
 * setFactory runs.
 */
package com.eldaren.email.auth;

public class AuthenticatorRegistry {
    private static AuthenticatorFactory factory;

    public static void setFactory(AuthenticatorFactory factory) {
        AuthenticatorRegistry.factory = factory;
    }

    public static AuthenticatorFactory getFactory() {
        return factory;
    }
}
