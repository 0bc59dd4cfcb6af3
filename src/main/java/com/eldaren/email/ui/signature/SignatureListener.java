/*
 * Callback through which each signature row reports the item the user picked.
 */
package com.eldaren.email.ui.signature;

public interface SignatureListener {
    void onSignatureSelected(SignatureItem item);
}
