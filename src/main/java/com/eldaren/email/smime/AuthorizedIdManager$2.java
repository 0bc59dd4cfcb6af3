/*
 * Installs one id on whatever thread runs it. It loads the id's key and certificate from the
 * KeyChain, adds them to the shared map under the write lock, and bumps the version. It then saves
 * a fresh copy of the id list from listIds to Preferences, after the lock is released. If loading
 * fails, nothing changes and a warning is logged.
 */
package com.eldaren.email.smime;

import android.util.Pair;

import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.log.LogUtils;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

final class AuthorizedIdManager$2 implements Runnable {
    final String internalId;

    AuthorizedIdManager$2(String internalId) {
        this.internalId = internalId;
    }

    @Override
    public void run() {
        Pair<PrivateKey, X509Certificate> identity = AuthorizedIdManager.loadIdentity(internalId);
        if(identity != null) {
            AuthorizedIdManager.lock.writeLock().lock();

            try {
                AuthorizedIdManager.identities.put(internalId, identity);
                ++AuthorizedIdManager.version;
            } finally {
                AuthorizedIdManager.lock.writeLock().unlock();
            }

            Preferences.getPreferences(EnvironmentUtils.getContext()).setAuthorizedIds(AuthorizedIdManager.listIds());
        } else {
            LogUtils.w(AuthorizedIdManager.TAG, "installId() while identity(privateKey、X509Certificate) is null");
        }

    }
}
