/*
 * Base listener bound to a MessageItem through Holder, with empty summary and item hooks. onAdded
 * casts the parent to MessageItem and hands it to onItemRemoved; onRemoved hands it to
 * onItemAdded.
 */
package com.eldaren.email.sync.model;

public abstract class MessageListenerAdapter extends Holder<MessageItem> implements EntityListener {
    public MessageListenerAdapter(MessageItem item) {
        super(item);
    }

    public void onSummaryAdded(EmailSummary child){

    }

    public void onSummaryRemoved(EmailSummary child){

    }

    public void onItemAdded(MessageItem child){

    }

    public void onItemRemoved(MessageItem child){

    }

    @Override
    public void onAdded(Observable2 parent) {
        onItemRemoved((MessageItem) parent);
    }

    @Override
    public void onRemoved(Observable2 parent) {
        onItemAdded((MessageItem) parent);
    }
}
