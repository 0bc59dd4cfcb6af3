package com.eldaren.email.flags;

/**
 * The feature set of the unrestricted app: every feature is on, for every user and domain, and
 * accounts may be added.
 */
class DefaultFeatureSet implements FeatureSet {
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isEnabledFor(String user) {
        return isEnabled();
    }

    @Override
    public boolean isDebuggable() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isRestricted() {
        return false;
    }

    @Override
    public boolean allowsAddAccount() {
        return !isRestricted();
    }

    @Override
    public boolean isAddAccountEnabled() {
        return !isRestricted();
    }
}
