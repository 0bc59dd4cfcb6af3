package com.eldaren.email.platform.persistence;

import android.util.LruCache;

/**
 * Process-wide body text cache with two independent LRU maps of 10 entries each, keyed by a long.
 * readBody/writeBody use one map and readCachedBody/writeCachedBody the other. A miss returns
 * null, and android.util.LruCache rejects a null body with a NullPointerException.
 */
public class BodyCache implements IBodyCache {
    /**
     * Capacity counts entries, not bytes: once 10 keys are held, adding an eleventh evicts the
     * least recently used one.
     */
    private static IBodyCache instance = new BodyCache(10);

    public static IBodyCache getInstance() {
        return instance;
    }

    private LruCache<Long, String> primaryCache;
    private LruCache<Long, String> secondaryCache;

    private BodyCache(int capacity) {
        primaryCache = new LruCache<Long, String>(capacity);
        secondaryCache = new LruCache<Long, String>(capacity);
    }

    @Override
    public String readBody(long key) {
        return primaryCache.get(key);
    }

    @Override
    public void writeBody(long key, String body) {
        primaryCache.put(key, body);
    }

    @Override
    public String readCachedBody(long key) {
        return secondaryCache.get(key);
    }

    @Override
    public void writeCachedBody(long key, String body) {
        secondaryCache.put(key, body);
    }
}
