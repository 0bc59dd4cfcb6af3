/*
 * Callbacks fired when a message is expanded; each call passes the message and its id.
 */
package com.eldaren.email.ui.reader.widget;

import com.eldaren.email.sync.model.MessageItem;

public interface ExpandListener {
    void onExpand(MessageItem messageItem, long messageId);
    void onExpandChanged(MessageItem messageItem, boolean isHeader, long messageId);
}
