/*
 * Callback for key store changes, given the affected host or null.
 */
package com.eldaren.email.security;

public interface AppKeyStoreManager$KeyStoreUpdateObserver {
    void onKeyStoreUpdated(String hostName);
}
