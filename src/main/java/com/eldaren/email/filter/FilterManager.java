/*
 * Holds the process-wide classifier that callers reach through getInstance. setInstance replaces
 * it, including with null.
 */
package com.eldaren.email.filter;

import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.normal.NormalFilter;

public abstract class FilterManager {
    private static FilterManager instance;

    public synchronized static void setInstance(FilterManager instance) {
        FilterManager.instance = instance;
    }

    /**
     * With no instance set, a NormalFilter is created and kept.
     */
    public synchronized static FilterManager getInstance() {
        if (instance == null) {
            instance = new NormalFilter();
        }
        return instance;
    }

    public abstract EmailInformation classify(MessageItem messageItem);

    /**
     * The serialize output is what parseTaggedInformation reads back from a message.
     */
    public abstract String serialize(EmailInformation information);
    public abstract EmailInformation parseTaggedInformation(MessageItem messageItem);
}
