package com.eldaren.email.ui.base;

/**
 * A presenter of a view/presenter contract: its view reports the user's confirm and cancel.
 */
public interface Callback {
    void onConfirm();

    void onCancel();
}
