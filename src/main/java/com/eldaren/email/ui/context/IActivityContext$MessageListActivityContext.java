package com.eldaren.email.ui.context;

import android.support.v7.widget.AppCompatSpinner;

import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.ui.list.ListCategory;

/**
 * Adds the current account and mailbox, the list category and the mode spinner for message list
 * screens.
 */
public interface IActivityContext$MessageListActivityContext extends IActivityContext$EmailActivityContext {
    IBaseMailbox getCurrentMailbox();

    IBaseAccount getCurrentAccount();

    ListCategory getListCategory();

    AppCompatSpinner getModeSpinner();
}
