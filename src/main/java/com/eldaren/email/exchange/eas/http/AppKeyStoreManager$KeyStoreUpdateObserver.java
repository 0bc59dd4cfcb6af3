/*
 * Callback that receives the host name after AppKeyStoreManager stores certificates trusted for
 * it.
 */
package com.eldaren.email.exchange.eas.http;

public interface AppKeyStoreManager$KeyStoreUpdateObserver {
    void onKeyStoreUpdated(String host);
}
