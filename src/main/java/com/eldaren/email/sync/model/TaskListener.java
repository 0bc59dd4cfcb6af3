package com.eldaren.email.sync.model;

/**
 * Four task callbacks; nothing here enforces that onStart comes before onFolder or onMessage.
 */
public interface TaskListener{
    void onStart();
    void onFolder(Folder folder);
    void onMessage(Message2 message);
    void onStop();
}
