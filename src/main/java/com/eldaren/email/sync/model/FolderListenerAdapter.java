package com.eldaren.email.sync.model;

import java.util.Collection;

/**
 * Holds an Account3; every callback defaults to a no-op, so subclasses override only the events
 * they handle.
 */
public abstract class FolderListenerAdapter extends Holder<Account3> implements EntityListener {
    public FolderListenerAdapter(Account3 account) {
        super(account);
    }

    public void onMessageAdded(Message2 child){

    }

    public void onMessageRemoved(Message2 child){

    }

    public void onItemAdded(MessageItem child){

    }

    public void onItemsAdded(Collection<MessageItem> messageItems) {

    }

    public void onThreadAdded(Thread child){

    }

    public void onThreadsRemoved(Collection<Thread> children) {
    }

    public void onItemRemoved(MessageItem child){

    }

    public void onItemsChanged(Collection<MessageItem> children) {

    }

    public void onThreadRemoved(Thread child){

    }

    public void onThreadsChanged(Collection<Thread> children) {

    }

    public void onItemChanged(MessageItem child){

    }

    public void onThreadChanged(Thread child){

    }

    public void onAcountChanged(Account3 account) {

    }

    @Override
    public void onAdded(Observable2 parent) {
        // parent must be a Message2, or the cast throws ClassCastException.
        onMessageRemoved((Message2) parent);
    }

    @Override
    public void onRemoved(Observable2 parent) {
        onMessageAdded((Message2) parent);
    }

    /**
     * Both task hooks receive the TaskState together with a Throwable; neither does anything by
     * default.
     */
    public void onTaskStateChanged(TaskState state, Throwable error) {

    }

    public void onTaskError(TaskState state, Throwable error) {

    }

    public void onRangeAdded(Range range) {

    }

    public void onRangeRemoved(Range range) {

    }

    public void onAttachmentAdded(Attachment attachment) {

    }

    public void onAttachmentRemoved(Attachment attachment) {

    }

    public void onThreadsUpdated(Collection<Thread> threads) {

    }

    public void onItemsUpdated(Collection<MessageItem> items) {

    }
}
