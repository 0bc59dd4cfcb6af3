/*
 * Body cache that keeps nothing: both reads return null for any id, and both writes discard the
 * value, so a read after a write still gives null.
 */
package com.eldaren.email.platform.persistence.impl;

import com.eldaren.email.platform.persistence.IBodyCache;

public class DummyBodyCache implements IBodyCache {

    @Override
    public String readBody(long messageId) {
        return null;
    }

    @Override
    public void writeBody(long messageId, String value) {
    }

    @Override
    public String readCachedBody(long messageId) {
        return null;
    }

    @Override
    public void writeCachedBody(long messageId, String value) {
    }
}
