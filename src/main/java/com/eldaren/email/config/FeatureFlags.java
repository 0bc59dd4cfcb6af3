package com.eldaren.email.config;

/**
 * Switches of the reader's message expansion, read when a conversation opens: by default
 * messages auto-expand on an unmetered connection and locked messages stay collapsed.
 */
public final class FeatureFlags {
    public static final boolean disableAutoExpand = false;
    public static final boolean expandLockedMessages = false;

    private FeatureFlags() {
    }
}
