/*
 * Authentication failure naming a disabled server, built by wrapping another
 * AuthenticationException that becomes its cause.
 */
package com.eldaren.email.api.exception;

public class ServerDisabledException extends AuthenticationException {

    private String disabledServer;

    public ServerDisabledException(AuthenticationException fe, String disabledServer) {
        // Copies message, detail and protocol from fe; its category is not copied and stays
        // UNKNOWN.
        super(fe.getMessage(), fe, fe.getDetail(), fe.getProtocol());
        this.disabledServer = disabledServer;
    }

    public String getDisabledServer() {
        return disabledServer;
    }

}
