/*
 * Holds one process-wide persistence manager and body cache behind static getters. The first init
 * call wins and later calls are ignored. A getter that runs before any init installs the dummy
 * implementations, after which a real init has no effect, so init must come before the first
 * getter. The enabled flag is static and separate from the instance.
 */
package com.eldaren.email.platform.persistence;

import com.eldaren.email.platform.persistence.impl.DummyBodyCache;
import com.eldaren.email.platform.persistence.impl.DummyPersistenceManager;

public class Persistence {
    private static Persistence instance = null;

    private IPersistenceManager persistenceManager;
    private IBodyCache bodyCache;
    private static Boolean enabled = false;

    private Persistence(IPersistenceManager persistenceManager, IBodyCache bodyCache) {
        this.persistenceManager = persistenceManager;
        this.bodyCache = bodyCache;
    }

    public synchronized static void init(IPersistenceManager persistenceManager, IBodyCache bodyCache) {
        if (instance == null) {
            instance = new Persistence(persistenceManager, bodyCache);
        }
    }

    public static IPersistenceManager getPersistenceManager() {
        if (instance == null) {
            // Dummies installed here stay for the life of the process, because init never replaces
            // an existing instance.
            init(new DummyPersistenceManager(), new DummyBodyCache());
        }
        return instance.persistenceManager;
    }

    public static IBodyCache getBodyCache() {
        if (instance == null) {
            init(new DummyPersistenceManager(), new DummyBodyCache());
        }
        return instance.bodyCache;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        Persistence.enabled = enabled;
    }
}
