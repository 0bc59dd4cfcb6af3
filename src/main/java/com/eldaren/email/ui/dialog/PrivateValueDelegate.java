/*
 * Supplies the alias that the certificate picker should check when it first builds its rows.
 */
package com.eldaren.email.ui.dialog;

public interface PrivateValueDelegate {
    String getSelectedAlias();
}
