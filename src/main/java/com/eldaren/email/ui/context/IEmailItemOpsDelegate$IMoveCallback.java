/*
 * Receives the prepared move task; the implementer decides when it runs.
 */
package com.eldaren.email.ui.context;

public interface IEmailItemOpsDelegate$IMoveCallback {
    void onMove(Runnable writer);
}
