package com.eldaren.email.flags;

/**
 * Capability checks shared through FeatureRegistry.getCapabilities(), one instance for the whole
 * app.
 */
public interface Capabilities {

    boolean isActive();

    boolean isAvailable();

    boolean isManaged();
}
