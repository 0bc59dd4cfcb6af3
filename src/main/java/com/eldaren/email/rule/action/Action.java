/*
 * Contract for a rule's effect on a matching message, plus its type name.
 */
package com.eldaren.email.rule.action;

import com.eldaren.email.sync.model.MessageItem;

public interface Action {
    void onMatch(MessageItem item);
    String getType();
}
