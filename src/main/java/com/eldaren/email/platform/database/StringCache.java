/*
 * Process-wide singleton holding two independent android.util.LruCache maps from long id to
 * string, each capped at 10 entries; the first and second methods touch only their own cache.
 */
package com.eldaren.email.platform.database;

import android.util.LruCache;

public class StringCache implements StringCache2 {
    private static StringCache2 instance = new StringCache(10);

    public static StringCache2 getInstance() {
        return instance;
    }

    private LruCache<Long, String> firstCache;
    private LruCache<Long, String> secondCache;

    private StringCache(int max) {
        // A get miss returns null, and an 11th distinct id evicts the least recently used entry.
        // LruCache rejects a null string with NullPointerException.
        firstCache = new LruCache<>(max);
        secondCache = new LruCache<>(max);
    }

    @Override
    public String getFirst(long id) {
        return firstCache.get(id);
    }

    @Override
    public void putFirst(long id, String s) {
        firstCache.put(id, s);
    }

    @Override
    public String getSecond(long id) {
        return secondCache.get(id);
    }

    @Override
    public void putSecond(long id, String s) {
        secondCache.put(id, s);
    }
}
