package com.eldaren.email.sync.event;

import com.eldaren.email.sync.model.Folder;

/**
 * Every callback is an empty no-op, so subclasses override only the login events they need.
 */
public class EventListenerAdapter implements SyncListener{
    @Override
    public void onStart(){}

    @Override
    public void onAccountCreated(Folder folder){}

    @Override
    public void onAccountExists(Folder folder){}

    @Override
    public void onPolicyEnforced(Folder folder){}

    @Override
    public void onPolicyError(Folder folder){}

    @Override
    public void onRemoteAdminRequired(){}

    @Override
    public void onError(MailError error){}

    @Override
    public void onLoginSuccess(Folder folder){}
}
