/*
 * Global access point for the message filter. A replacement implementation can be set, and a
 * DefaultEmailFilter is created lazily on first use when none has been set.
 */
package com.eldaren.email.filter;

import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.filter.impl.DefaultEmailFilter;
import com.eldaren.email.filter.information.EmailInformation;

public abstract class EmailFilter {
    private static EmailFilter instance;

    /**
     * Setting null makes the next getInstance create a new default.
     */
    public static synchronized void setInstance(EmailFilter filter) {
        instance = filter;
    }

    /**
     * Synchronized with setInstance on the class, so callers never see a half-assigned instance.
     */
    public static synchronized EmailFilter getInstance() {
        if(instance == null) {
            instance = new DefaultEmailFilter();
        }
        return instance;
    }

    public abstract void classify(IMessage message);

    public abstract EmailInformation getInformation(IMessage mail);

    public abstract String serialize(EmailInformation emailInformation);
}
