package com.eldaren.email.ui.reader.multiple;

import com.eldaren.email.ui.reader.widget.MessageSnippetView$IMessageSnippetViewDelegate;
import com.eldaren.email.ui.reader.widget.MessageView$IMessageViewDelegate;
import com.eldaren.email.ui.reader.widget.SuperCollapsedBlockView$ISuperCollapsedBlockViewDelegate;

/**
 * One object serves as the snippet, message and collapsed block view delegate set in
 * onBindViewHolder.
 */
public interface ConversationAdapter$IConversationAdapterDelegate extends MessageSnippetView$IMessageSnippetViewDelegate, MessageView$IMessageViewDelegate, SuperCollapsedBlockView$ISuperCollapsedBlockViewDelegate {
}
