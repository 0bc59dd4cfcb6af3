package com.eldaren.email.sync.model;

/**
 * Handed to Folder.setSettings; onReady is called once the account can be provisioned.
 */
public interface ProvisionCallback {
    void onReady();

    /**
     * Provisioning failed for another reason than the ones below.
     */
    void onProvisionError();

    /**
     * The server's policies must be applied on the device first.
     */
    void onProvisionEnforceRequired();

    /**
     * The server refused a device that cannot fully apply its policies.
     */
    void onProvisionFail();

    /**
     * A remote wipe was acknowledged, or a recheck ended.
     */
    void onWipeFinish();

    /**
     * The server rejected the credentials.
     */
    void onPasswordError();
}
