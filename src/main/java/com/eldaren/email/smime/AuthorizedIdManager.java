/*
 * Keeps a process-wide cache that maps authorized id names to a private key and its leaf
 * certificate, read from the Android KeyChain. All state is static: one map, a version counter and
 * a read-write lock. Every read takes the read lock, and every change takes the write lock and
 * increments version. The numbered companion classes do the background work: reload rebuilds the
 * whole map and install adds one id, while install and remove write the id list back to
 * Preferences. A KeyChain broadcast receiver triggers reload, and removals are reported to a
 * single registered listener.
 */
package com.eldaren.email.smime;

import android.security.KeyChain;
import android.util.Pair;

import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.log.LogUtils;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AuthorizedIdManager {
    final static String TAG = AuthorizedIdManager.class.getSimpleName();
    private static AuthorizedIdManager.IdListener listener;

    static final HashMap<String, Pair<PrivateKey, X509Certificate>> identities = new HashMap();
    /**
     * Incremented on every change to identities and returned by getSnapshot, so the holder of an
     * older snapshot can compare numbers to see that the cache has changed since.
     */
    static int version = 1;
    static final ReadWriteLock lock = new ReentrantReadWriteLock();

    public AuthorizedIdManager() {
    }

    public static ArrayList<String> listIds() {
        lock.readLock().lock();
        try {
            // Returns a new list of the current keys, so callers can iterate it without holding
            // the lock.
            return new ArrayList(identities.keySet());
        } finally {
            lock.readLock().unlock();
        }
    }

    public static void reload() {
        (new AuthorizedIdManager$1()).execute(new Void[0]);
    }

    public static boolean contains(String idName) {
        lock.readLock().lock();
        try {
            return identities.containsKey(idName);
        } finally {
            lock.readLock().unlock();
        }
    }

    private static Pair<PrivateKey, X509Certificate> getIdentity(String idName) {
        lock.readLock().lock();
        try {
            return identities.get(idName);
        } finally {
            lock.readLock().unlock();
        }
    }

    public static X509Certificate getCertificate(String idName) {
        return getIdentity(idName) != null?(X509Certificate)getIdentity(idName).second:null;
    }

    public static PrivateKey getPrivateKey(String idName) {
        return getIdentity(idName) != null?(PrivateKey)getIdentity(idName).first:null;
    }

    /**
     * Takes the version and a copy of all key/certificate pairs under one read lock, so the list
     * and the number always match each other.
     */
    public static Pair<Integer, List<Pair<PrivateKey, X509Certificate>>> getSnapshot() {
        lock.readLock().lock();

        Pair snapshot;
        try {
            snapshot = new Pair(Integer.valueOf(version), new ArrayList(identities.values()));
        } finally {
            lock.readLock().unlock();
        }

        return snapshot;
    }

    /**
     * Pairs the id's KeyChain private key with the first certificate of its chain. Returns null
     * when the chain is missing or empty, when the key is null, or when any lookup throws, and
     * logs the error in that last case. KeyChain lookups block and cannot run on the main thread,
     * which is why install and reload call this from background work.
     */
    static Pair<PrivateKey, X509Certificate> loadIdentity(String idName) {
        try {
            X509Certificate[] certificateChain = KeyChain.getCertificateChain(EnvironmentUtils.getContext(), idName);
            if(certificateChain != null && certificateChain.length >= 1) {
                PrivateKey privateKey = KeyChain.getPrivateKey(EnvironmentUtils.getContext(), idName);
                if(privateKey != null) {
                    return new Pair(privateKey, certificateChain[0]);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "getInternalId : %s", new Object[]{e.toString()});
        }

        return null;
    }

    /**
     * Loads the id only if it is not already cached. A non-null completion is posted to the main
     * handler exactly once in every path: after the background load when called on the main
     * thread, after the synchronous load on any other thread, or straight away when the id is
     * already present.
     */
    public static void install(String idName, final Runnable completion) {
        if(!contains(idName)) {
            Runnable runnable = new AuthorizedIdManager$2(idName);
            // On the main thread the identity is loaded in the background, which then posts the completion.
            if(Thread.currentThread().getId() == EnvironmentUtils.getMainThreadId()) {
                (new AuthorizedIdManager$3(runnable, completion)).execute(new Void[0]);
                return;
            } else {
                runnable.run();
            }
        }

        if(completion != null) {
            EnvironmentUtils.getMainHandler().post(completion);
        }

    }

    /**
     * Removes the id and rewrites the stored id list only if it is cached, but notifies the
     * listener in both cases; returns whether anything was removed.
     */
    public static boolean remove(String idName) {
        boolean result = false;
        if(contains(idName)) {
            lock.writeLock().lock();

            try {
                identities.remove(idName);
                ++version;
            } finally {
                lock.writeLock().unlock();
            }

            // The saved list is rebuilt after the write lock is released, from the map as it now
            // stands.
            Preferences.getPreferences(EnvironmentUtils.getContext()).setAuthorizedIds(listIds());
            result = true;
        }

        notifyRemoved(idName);
        return result;
    }

    /**
     * Only one listener is kept; setting a new one replaces the previous one.
     */
    public static void setIdListener(AuthorizedIdManager.IdListener listener) {
        AuthorizedIdManager.listener = listener;
    }

    private static void notifyRemoved(String idName) {
        listener.onIdRemoved(idName);
    }

    public interface IdListener {
        void onIdRemoved(String idName);
    }

    /**
     * Any intent delivered to this receiver triggers a full background reload of the cache.
     */
    public static class KeyChainBroadcastReceiver extends BroadcastReceiver {
        public KeyChainBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AuthorizedIdManager.reload();
        }
    }
}
