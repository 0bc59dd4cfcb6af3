package com.eldaren.email.sync.model;

/**
 * Handed to Folder.setSettings; onReady is called once the account can be provisioned.
 */
public interface ProvisionCallback {
    void onReady();
}
