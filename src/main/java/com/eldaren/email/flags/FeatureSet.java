/*
 * Declares boolean feature queries: overall and per-user enablement, debugging, support,
 * restriction and adding accounts.
 */
package com.eldaren.email.flags;

public interface FeatureSet {
    boolean isEnabled();

    boolean isEnabledFor(String user);

    boolean isDebuggable();

    boolean isSupported();

    boolean isRestricted();

    boolean allowsAddAccount();

    boolean isAddAccountEnabled();
}
