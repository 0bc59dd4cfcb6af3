package com.eldaren.email.sync.model;

/**
 * Loading callbacks of the mail store: onChanged once the accounts are in the store, then
 * onAccountLoaded and onEntityLoaded while they are built, and onBuildFinished at the end.
 */
public interface TaskListener{
    void onChanged();
    void onAccountLoaded(Folder folder);
    void onEntityLoaded(Message2 message);
    void onBuildFinished();
}
