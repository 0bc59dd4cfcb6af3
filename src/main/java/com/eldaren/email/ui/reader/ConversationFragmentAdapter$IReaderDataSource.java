package com.eldaren.email.ui.reader;

import com.eldaren.email.api.model.IEntityBase;

/**
 * Positions run from 0 to getCount() - 1. The adapter reads them afresh on every call and keeps no
 * copy.
 */
public interface ConversationFragmentAdapter$IReaderDataSource {
    int getCount();

    IEntityBase getEntity(int position);
}
