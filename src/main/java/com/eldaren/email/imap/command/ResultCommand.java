/*
 * Abstract listener base for commands that produce a typed result; isBlocking returns true unless
 * a subclass overrides it.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.imap.response.ResponseListenerAdapter;

public abstract class ResultCommand<T> extends ResponseListenerAdapter {

    public boolean isBlocking() {
        return true;
    }

    public abstract void reset();

    public abstract T getResult();
}
