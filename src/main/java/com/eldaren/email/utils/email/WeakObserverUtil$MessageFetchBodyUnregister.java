/*
 * Unregister action that removes the passed request observer from the fetch-body observers of the
 * Message held in its message field.
 */
package com.eldaren.email.utils.email;

import com.eldaren.email.model.Message;
import com.eldaren.email.model.WeakRequestObserver;
import com.eldaren.email.model.WeakRequestObserver$Unregister;

class WeakObserverUtil$MessageFetchBodyUnregister implements WeakRequestObserver$Unregister {

    private Message message;

    @Override
    public void unregister(WeakRequestObserver observer) {
        message.removeFetchBodyObserver(observer);
    }

}
