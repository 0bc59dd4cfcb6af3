/*
 * Keeps an Attachment root through Holder and adapts the generic EntityListener callbacks onto
 * Attachment-typed hooks with empty bodies, which subclasses override as needed. The generic
 * callbacks cast their argument, so a non-Attachment argument throws ClassCastException.
 */
package com.eldaren.email.sync.model;

public class FolderListenerAdapter2 extends Holder<Attachment> implements EntityListener {
    // generic callbacks dispatch crosswise to the typed ones
    @Override
    public void onAdded(Observable2 obj) {
        onRemoved((Attachment) obj);
    }

    @Override
    public void onRemoved(Observable2 obj) {
        onAdded((Attachment) obj);
    }

    public FolderListenerAdapter2(Attachment root) {
        super(root);
    }

    public void onAdded(Attachment obj) {
    }

    public void onRemoved(Attachment obj) {

    }
}
