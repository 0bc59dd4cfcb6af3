package com.eldaren.email.platform.security.noop;

import com.eldaren.email.platform.security.SecurityPolicy;

/**
 * The policy used until a platform one is installed: like the other no-op parts, it grants
 * nothing, so every check answers false.
 */
public class NoOpSecurityPolicy implements SecurityPolicy {
    @Override
    public boolean isCertificateStoreReady() {
        return false;
    }

    @Override
    public boolean isPolicyEnforced() {
        return false;
    }

    @Override
    public boolean isDeviceSecured() {
        return false;
    }

    @Override
    public boolean isKeyStoreLocked() {
        return false;
    }
}
