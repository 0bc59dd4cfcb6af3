/*
 * Keeps one process-wide holder for a MetaProvider2, a StringCache2 and a MetaProvider factory.
 * The first init call creates the holder, and later init calls are ignored. init must therefore
 * run before any getter: a getter called first creates the holder from the Empty stub classes, and
 * those stubs then stay for the life of the process. The initialized flag is separate and changes
 * only through setInitialized.
 */
package com.eldaren.email.platform.database;

import com.eldaren.email.platform.store.stub.EmptyMetaProvider;
import com.eldaren.email.platform.store.stub.EmptyStoreFactory;
import com.eldaren.email.platform.store.stub.EmptyTextStore;

public class MetaManager {
    private static volatile MetaManager instance = null;

    private MetaProvider2 provider;
    private StringCache2 accessor;
    private MetaProvider factory;
    private static Boolean initialized = false;

    private MetaManager(final MetaProvider2 provider, final StringCache2 accessor, final MetaProvider factory) {
        this.provider = provider;
        this.accessor = accessor;
        this.factory = factory;
    }

    public synchronized static void init(final MetaProvider2 provider, final StringCache2 accessor, final MetaProvider factory) {
        // This check runs inside the synchronized method, so two threads racing through the
        // getters still create only one instance.
        if (instance == null) {
            instance = new MetaManager(provider, accessor, factory);
        }
    }

    public static MetaProvider2 getProvider() {
        if (instance == null) {
            init(new EmptyStoreFactory(), new EmptyTextStore(), new EmptyMetaProvider());
        }
        return instance.provider;
    }

    public static StringCache2 getAccessor() {
        if (instance == null) {
            init(new EmptyStoreFactory(), new EmptyTextStore(), new EmptyMetaProvider());
        }
        return instance.accessor;
    }

    public static MetaProvider getFactory() {
        if (instance == null) {
            init(new EmptyStoreFactory(), new EmptyTextStore(), new EmptyMetaProvider());
        }
        return instance.factory;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean value) {
        initialized = value;
    }
}
