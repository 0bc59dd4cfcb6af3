/*
 * Base listener bound to an Account3 through Holder. It gives empty hooks for message, message
 * item, conversation, attachment, account, refresh and window events, so a subclass overrides only
 * what it handles. onAdded and onRemoved are the only methods with a body; they cast the parent to
 * Message2 and pass it to onMessageRemoved and onMessageAdded.
 */
package com.eldaren.email.sync.model;

import java.util.Collection;

public abstract class FolderListenerAdapter extends Holder<Account3> implements EntityListener {
    public FolderListenerAdapter(Account3 account) {
        super(account);
    }

    public void onMessageAdded(Message2 child){

    }

    public void onMessageRemoved(Message2 child){

    }

    public void onMessageItemAdded(MessageItem child){

    }

    public void onMessageItemsAdded(Collection<MessageItem> messageItems) {

    }

    public void onConversationAdded(Thread child){

    }

    public void onConversationsRemoved(Collection<Thread> children) {
    }

    public void onMessageItemRemoved(MessageItem child){

    }

    public void onMessageItemsRemoved(Collection<MessageItem> children) {

    }

    public void onConversationRemoved(Thread child){

    }

    public void onConversationsAdded(Collection<Thread> children) {

    }

    public void onMessageItemMoved(MessageItem child){

    }

    public void onConversationMoved(Thread child){

    }

    public void onAccountChanged(Account3 account) {

    }

    /**
     * A parent that is not a Message2 throws ClassCastException here, before any hook runs.
     */
    @Override
    public void onAdded(Observable2 parent) {
        onMessageRemoved((Message2) parent);
    }

    @Override
    public void onRemoved(Observable2 parent) {
        onMessageAdded((Message2) parent);
    }

    /**
     * Each refresh and window status hook gets a TaskState together with the Throwable that goes
     * with it; the empty bodies here ignore both.
     */
    public void onRefreshStatus(TaskState state, Throwable error) {

    }

    public void onWindowStatus(TaskState state, Throwable error) {

    }

    public void onRefreshProgress(Range range) {

    }

    public void onWindowProgress(Range range) {

    }

    public void onAttachmentAdded(Attachment attachment) {

    }

    public void onAttachmentRemoved(Attachment attachment) {

    }

    public void onConversationsMoved(Collection<Thread> threads) {

    }

    public void onMessageItemsMoved(Collection<MessageItem> items) {

    }

    /**
     * A combined view (Container2) reports that it has refreshed.
     */
    public void onRefresh(Container2 view) {

    }
}
