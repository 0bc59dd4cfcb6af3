/*
 * Declares one accessor through which a host supplies its ListType.
 */
package com.eldaren.email.ui.reader;

import com.eldaren.email.ui.list.ListType;

public interface ListHost {
    ListType getItemList();
}
