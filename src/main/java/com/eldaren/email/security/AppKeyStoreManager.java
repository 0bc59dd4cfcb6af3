/*
 * Keeps the app's persistent certificate store and decides which host names a server certificate
 * chain is accepted for. getKeyStore loads the KeyStore lazily, together with an alias-to-hosts
 * map read from an AES-encrypted JSON file. Both are kept in the app-private KeyStore directory
 * and rewritten after each change. isTrustedHost combines hosts pinned to the chain's leaf alias
 * with the pendingHostNames set maintained by addPendingHost, removePendingHost and
 * addTrustedHost, and store changes are announced to weakly held observers.
 */
package com.eldaren.email.security;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.common.ByteBufferPool;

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
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class AppKeyStoreManager {
    /**
     * Every method reaches this through getKeyStore; it stays null only while creating the
     * instance fails, so the next call retries.
     */
    private static KeyStore keyStore;
    /**
     * False exactly while pendingHostNames holds an entry containing the PLACEHOLDER prefix.
     */
    private static boolean trustAllHosts = true;
    /**
     * Holds lower-cased names of two kinds: PLACEHOLDER-prefixed pending hosts, and plain hosts
     * added by addTrustedHost, which isTrustedHost accepts for any chain.
     */
    private static Set<String> pendingHostNames = new HashSet<>();
    /**
     * Maps a lower-cased keystore alias to the lower-cased hosts pinned to that certificate;
     * mirrored in TrustedHostName.json.
     */
    private static HashMap<String, Set<String>> trustedHostsByAlias = new HashMap<>();
    private static final String TAG = "AppKeyStoreManager";
    private static final Collection<WeakReference<AppKeyStoreManager$KeyStoreUpdateObserver>> observers = Collections.synchronizedCollection(
            new ArrayList<WeakReference<AppKeyStoreManager$KeyStoreUpdateObserver>>());

    /**
     * Skips an observer that is already registered, compared by identity; the toArray snapshot
     * keeps the scan independent of concurrent changes.
     */
    public static void addObserver(AppKeyStoreManager$KeyStoreUpdateObserver observer) {
        WeakReference<AppKeyStoreManager$KeyStoreUpdateObserver>[] references = observers.toArray(
                new WeakReference[observers.size()]);
        for (WeakReference ref : references) {
            if (ref != null && ref.get() == observer) {
                return;
            }
        }
        observers.add(new WeakReference<>(observer));
    }

    /**
     * When the direct remove finds nothing, scans a snapshot for the first weak reference whose
     * referent is the observer and removes it.
     */
    public static void removeObserver(AppKeyStoreManager$KeyStoreUpdateObserver observer) {
        if (!observers.remove(observer)) {
            WeakReference<AppKeyStoreManager$KeyStoreUpdateObserver>[] references = observers.toArray(
                    new WeakReference[observers.size()]);
            for (WeakReference ref : references) {
                if (ref != null && ref.get() == observer) {
                    observers.remove(ref);
                    break;
                }
            }
        }
    }

    public static synchronized void storeCertificates(X509Certificate[] chain, String hostName) {
        KeyStore keyStore;
        keyStore = getKeyStore();
        // putCertificates must come first, because the alias lookup used for pinning finds the
        // leaf in the store; without it no host is pinned. On KeyStoreException nothing is saved
        // or notified, though entries already put stay in memory.
        try {
            putCertificates(chain, keyStore);
            addTrustedHostForCertificates(chain, hostName);
        } catch (KeyStoreException e) {
            LogUtils.e(TAG, "storeCert(" + chain + ")", e);
            return;
        }
        saveKeyStore(keyStore);
        notifyObservers(hostName);
    }

    /**
     * Stores one certificate with the trimmed, lower-cased host as its alias, which is where
     * hasCertificate and getCertificate look; returns false only if the keystore rejects it.
     * Observers get a null host.
     */
    public static boolean storeCertificate(X509Certificate certificate, String hostName) {
        boolean success = true;
        KeyStore keyStore;
        keyStore = getKeyStore();
        try {
            putCertificate(certificate, hostName, keyStore);
        } catch (KeyStoreException e) {
            LogUtils.e(TAG, "storeCert(" + certificate + ")", e);
            return false;
        }
        saveKeyStore(keyStore);
        notifyObservers(null);
        return success;
    }

    /**
     * hostName is used unchanged as the alias; on KeyStoreException it returns false without
     * saving or notifying.
     */
    public static boolean removeCertificate(String hostName) {
        boolean success = false;
        KeyStore keyStore = getKeyStore();
        try {
            keyStore.deleteEntry(hostName);
            saveKeyStore(keyStore);
            notifyObservers(null);
            success = true;
        } catch (KeyStoreException e) {
        }
        return success;
    }

    public static synchronized void addPendingHost(String pendingHostName) {
        if (!TextUtils.isEmpty(pendingHostName)) {
            // Example: Mail.Example.com is stored as PLACEHOLDERmail.example.com, which
            // isTrustedHost accepts for any chain while trustAllHosts is false.
            pendingHostNames.add("PLACEHOLDER" + pendingHostName.toLowerCase());
            trustAllHosts = false;
        }
    }

    public static synchronized void removePendingHost(String pendingHostName) {
        if (!TextUtils.isEmpty(pendingHostName)) {
            pendingHostNames.remove("PLACEHOLDER" + pendingHostName.toLowerCase());
        }
        // Recomputed even for an empty name: it becomes true only when no PLACEHOLDER entry
        // remains, so one still-pending host keeps the prefixed check in isTrustedHost active.
        trustAllHosts = true;
        for (String _pendingHostName : pendingHostNames) {
            if (_pendingHostName.contains("PLACEHOLDER")) {
                trustAllHosts = false;
                break;
            }
        }

    }

    /**
     * Swaps a pending marker for a plain entry, after which trustHostName matches in isTrustedHost
     * for any chain. If either name is empty, nothing changes and no observer is notified.
     */
    public static synchronized void addTrustedHost(String trustHostName, String pendingHostName) {
        if (!TextUtils.isEmpty(pendingHostName) && !TextUtils.isEmpty(trustHostName)) {
            removePendingHost(pendingHostName);
            pendingHostNames.add(trustHostName.toLowerCase());
            notifyObservers(trustHostName);
        }

    }

    /**
     * Cleared references are removed as they are met, and a Throwable from one observer is logged
     * so the rest are still called; hostName is null for changes not tied to one host.
     */
    private static void notifyObservers(String hostName) {
        if (!observers.isEmpty()) {
            WeakReference<AppKeyStoreManager$KeyStoreUpdateObserver>[] references = observers.toArray(new WeakReference[observers.size()]);
            for (WeakReference<AppKeyStoreManager$KeyStoreUpdateObserver> ref : references) {
                if (ref != null) {
                    AppKeyStoreManager$KeyStoreUpdateObserver observer = ref.get();
                    if (observer == null) {
                        observers.remove(ref);
                    } else {
                        try {
                            observer.onKeyStoreUpdated(hostName);
                        } catch (Throwable e) {
                            LogUtils.logError(TAG, e, "error while notifying the key store has changed");
                        }
                    }
                }
            }
        }
    }

    /**
     * The host is trimmed and lower-cased before matching. An empty chain or a leaf not in the
     * store gives a null alias, so only the pendingHostNames checks can succeed; hostName must not
     * be null.
     */
    public static synchronized boolean isTrustedHost(Certificate[] certificates, String hostName) {
        String alias = findCertificateAlias(certificates);
        Set<String> pinnedHosts = trustedHostsByAlias.get(alias);
        String host = hostName.toLowerCase().trim();
        // A host is accepted while it is registered as a pending host
        return (pinnedHosts != null && pinnedHosts.contains(host)) || pendingHostNames.contains(host)
                || (!trustAllHosts && pendingHostNames.contains("PLACEHOLDER" + host));
    }

    /**
     * Pins nothing when the leaf is not stored under any alias or the host name is empty.
     */
    private static void addTrustedHostForCertificates(X509Certificate[] chain, String trustHostname) {
        String alias = findCertificateAlias(chain);
        if (!TextUtils.isEmpty(alias) && !TextUtils.isEmpty(trustHostname)) {
            addHostToAlias(alias, trustHostname);
        }
    }

    /**
     * The JSON file is rewritten only when the host is new for that alias, so repeated pins cost
     * no write.
     */
    private static void addHostToAlias(String alias, String hostName) {
        alias = alias.toLowerCase();
        hostName = hostName.toLowerCase().trim();
        Set<String> pinnedHosts = trustedHostsByAlias.get(alias);
        if (pinnedHosts == null) {
            pinnedHosts = new HashSet<>();
            trustedHostsByAlias.put(alias, pinnedHosts);
        }
        if (!pinnedHosts.contains(hostName)) {
            pinnedHosts.add(hostName);
            saveTrustedHosts();
        }
    }

    /**
     * Writes the whole map as one object of arrays, e.g.
     * {"cn=mail.example.com":["mail.example.com"]}, replacing the file.
     */
    private static void saveTrustedHosts() {
        JsonObject mJsonObject = new JsonObject();
        for (Map.Entry<String, Set<String>> entry : trustedHostsByAlias.entrySet()) {
            String alias = entry.getKey();
            Set<String> hosts = entry.getValue();
            JsonArray jsonArray = new JsonArray();
            for (String value : hosts) {
                JsonPrimitive jsonElement = new JsonPrimitive(value);
                jsonArray.add(jsonElement);
            }

            mJsonObject.add(alias, jsonArray);
        }
        writeTrustedHostsFile(mJsonObject.toString());

    }

    /**
     * A missing, unreadable or empty file leaves the map empty; keys and hosts are taken as
     * stored, since they were lower-cased before saving.
     */
    private static void loadTrustedHosts() {
        trustedHostsByAlias.clear();
        String content = readTrustedHostsFile();
        if (!TextUtils.isEmpty(content)) {
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(content);
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                String alias = entry.getKey();
                JsonArray jsonArray = entry.getValue().getAsJsonArray();
                Set<String> hosts = new HashSet<>(jsonArray.size());
                for (JsonElement host : jsonArray) {
                    hosts.add(host.getAsString());
                }

                trustedHostsByAlias.put(alias, hosts);
            }
        }
    }

    /**
     * A missing file yields empty content. Otherwise chunks from the AESUtilities.decrypt stream
     * are decoded with the default charset and appended, and an IOException discards everything
     * read so far. The pooled buffer is returned and the decrypted stream closed in the finally
     * block.
     */
    private static String readTrustedHostsFile() {
        String content = "";
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(getTrustedHostsFile());
        } catch (FileNotFoundException e) {
        }
        if (fileInputStream != null) {
            InputStream is = AESUtilities.decrypt(fileInputStream);
            byte[] buffer = ByteBufferPool.obtain();
            try {
                int bytes;
                while ((bytes = is.read(buffer)) > -1) {
                    content += new String(buffer, 0, bytes);
                }
            } catch (IOException e) {
                content = "";
                LogUtils.logError("KeyStore", e, "fail to load trusted host name file");
            } finally {
                ByteBufferPool.recycle(buffer);
                IOUtils.closeQuietly(is);
            }
        }
        return content;
    }

    /**
     * Failures are only printed, so the file may then lack hosts that the in-memory map holds.
     */
    private static void writeTrustedHostsFile(String value) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(getTrustedHostsFile());
            InputStream inputStream = AESUtilities.encrypt(new ByteArrayInputStream(value.getBytes()));
            IOUtils.copyLarge(inputStream, fileOutputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
        }
    }

    private static File getTrustedHostsFile() {
        Context context = EnvironmentUtils.getContext();
        File appDir = context.getDir("KeyStore", Context.MODE_PRIVATE);
        return new File(appDir + File.separator + "TrustedHostName.json");
    }

    /**
     * Only chain[0], the leaf, is looked up; the result is null for an empty chain, an unstored
     * certificate or a lookup error. A found alias is trimmed and lower-cased to match the
     * trustedHostsByAlias keys.
     */
    private static String findCertificateAlias(Certificate[] chain) {
        String alias = null;
        if (chain.length > 0) {
            Certificate certificate = chain[0];
            KeyStore keyStore = getKeyStore();
            try {
                alias = keyStore.getCertificateAlias(certificate);
                if (alias != null)
                    alias = alias.toLowerCase().trim();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }
        return alias;
    }

    /**
     * Loading the host map in the same step means every caller sees both the store and the pinned
     * hosts.
     */
    public static synchronized KeyStore getKeyStore() {
        if (keyStore == null) {
            File file = getKeyStoreFile(false);
            keyStore = loadKeyStore(file);
            loadTrustedHosts();
        }
        return keyStore;
    }


    /**
     * load(null, null) first initializes an empty store, so a missing file still gives a usable
     * store. The file is read with the AESUtilities.getPassword password that saveKeyStore writes
     * with, and a read failure deletes the file so the next save starts afresh. Returns null only
     * if getInstance fails.
     */
    private static KeyStore loadKeyStore(File file) {
        KeyStore localKeyStore;
        try {
            localKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException e) {
            Log.e(TAG, "getAppKeyStore()", e);
            return null;
        }

        try {
            localKeyStore.load(null, null);
            if (file.exists()) {
                FileInputStream localFileInputStream = new FileInputStream(file);
                try {
                    localKeyStore.load(localFileInputStream, AESUtilities.getPassword().toCharArray());
                } finally {
                    IOUtils.closeQuietly(localFileInputStream);
                }
            } else {
                Log.i(TAG, "Load AppKeyStore(" + file + ") - file does not exist");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(TAG, "getAppKeyStore(" + file + ")", e);
            file.delete();
        }
        return localKeyStore;
    }

    /**
     * Only saving passes true; loading checks existence itself, so reads never create a file.
     */
    private static File getKeyStoreFile(boolean create) {
        Context context = EnvironmentUtils.getContext();
        File appDir = context.getDir("KeyStore", Context.MODE_PRIVATE);
        File file = new File(appDir + File.separator
                + "KeyStore.bks");
        if (create && !file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                LogUtils.e(TAG, "Fail to create app key store file!");
            }
        }
        return file;
    }

    private static void putCertificate(X509Certificate certificate, String trustHostName, KeyStore keyStore)
            throws KeyStoreException {
        keyStore.setCertificateEntry(trustHostName.toLowerCase().trim(), certificate);
    }

    /**
     * Each certificate's subject DN string is its alias, so certificates with the same subject
     * share one entry and the later one wins.
     */
    private static void putCertificates(X509Certificate[] certificates, KeyStore keyStore)
            throws KeyStoreException {
        for (X509Certificate certificate : certificates) {
            Principal principal = certificate.getSubjectDN();
            String dn = principal.toString();
            keyStore.setCertificateEntry(dn, certificate);
        }
    }

    /**
     * Rewrites the whole file; errors are only logged, which leaves the in-memory store ahead of
     * the file.
     */
    private static void saveKeyStore(KeyStore keyStore) {
        File file = getKeyStoreFile(true);
        FileOutputStream localFileOutputStream = null;
        try {
            localFileOutputStream = new FileOutputStream(file);
            keyStore.store(localFileOutputStream, AESUtilities.getPassword().toCharArray());
            localFileOutputStream.close();
        } catch (Exception e) {
            Log.e(TAG, "storeCert(" + file + ")", e);
        } finally {
            IOUtils.closeQuietly(localFileOutputStream);
        }
    }

    /**
     * True only when the trimmed, lower-cased name is the alias of a trusted-certificate entry; an
     * empty name, a key entry or any exception gives false. Trusted-certificate entries need no
     * protection parameter, hence the null.
     */
    public static boolean hasCertificate(String trustHostHame) {
        boolean has = false;
        if (!TextUtils.isEmpty(trustHostHame)) {
            try {
                KeyStore keyStore = getKeyStore();
                KeyStore.Entry entry = keyStore.getEntry(trustHostHame.trim().toLowerCase(), null);
                if (entry != null && entry instanceof KeyStore.TrustedCertificateEntry) {
                    has = true;
                }
            } catch (Exception e) {
                has = false;
            }
        }

        return has;
    }

    /**
     * A null host, an absent alias or a KeyStoreException gives null.
     */
    public static X509Certificate getCertificate(String host) {
        KeyStore keyStore;
        if (host != null) {
            host = host.toLowerCase().trim();
            keyStore = getKeyStore();
            try {
                return (X509Certificate) keyStore.getCertificate(host);
            } catch (KeyStoreException e) {
                return null;
            }
        }
        return null;
    }
}
