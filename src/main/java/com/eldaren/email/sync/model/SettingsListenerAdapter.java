/*
 * Keeps a Recipient root through Holder and adapts the generic EntityListener callbacks onto
 * Recipient-typed hooks with empty bodies, which subclasses override as needed. The generic
 * callbacks cast their argument, so a non-Recipient argument throws ClassCastException.
 */
package com.eldaren.email.sync.model;

public abstract class SettingsListenerAdapter extends Holder<Recipient> implements EntityListener {
    // generic callbacks dispatch crosswise to the typed ones
    @Override
    public void onAdded(Observable2 obj) {
        onRemoved((Recipient) obj);
    }

    @Override
    public void onRemoved(Observable2 obj) {
        onAdded((Recipient) obj);
    }

    public SettingsListenerAdapter(Recipient root) {
        super(root);
    }

    public void onAdded(Recipient obj) {
    }

    public void onRemoved(Recipient obj) {

    }
}
