/*
 * Gives SecurityPolicy a fixed source of extra policy flags: every query method returns false and
 * every setter discards its argument, so nothing is stored between calls.
 */
package com.eldaren.email.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

class LegacyPolicyStub {
    /**
     * Both arguments are ignored and no field is kept, which is why the answers below cannot
     * change after a setter is called.
     */
    LegacyPolicyStub(DevicePolicyManager manager, ComponentName component) {

    }

    boolean isPasswordModeEnabled() {
        return false;
    }

    void setPasswordModeEnabled(boolean b) {
        
    }

    boolean isPasswordModeEnforced() {
        return false;
    }

    void setPasswordModeEnforced(boolean b) {
        
    }

    boolean isHistoryEnabled() {
        return false;
    }

    void setHistoryEnabled(boolean b) {
        
    }

    boolean isTimeoutEnabled() {
        return false;
    }

    void setTimeoutEnabled(boolean b) {
        
    }

    boolean isLockEnabled() {
        return false;
    }

    boolean isWipeEnabled() {
        return false;
    }

    boolean isEncryptionEnabled() {
        return false;
    }

    boolean isCameraEnabled() {
        return false;
    }
}
