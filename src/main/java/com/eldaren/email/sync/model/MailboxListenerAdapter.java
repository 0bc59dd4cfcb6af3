/*
 * Abstract adapter that keeps a Thread root through Holder. The generic EntityListener callbacks
 * cast to Thread and forward to the empty Thread hooks, while the empty MessageItem hooks are
 * never called from this class.
 */
package com.eldaren.email.sync.model;

public abstract class MailboxListenerAdapter extends Holder<Thread> implements EntityListener {
    // generic callbacks dispatch crosswise to the typed ones
    @Override
    public void onAdded(Observable2 obj) {
        onRemoved((Thread) obj);
    }
    
    @Override
    public void onRemoved(Observable2 obj) {
        onAdded((Thread) obj);
    }

    public MailboxListenerAdapter(Thread root) {
        super(root);
    }

    public void onAdded(Thread obj) {

    }
    
    public void onRemoved(Thread obj) {
        
    }

    public void onAdded(MessageItem item) {

    }

    public void onRemoved(MessageItem item) {

    }
}
