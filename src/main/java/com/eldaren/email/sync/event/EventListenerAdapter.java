package com.eldaren.email.sync.event;

import com.eldaren.email.sync.model.Folder;

/**
 * Every callback is an empty no-op, so subclasses override only the sync events they need.
 */
public class EventListenerAdapter implements SyncListener{
    @Override
    public void onStart(){}

    @Override
    public void onFolderStart(Folder folder){}

    @Override
    public void onFolderEnd(Folder folder){}

    @Override
    public void onFolderChanged(Folder folder){}

    @Override
    public void onFolderRemoved(Folder folder){}

    @Override
    public void onEnd(){}

    @Override
    public void onError(MailError error){}

    @Override
    public void onFolderUpdated(Folder folder){}
}
