/*
 * Keeps an app-private key store of server certificates the user accepted, plus a record of which
 * host names each accepted certificate may be used for. storeCertificate adds a chain to the
 * store, ties its first certificate's alias to the host, saves both to disk and then notifies
 * observers. isTrustedHost later answers whether a presented chain was accepted for a host. The
 * store and the host map are loaded lazily together by getKeyStore and held in static fields. The
 * host map is written as JSON through AESUtilities' encrypting stream into a file next to the
 * store.
 */
package com.eldaren.email.exchange.eas.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.eldaren.email.app.Email;
import com.eldaren.email.log.LogUtils;

import com.eldaren.email.security.AESUtilities;
import com.eldaren.email.context.EnvironmentUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class AppKeyStoreManager {

    /**
     * Null until the first getKeyStore call; it stays null, and loading is retried on the next
     * call, if no KeyStore instance could be created.
     */
    private static KeyStore keyStore = null;
    /**
     * Maps a lowercased, trimmed certificate alias to the set of lowercased, trimmed host names
     * trusted for it. It is read and changed only under the class lock.
     */
    private static HashMap trustedHostsByAlias = new HashMap();
    /**
     * Holds WeakReference wrappers, so registering does not keep an observer alive; wrappers whose
     * referent is gone are dropped during notification.
     */
    private static final Collection observers = Collections.synchronizedCollection(new ArrayList());

    public AppKeyStoreManager() {
    }

    public static void addObserver(AppKeyStoreManager$KeyStoreUpdateObserver observer) {
        observers.add(new WeakReference(observer));
    }

    public static void removeObserver(AppKeyStoreManager$KeyStoreUpdateObserver observer) {
        // The list holds wrappers rather than observers, so after the direct removal attempt this
        // scans a snapshot for the first wrapper whose referent is this same instance and removes
        // only that one.
        if(!observers.remove(observer)) {
            WeakReference[] weakReferences = (WeakReference[])observers.toArray(new WeakReference[observers.size()]);
            WeakReference[] references = weakReferences;
            int count = weakReferences.length;

            for(int i = 0; i < count; ++i) {
                WeakReference reference = references[i];
                if(reference != null && ((AppKeyStoreManager$KeyStoreUpdateObserver)reference.get()) == observer) {
                    observers.remove(reference);
                    break;
                }
            }
        }

    }

    public static void storeCertificate(Context context, X509Certificate[] acceptedCerts, String host) {
        KeyStore appKeyStore = getKeyStore(context);

        try {
            // Certificates must go in before trustHost runs, because the alias it needs is looked
            // up in the store by the first certificate; in the other order the lookup finds
            // nothing and the host is not recorded.
            addCertificatesToStore(acceptedCerts, appKeyStore);
            trustHost(acceptedCerts, host);
        } catch (KeyStoreException e) {
            LogUtils.e("AppKeyStoreManager", "storeCert(" + acceptedCerts + ")", e);
            // On a store error nothing is saved and no observer is told.
            return;
        }

        saveKeyStore(context, appKeyStore);
        notifyObservers(host);
    }

    private static void notifyObservers(String host) {
        if(!observers.isEmpty()) {
            // Iterates a copy so that dead wrappers can be removed from the live list, and
            // callbacks can register or unregister, without disturbing the loop. A callback's
            // exception is logged and the remaining observers are still called.
            WeakReference[] weakReferences = (WeakReference[])observers.toArray(new WeakReference[observers.size()]);
            WeakReference[] references = weakReferences;
            int count = weakReferences.length;

            for(int i = 0; i < count; ++i) {
                WeakReference reference = references[i];
                if(reference != null) {
                    AppKeyStoreManager$KeyStoreUpdateObserver observer = (AppKeyStoreManager$KeyStoreUpdateObserver)reference.get();
                    if(observer == null) {
                        observers.remove(reference);
                    } else {
                        try {
                            observer.onKeyStoreUpdated(host);
                        } catch (Throwable e) {
                            LogUtils.logException("AppKeyStoreManager", e, new Object[]{"error while notifying the key store has changed"});
                        }
                    }
                }
            }
        }

    }

    public static synchronized boolean isTrustedHost(Certificate[] certChain, String host) {
        // The alias is the one the store holds for the chain's first certificate. An empty chain
        // or an unknown certificate gives a null alias, which finds no set, so the result is
        // false.
        String alias = getCertificateAlias2(certChain);
        Set trustedHostNames = (Set)trustedHostsByAlias.get(alias);
        return trustedHostNames != null && trustedHostNames.contains(host.toLowerCase().trim());
    }

    private static void trustHost(X509Certificate[] certChain, String host) {
        String alias = getCertificateAlias2(certChain);
        if(!TextUtils.isEmpty(alias) && !TextUtils.isEmpty(host)) {
            addTrustedHost(alias, host);
        }

    }

    private static synchronized void addTrustedHost(String alias, String host) {
        alias = alias.toLowerCase();
        host = host.toLowerCase().trim();
        Object trustedHosts = (Set)trustedHostsByAlias.get(alias);
        if(trustedHosts == null) {
            trustedHosts = new HashSet();
            trustedHostsByAlias.put(alias, trustedHosts);
        }

        // The file is rewritten only when the host is new, so repeated accepts for the same host
        // cause no write.
        if(!((Set)trustedHosts).contains(host)) {
            ((Set)trustedHosts).add(host);
            saveTrustedHosts();
        }

    }

    private static void saveTrustedHosts() {
        JsonObject json = new JsonObject();

        // Writes the whole map every time as one JSON object from alias to an array of host names,
        // for example {"cn=mail.example.com": ["mail.example.com"]}.
        for(Iterator entries = trustedHostsByAlias.entrySet().iterator(); entries.hasNext(); ) {
            Map.Entry entry = (Map.Entry)entries.next();
            String alias = (String)entry.getKey();
            Set hosts = (Set)entry.getValue();
            JsonArray hostsJson = new JsonArray();
            String hostName;
            for(Iterator hostIterator = hosts.iterator(); hostIterator.hasNext(); hostsJson.add(new JsonPrimitive(hostName))) {
                hostName = (String)hostIterator.next();
            }
            json.add(alias, hostsJson);
        }

        writeTrustedHostsFile(json.toString());
    }

    private static void loadTrustedHosts() {
        // Cleared first so that a reload never mixes old entries with the file's; an absent or
        // unreadable file leaves the map empty.
        trustedHostsByAlias.clear();
        String val = readTrustedHostsFile();
        if(!TextUtils.isEmpty(val)) {
            JsonParser parser = new JsonParser();
            // A file that is not a JSON object of string arrays makes Gson throw a runtime
            // exception. getKeyStore catches it and clears the map, dropping any entries added
            // before the failure.
            JsonObject json = parser.parse(val).getAsJsonObject();
            Iterator entries = json.entrySet().iterator();

            while(entries.hasNext()) {
                Map.Entry entry = (Map.Entry)entries.next();
                String alias = (String)entry.getKey();
                JsonArray hostNamesJson = ((JsonElement)entry.getValue()).getAsJsonArray();
                HashSet hostNames = new HashSet(hostNamesJson.size());

                String hostName;
                for(Iterator elements = hostNamesJson.iterator(); elements.hasNext(); hostNames.add(hostName)) {
                    JsonElement element = (JsonElement)elements.next();
                    hostName = element.getAsString();
                }

                trustedHostsByAlias.put(alias, hostNames);
            }

        }
    }

    private static String readTrustedHostsFile() {
        String strs = "";
        FileInputStream fin = null;

        try {
            fin = new FileInputStream(getTrustedHostsFile());
        } catch (FileNotFoundException e) {
            // no trusted host file yet
        }

        if(fin != null) {
            InputStream in = null;
            // The buffer comes from Email.obtainBuffer and is handed back through recycleBuffer in
            // finally on every path, including errors.
            byte[] bytes = Email.obtainBuffer();

            try {
                in = AESUtilities.decryptStream(fin);
                int read;
                while(true) {
                    read = in.read(bytes);
                    if(read <= -1) {
                        break;
                    }

                    strs = strs + new String(bytes, 0, read);
                }
            } catch (IOException e) {
                LogUtils.logException("KeyStore", e, new Object[]{"fail to load trusted host name file"});
                // A read or decryption failure discards any partial text, so the caller sees no
                // trusted hosts rather than a truncated document.
                strs = "";
            } finally {
                Email.recycleBuffer(bytes);
                IOUtils.closeQuietly(in);
            }
        }

        return strs;
    }

    private static void writeTrustedHostsFile(String strs) {
        FileOutputStream fout = null;
        // The JSON text is encrypted on its way to the file by copying from AESUtilities'
        // encrypting stream. The file is replaced, not appended to.
        ByteArrayInputStream bin = new ByteArrayInputStream(strs.getBytes());

        try {
            fout = new FileOutputStream(getTrustedHostsFile());
            InputStream encrypted = AESUtilities.encryptStream(bin);
            IOUtils.copy(encrypted, fout);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fout);
        }

    }

    private static File getTrustedHostsFile() {
        Context context = EnvironmentUtils.getContext();
        File file = context.getDir("KeyStore", 0);
        String path = file + File.separator + "TrustedHostName.json";
        return new File(path);
    }

    private static String getCertificateAlias2(Certificate[] certChain) {
        String alias = null;
        if(certChain.length > 0) {
            Certificate cert = certChain[0];

            try {

                // getCertificateAlias returns the alias of an entry whose certificate equals this
                // one, or null if the store has none.
                alias = getKeyStore(EnvironmentUtils.getContext()).getCertificateAlias(cert);
                if(alias != null) {
                    alias = alias.toLowerCase().trim();
                }
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }

        return alias;
    }

    public static synchronized KeyStore getKeyStore(Context context) {
        if(keyStore == null) {
            File keyStoreFile = getKeyStoreFile(context, false);
            keyStore = loadKeyStore(keyStoreFile);
            try {
                loadTrustedHosts();
            } catch (RuntimeException e) {
                LogUtils.e("AppKeyStoreManager", "loadTrustedHosts()", e);
                trustedHostsByAlias.clear();
            }
        }

        return keyStore;
    }

    private static KeyStore loadKeyStore(File keyStoreFile) {
        KeyStore keyStore1 = null;

        try {
            keyStore1 = KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException e) {
            Log.e("AppKeyStoreManager", "getAppKeyStore()", e);
            return keyStore1;
        }

        try {
            // Initializing the store empty first makes it usable when the file is absent. If
            // reading the file fails, the file is deleted and the instance is still returned.
            keyStore1.load(null, null);
            if(keyStoreFile.exists()) {
                FileInputStream in = new FileInputStream(keyStoreFile);
                try {
                    // The password comes from AESUtilities.getKeyHex(), the same value
                    // saveKeyStore uses; if the two ever differed, the saved file could not be
                    // loaded.
                    keyStore1.load(in, AESUtilities.getKeyHex().toCharArray());
                } finally {
                    IOUtils.closeQuietly(in);
                }
            } else {
                Log.i("AppKeyStoreManager", "Load AppKeyStore(" + keyStoreFile + ") - file does not exist");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("AppKeyStoreManager", "getAppKeyStore(" + keyStoreFile + ")", e);
            keyStoreFile.delete();
        }

        return keyStore1;
    }

    private static File getKeyStoreFile(Context context, boolean createIfNeeded) {
        File file = context.getDir("KeyStore", 0);
        File keyStore = new File(file + File.separator + "KeyStore.bks");
        if(createIfNeeded && !keyStore.exists()) {
            try {
                keyStore.createNewFile();
            } catch (IOException e) {
                LogUtils.e("AppKeyStoreManager", "Fail to create app key store file!");
            }
        }

        return keyStore;
    }

    private static void addCertificatesToStore(X509Certificate[] acceptedCerts, KeyStore keyStore) throws KeyStoreException {
        X509Certificate[] certs = acceptedCerts;
        int count = acceptedCerts.length;

        for(int i = 0; i < count; ++i) {
            X509Certificate cert = certs[i];
            // Each certificate's alias is its subject DN string, so a later certificate with the
            // same subject replaces the earlier entry.
            keyStore.setCertificateEntry(cert.getSubjectDN().toString(), cert);
        }

    }

    private static void saveKeyStore(Context context, KeyStore appKeyStore) {
        File keyStore = getKeyStoreFile(context, true);

        try {
            FileOutputStream out = new FileOutputStream(keyStore);
            // Writes the whole store over the file with the same password used for loading. Any
            // failure is only logged, and the in-memory store keeps the new certificates.
            appKeyStore.store(out, AESUtilities.getKeyHex().toCharArray());
            out.close();
        } catch (Exception e) {
            Log.e("AppKeyStoreManager", "storeCert(" + keyStore + ")", e);
        }

    }

}
