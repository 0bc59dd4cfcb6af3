package com.eldaren.email.ui.reader;

import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.ui.list.ListCategory;

/**
 * Exposes the list category and account a conversation is read under.
 */
public interface ConversationContext {
    ListCategory getCategory();

    IBaseAccount getAccount();
}
