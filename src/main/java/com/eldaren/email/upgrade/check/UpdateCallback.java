/*
 * Receives an update check's start, its error code and message, or its parsed result.
 */
package com.eldaren.email.upgrade.check;

public abstract class UpdateCallback {
    public abstract void onStart();
    public abstract void onError(int errorCode, String errorMsg);
    public abstract void onSuccess(UpdateInfo upgradeInfo);
}
