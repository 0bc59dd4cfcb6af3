/*
 * Filtering contracts: a generic accept test with a banner flag, and a MessageItem filter that
 * also receives a Listener callback taking a message and its Container.
 */
package com.eldaren.email.notification;

import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.MessageItem;

public interface Filter2<T> {
    boolean accept(T object, boolean banner);

    public interface Listener{
        void apply(MessageItem message, Container box);
    }

    public interface ItemFilter{
        boolean accept(MessageItem object, boolean banner, Listener listener);
    }
}
