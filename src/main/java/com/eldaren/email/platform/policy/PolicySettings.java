package com.eldaren.email.platform.policy;

/**
 * Policy settings that PolicyManager holds beside its checker.
 */
public interface PolicySettings {
}
