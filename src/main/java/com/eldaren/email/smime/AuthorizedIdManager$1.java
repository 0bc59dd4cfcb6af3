/*
 * Rebuilds AuthorizedIdManager's shared identity map on an AsyncTask worker, using the authorized
 * ids stored in Preferences and loading each key and certificate from the KeyChain. The whole
 * rebuild holds the write lock, so readers wait for it to finish and then see the complete new
 * map.
 */
package com.eldaren.email.smime;

import android.os.AsyncTask;
import android.util.Pair;

import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.context.Preferences;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;

final class AuthorizedIdManager$1 extends AsyncTask<Void, Void, Void> {
    AuthorizedIdManager$1() {
    }

    @Override
    protected Void doInBackground(Void... params) {
        return loadIdentities(params);
    }

    protected synchronized Void loadIdentities(Void... params) {
        AuthorizedIdManager.lock.writeLock().lock();

        try {
            AuthorizedIdManager.identities.clear();
            Iterator idIterator = Preferences.getPreferences(EnvironmentUtils.getContext()).getAuthorizedIds().iterator();

            while(idIterator.hasNext()) {
                String internalId = (String)idIterator.next();
                Pair<PrivateKey, X509Certificate> identity = AuthorizedIdManager.loadIdentity(internalId);
                // Ids whose key or certificate cannot be loaded stay out of the map and are passed
                // to remove, which also notifies the registered listener.
                if(identity == null) {
                    AuthorizedIdManager.remove(internalId);
                } else {
                    AuthorizedIdManager.identities.put(internalId, identity);
                }
            }

            // Bumped once per reload, even when the ids are unchanged, so any snapshot taken
            // earlier compares as stale.
            ++AuthorizedIdManager.version;
        } finally {
            AuthorizedIdManager.lock.writeLock().unlock();
        }

        return null;
    }
}
