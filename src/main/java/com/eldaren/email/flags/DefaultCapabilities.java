package com.eldaren.email.flags;

/**
 * The capabilities of the unmanaged app: no device management restricts it, so screen capture,
 * long press, sharing, saving and exporting are all allowed.
 */
class DefaultCapabilities implements Capabilities {
    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isManaged() {
        return false;
    }

    @Override
    public boolean allowsScreenCapture() {
        return !isManaged();
    }

    @Override
    public boolean allowsLongPress() {
        return !isManaged();
    }

    @Override
    public boolean isShareEnabled() {
        return !isManaged();
    }

    @Override
    public boolean isSaveSupported() {
        return isAvailable();
    }

    @Override
    public boolean canSaveImages() {
        return !isManaged();
    }

    @Override
    public boolean isSaveEnabled() {
        return !isManaged();
    }

    @Override
    public boolean canExportAttachments() {
        return !isManaged();
    }
}
