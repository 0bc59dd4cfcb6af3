package com.eldaren.email.sync.event;

import com.eldaren.email.sync.model.Folder;

/**
 * Login progress callbacks; EventListenerAdapter gives no-op defaults for all eight.
 */
public interface SyncListener{
    void onStart();

    void onAccountCreated(Folder folder);

    void onAccountExists(Folder folder);

    void onPolicyEnforced(Folder folder);

    void onPolicyError(Folder folder);

    void onLoginSuccess(Folder folder);

    void onRemoteAdminRequired();

    /**
     * The error may carry a non-positive code, for which isError() is false.
     */
    void onError(MailError error);
}
