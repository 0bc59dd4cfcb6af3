package com.eldaren.email.api.model;

/**
 * Server settings of an account: address, port, path, security, OAuth, and the check that
 * validates them.
 */
public interface IHostAuth {
    String getServer();

    String getPath();

    int getTimeout();

    boolean isOAuth();

    String getClientId();

    int getMaxConnections();

    boolean useSsl();

    void validate(ValidateCallback callback);

    /**
     * Told whether the settings were accepted by the server.
     */
    interface ValidateCallback {
        void onValidateSucceeded();

        void onValidateFailed(ValidateResult result);
    }

    String getDisplayName();

    String getLogin();

    void copyFrom(IHostAuth source);
}
