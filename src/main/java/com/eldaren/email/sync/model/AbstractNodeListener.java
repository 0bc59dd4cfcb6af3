/*
 * Base listener bound to a Folder through Holder, with empty hooks for mailbox, summary and folder
 * events that subclasses override as needed.
 */
package com.eldaren.email.sync.model;

import java.util.Collection;

public abstract class AbstractNodeListener extends Holder<Folder> implements EntityListener {
    public AbstractNodeListener(Folder node) {
        super(node);
    }

    public void onMailboxAdded(Message2 child){

    }

    public void onMailboxesAdded(Collection<Message2> messages) {

    }

    public void onMailboxRemoved(Message2 child){

    }

    public void onSummaryAdded(EmailSummary child){

    }

    public void onSummariesRemoved(Collection<EmailSummary> children) {

    }

    public void onSummaryRemoved(EmailSummary child){

    }

    public void onSummariesAdded(Collection<EmailSummary> children) {

    }

    /**
     * Casts the parent to Folder, so any other Observable2 throws ClassCastException, then passes
     * it to onFolderRemoved.
     */
    @Override
    public void onAdded(Observable2 parent){
        onFolderRemoved((Folder) parent);
    }

    @Override
    public void onRemoved(Observable2 parent){
        onFolderAdded((Folder) parent);
    }

    public void onFolderAdded(Folder child){

    }

    public void onFolderRemoved(Folder child){

    }
}
