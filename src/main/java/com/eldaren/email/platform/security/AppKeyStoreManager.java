/*
 * Keeps the app's own certificate store and, for each stored certificate, the host names the user
 * accepted for it, both saved in the app-private "KeyStore" directory. One instance is built by
 * init with a Context and then fetched with getInstance. Building it loads KeyStore.bks, with
 * AESUtilities.getKeyHex as password, and TrustedHostName.json, read through SecurityFacade's
 * input wrapper. A chain is stored under one alias plus numbered "_eldaren_sub_alias_N" siblings,
 * or in storeCertificates under each certificate's subject DN. After keystore writes, and when a
 * host is trusted, weakly held listeners are told so trust managers can rebuild from the store.
 */
package com.eldaren.email.platform.security;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.security.AESUtilities;
import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.log.Logger2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 负责App加密存储证书及与其所颁发证书有关联的黑白名单管理
 */
public class AppKeyStoreManager implements CertificateVerifier {
    private static final String TAG = "AppKeyStoreManager";
    /**
     * Prefix that marks entries added by addPlaceholder, keeping them apart from the plain host
     * names that addTrustedHost puts into the same set.
     */
    private static final String PLACEHOLDER = "PLACEHOLDER";

    private static AppKeyStoreManager instance;
    /**
     * Weak references let a listener that nobody else holds be collected; notifyListeners prunes
     * the cleared ones. Every loop over this collection walks a toArray snapshot, so removing
     * entries during the loop cannot break iteration.
     */
    private static final Collection<WeakReference<CertificateListener>> listeners = Collections.synchronizedCollection(new ArrayList<WeakReference<CertificateListener>>());
    /**
     * Mixes two kinds of lower-cased entries: "PLACEHOLDER"+host from addPlaceholder and bare
     * hosts from addTrustedHost. isTrustedHost checks both forms, and neither kind depends on a
     * certificate alias.
     */
    private static Set<String> placeholderHosts = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Lets isTrustedHost skip the prefixed lookup. addPlaceholder sets it false, and
     * removePlaceholder recomputes it by scanning the set.
     */
    private static boolean noPlaceholders = true;
    /**
     * Maps a lower-cased keystore alias to the lower-cased, trimmed host names accepted for that
     * certificate. loadTrustedHosts replaces it from the JSON file, and saveTrustedHosts writes it
     * back whenever a new host is added.
     */
    private static HashMap<String, Set<String>> trustedHostNames = new HashMap<String, Set<String>>();
    private Context context;
    /**
     * Null when loading failed three times; getKeyStore then retries the load on its next call.
     */
    private KeyStore keyStore;

    /**
     * Reads the store without creating its file, then the trusted-host JSON, so both are ready
     * before the instance is published by init.
     */
    private AppKeyStoreManager(Context context) {
        this.context = context;
        keyStore = loadKeyStore(getKeyStoreFile(false));
        loadTrustedHosts();
    }

    /**
     * Only the first call builds the instance and keeps its Context; later calls change nothing.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AppKeyStoreManager(context);
        }
    }

    public static synchronized AppKeyStoreManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call init() firstly.");
        }
        return instance;
    }

    /**
     * Compares live referents by identity so the same listener is never wrapped twice; a cleared
     * reference does not match and is left for notifyListeners to prune.
     */
    public static void addListener(CertificateListener listener) {
        //避免同时添加两个弱引用
        for (WeakReference<CertificateListener> reference : listeners.toArray(new WeakReference[listeners.size()])) {
            if (reference != null && reference.get() == listener) {
                return;
            }
        }
        listeners.add(new WeakReference<CertificateListener>(listener));
    }

    /**
     * Removes only the first reference to this listener; does nothing if it was never added or was
     * already collected.
     */
    public static void removeListener(CertificateListener listener) {
        for (WeakReference<CertificateListener> reference : listeners.toArray(new WeakReference[listeners.size()])) {
            if (reference != null && reference.get() == listener) {
                listeners.remove(reference);
                break;
            }
        }
    }

    /**
     * Ignores an empty host. Otherwise it stores the host lower-cased but not trimmed, behind the
     * prefix, e.g. "Imap.Host" becomes "PLACEHOLDERimap.host". isTrustedHost then accepts that
     * host whatever the chain's alias, until removePlaceholder or addTrustedHost drops the entry.
     */
    public static synchronized void addPlaceholder(String host) {
        if (TextUtils2.isEmpty(host)) {
            return;
        }
        synchronized (placeholderHosts) {
            placeholderHosts.add(PLACEHOLDER + host.toLowerCase());
            noPlaceholders = false;
        }
    }

    /**
     * host is null when called from verifyChain and removeCertificates. A listener that throws is
     * only logged, so the listeners after it still get called, and references whose listener was
     * collected are removed.
     */
    private static void notifyListeners(String host) {
        if (listeners.isEmpty()) {
            return;
        }
        for (WeakReference<CertificateListener> reference : listeners.toArray(new WeakReference[listeners.size()])) {
            if (reference != null) {
                CertificateListener listener = reference.get();
                if (listener == null) {
                    listeners.remove(reference);
                } else {
                    try {
                        listener.onCertificate(host);
                    } catch (Throwable throwable) {
                        Logger2.error(TAG, throwable, "error while notifying the key store has changed");
                    }
                }
            }
        }
    }

    /**
     * Makes a store of the platform default type and loads the file, if present, with the AES key
     * hex as password. A missing file yields an empty, usable store. Returns null when the store
     * type is unavailable or all three attempts fail.
     */
    private static KeyStore loadKeyStore(final File keyStoreFile) {
        KeyStore store = null;
        try {
            store = KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException e) {
            Logger2.error(TAG, e, "getAppKeyStore(), " + e.getMessage());
            return null;
        }

        // Declared outside the loop so that i reaching 3 afterwards means no attempt reached the
        // break.
        int i;
        for (i = 0; i < 3; i++) {
            try {
                // Resets the store to empty before each attempt, so a missing file still leaves an
                // initialised store and a failed load starts the next attempt clean.
                store.load(null, null);
                if (keyStoreFile.exists()) {
                    FileInputStream fis = new FileInputStream(keyStoreFile);
                    try {
                        store.load(fis, AESUtilities.getKeyHex().toCharArray());
                    } finally {
                        org.apache.commons.io.IOUtils.closeQuietly(fis);
                    }
                } else {
                    Logger2.debug(TAG, "Load AppKeyStore(" + keyStoreFile + ") - file does not exist");
                }
                break;
            } catch (Exception e) {
                Logger2.error(TAG, e, "getAppKeyStore(" + keyStoreFile + "), " + e.getMessage());
            }
        }

        // 三次加载均失败时删除文件
        if (i >= 3) {
            // Removes the unreadable file, so a later getKeyStore call finds no file and starts
            // from an empty store instead of failing again.
            keyStoreFile.delete();
            store = null;
        }
        return store;
    }

    /**
     * replace old certificate chain by alias_eldaren_sub_alias_(num) if certs not null
     */
    private boolean replaceCertificates(List<X509Certificate> certs, String alias) {
        // A null or empty list counts as success and leaves the store untouched.
        if (certs == null || certs.isEmpty())
            return true;

        // Lower-cased and trimmed to match the lookups in getCertificates and isTrusted.
        alias = alias.toLowerCase().trim();

        KeyStore keyStore = getKeyStore();
        if (keyStore == null) {
            return false;
        } else if (!removeCertificateEntries(alias)) {
            return false;
        } else {
            int i = 0;
            try {
                // The first certificate goes under the alias and the i-th under
                // alias_eldaren_sub_alias_i. For example, three certificates for "a" land at "a",
                // "a_eldaren_sub_alias_1" and "a_eldaren_sub_alias_2", the order
                // collectCertificates reads them back in.
                for (X509Certificate cert : certs) {
                    if (i == 0) {
                        keyStore.setCertificateEntry(alias, cert);
                    } else {
                        keyStore.setCertificateEntry(alias + "_eldaren_sub_alias_" + i, cert);
                    }
                    i++;
                }

            } catch (KeyStoreException e) {
                // Entries set before the failure stay in the in-memory store; nothing is written
                // to disk here.
                Logger2.error(TAG, e, "add new %s_eldaren_sub_alias_%d fail", alias, i);
                return false;
            }
        }
        return true;
    }

    /**
     * Uses alias exactly as given. It deletes the base entry and then the numbered siblings 1, 2,
     * … up to the first missing one, where it returns true. Any KeyStoreException ends with false,
     * with the entries deleted so far already gone.
     */
    private boolean removeCertificateEntries(String alias) {
        KeyStore keyStore = getKeyStore();
        if (keyStore == null) {
            return false;
        } else {
            int i = 0;
            try {
                while (true) {
                    if (i == 0) {
                        keyStore.deleteEntry(alias);
                    } else {
                        String newAlias = alias + "_eldaren_sub_alias_" + i;
                        if (keyStore.getCertificate(newAlias) == null)
                            return true;
                        keyStore.deleteEntry(newAlias);
                    }
                    i++;
                }
            } catch (KeyStoreException e) {
                Logger2.error(TAG, e, "delete old %s_eldaren_sub_alias_%d fail when add certificates", alias, i);
            }
        }
        return false;
    }

    /**
     * Keys each certificate by its subject DN string. When that alias holds a different
     * certificate, it tries numbered suffixes until it finds a free slot (store) or an equal
     * certificate (skip). For example, a new certificate whose subject already occupies the base
     * alias and _1 goes to _2, and storing the same chain twice adds nothing.
     */
    private static void storeCertificates(final X509Certificate[] chain, final KeyStore keyStore) throws KeyStoreException {
        for (X509Certificate cert : chain) {
            String alias = cert.getSubjectDN().toString();

            int i = 0;
            while (true) {
                if (i == 0) {
                    final Certificate existing = keyStore.getCertificate(alias);
                    if (existing == null) {
                        keyStore.setCertificateEntry(alias, cert);
                        break;
                    }

                    if (existing.equals(cert)) {
                        Logger2.debug(TAG, "The cert is existed, don't need to store");
                        break;
                    }
                } else {
                    String newAlias = alias + "_eldaren_sub_alias_" + i;
                    Certificate existing = keyStore.getCertificate(newAlias);
                    if (existing == null) {
                        keyStore.setCertificateEntry(newAlias, cert);
                        break;
                    }
                    if (existing.equals(cert)) {
                        Logger2.debug(TAG, "The cert is existed, don't need to store");
                        break;
                    }
                }
                i++;
            }
        }
    }

    /**
     * Stores the chain, then records host against the alias now matching chain[0], then writes the
     * whole store and notifies listeners with host. A KeyStoreException stops before anything is
     * written to disk or announced.
     */
    public synchronized void saveCertificates(X509Certificate[] chain, String host) {
        KeyStore keyStore = getKeyStore();
        try {
            storeCertificates(chain, keyStore);
            recordTrustedHost(chain, host);
        } catch (KeyStoreException e) {
            Logger2.error(TAG, e, "storeCert(" + Arrays.toString(chain) + "), " + e.getMessage());
            return;
        }

        persistKeyStore(keyStore);
        notifyListeners(host);
    }

    /**
     * Replaces whatever chain was stored under alias with certChain, then persists and notifies
     * with a null host. Returns false for an empty chain, a missing store or a failed replacement.
     */
    @Override
    public boolean verifyChain(List<X509Certificate> certChain, String alias) {
        if (certChain == null || certChain.isEmpty()) {
            return false;
        }

        if (!replaceCertificates(certChain, alias)) {
            return false;
        }

        KeyStore keyStore = getKeyStore();
        if (keyStore == null) {
            return false;
        }

        persistKeyStore(keyStore);
        notifyListeners(null);
        return true;
    }

    /**
     * Deletes the alias and its numbered siblings, then persists and notifies; false if any
     * deletion failed, in which case the file is not rewritten.
     */
    public boolean removeCertificates(String alias) {
        if (!removeCertificateEntries(alias)) {
            return false;
        }

        KeyStore keyStore = getKeyStore();
        if (keyStore == null) {
            return false;
        }

        persistKeyStore(keyStore);
        notifyListeners(null);
        return true;
    }

    /**
     * 移除占位主机，恢复该主机的主机名校验
     *
     * @param placeHolder 要移除的占位主机
     */
    public synchronized void removePlaceholder(String placeHolder) {
        // Because bare hosts from addTrustedHost share the set, the flag is recomputed by looking
        // for any remaining prefixed entry. An empty argument removes nothing but still recomputes
        // the flag.
        synchronized (placeholderHosts) {
            if (!TextUtils2.isEmpty(placeHolder)) {
                placeholderHosts.remove(PLACEHOLDER + placeHolder.toLowerCase());
            }

            noPlaceholders = true;
            for (String host : placeholderHosts) {
                if (host.contains(PLACEHOLDER)) {
                    noPlaceholders = false;
                    break;
                }
            }
        }
    }

    /**
     * Turns a placeholder into a plain trusted host: drops the prefixed entry for provided and
     * adds receivedHost lower-cased, which isTrustedHost then accepts for any chain.
     * placeholderHosts is not written to disk here. Nothing happens if either argument is empty.
     */
    public synchronized void addTrustedHost(String receivedHost, String provided) {
        if (TextUtils2.isEmpty(provided) || TextUtils2.isEmpty(receivedHost)) {
            return;
        }
        removePlaceholder(provided);
        placeholderHosts.add(receivedHost.toLowerCase());
        notifyListeners(receivedHost);
    }

    /**
     * The host is trimmed and lower-cased first. It passes if it is recorded for the alias of
     * chain[0], is a bare entry in placeholderHosts, or, while any placeholder exists, has a
     * prefixed entry. For example, " IMAP.Host " is tested as "imap.host" and as
     * "PLACEHOLDERimap.host".
     */
    public synchronized boolean isTrustedHost(Certificate[] certChain, String host) {
        String certAlias = getCertificateAlias(certChain);
        Set<String> trustedHosts = trustedHostNames.get(certAlias);
        String displayName = host.toLowerCase().trim();
        return (trustedHosts != null && trustedHosts.contains(displayName))
                || placeholderHosts.contains(displayName)
                || (!noPlaceholders && placeholderHosts.contains(PLACEHOLDER + displayName));
    }

    /**
     * Records nothing when chain[0] is not in the store or the host is empty.
     */
    private void recordTrustedHost(X509Certificate[] certChain, String trustedHost) {
        String certAlias = getCertificateAlias(certChain);
        if (TextUtils2.isEmpty(certAlias) || TextUtils2.isEmpty(trustedHost)) {
            return;
        }

        addTrustedHostEntry(certAlias, trustedHost);
    }

    /**
     * Rewrites the JSON file only when the host is new for this alias, so repeated saves of the
     * same pair cost no disk write.
     */
    private synchronized void addTrustedHostEntry(String alias, String trustedHost) {
        alias = alias.toLowerCase();
        trustedHost = trustedHost.toLowerCase().trim();

        Set<String> trustedHosts = trustedHostNames.get(alias);
        if (trustedHosts == null) {
            trustedHosts = new HashSet<String>();
            trustedHostNames.put(alias, trustedHosts);
        }

        if (!trustedHosts.contains(trustedHost)) {
            trustedHosts.add(trustedHost);
            saveTrustedHosts();
        }
    }

    /**
     * Serialises the whole map as an object of alias to array of hosts, e.g.
     * {"cn=mail":["imap.host"]}, and replaces the file with it.
     */
    private void saveTrustedHosts() {
        JsonObject jsonObject = new JsonObject();
        Set<Map.Entry<String, Set<String>>> setObject = trustedHostNames.entrySet();
        for (Map.Entry<String, Set<String>> entry : setObject) {
            String key = entry.getKey();
            Set<String> values = entry.getValue();

            JsonArray jsonValue = new JsonArray();
            for (String trustedHostName : values) {
                jsonValue.add(new JsonPrimitive(trustedHostName));
            }

            jsonObject.add(key, jsonValue);
        }

        writeTrustedHostsFile(jsonObject.toString());
    }

    /**
     * Clears first so a reload replaces rather than merges. A missing or empty file leaves the map
     * empty. Content that is not an object of string arrays throws a RuntimeException, and the
     * catch empties the map, so partial results are not kept.
     */
    private void loadTrustedHosts() {
        trustedHostNames.clear();

        String content = readTrustedHostsFile();
        if (!TextUtils2.isEmpty(content)) {
            try {
                JsonParser parser = new JsonParser();
                JsonElement rootElement = parser.parse(content);
                Set<Map.Entry<String, JsonElement>> setObject = rootElement.getAsJsonObject().entrySet();
                for (Map.Entry<String, JsonElement> entry : setObject) {
                    String key = entry.getKey();
                    JsonArray jsonArray = entry.getValue().getAsJsonArray();
                    Set<String> values = new HashSet<String>(jsonArray.size());
                    for (JsonElement jsonHostName : jsonArray) {
                        values.add(jsonHostName.getAsString());
                    }

                    trustedHostNames.put(key, values);
                }
            } catch (RuntimeException e) {
                Logger2.error(TAG, e, "loadTrustedHosts(), " + e.getMessage());
                trustedHostNames.clear();
            }
        }
    }

    /**
     * Returns "" when the file is missing or a read fails. Otherwise it decodes the bytes through
     * SecurityFacade's input wrapper and turns them into a String with the platform default
     * charset.
     */
    private String readTrustedHostsFile() {
        String content = "";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(getTrustedHostsFile());
        } catch (FileNotFoundException e) {

        }

        if (fis != null) {
            InputStream inputStream = SecurityFacade.getInstance().wrapInput(fis);
            // Borrowed from a shared pool and handed back in the finally block, so it must not be
            // used after this method returns.
            byte[] buffer = SharedBufferPool.getDefaultBuffer();
            ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
            try {
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) > -1) {
                    contentBytes.write(buffer, 0, bytesRead);
                }
                content = new String(contentBytes.toByteArray());
            } catch (IOException e) {
                Logger2.error("KeyStore", e, "fail to load trusted host name file");
                content = "";
            } finally {
                SharedBufferPool.returnBuffer(buffer);
                org.apache.commons.io.IOUtils.closeQuietly(inputStream);
            }
        }

        return content;
    }

    /**
     * Opening the FileOutputStream replaces the previous file. The JSON goes through
     * SecurityFacade's output wrapper, and nothing is written if the wrapper is null. IO errors
     * are only logged.
     */
    private void writeTrustedHostsFile(String trustedHostsJson) {
        OutputStream outputStream = null;
        try {
            outputStream = SecurityFacade.getInstance().wrapOutput(new FileOutputStream(getTrustedHostsFile()));
            if (outputStream != null) {
                org.apache.commons.io.IOUtils.copyLarge(new ByteArrayInputStream(trustedHostsJson.getBytes()), outputStream);
                outputStream.flush();
            }
        } catch (IOException e) {
            Logger2.error(TAG, e, "writeTrustedHostNameToFile() fail :" + e.getMessage());
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(outputStream);
        }
    }

    private File getTrustedHostsFile() {
        File dir = context.getDir("KeyStore", Context.MODE_PRIVATE);
        return new File(dir + File.separator + "TrustedHostName.json");
    }

    /**
     * Resolves the alias of the first stored entry equal to chain[0] and returns it lower-cased
     * and trimmed. Returns null for an empty chain, a certificate not in the store, or a
     * KeyStoreException.
     */
    private String getCertificateAlias(Certificate[] certChain) {
        String certAlias = null;
        if (certChain.length > 0) {
            KeyStore keyStore = getKeyStore();
            Certificate cert = certChain[0];
            try {
                certAlias = keyStore.getCertificateAlias(cert);
                if (certAlias != null) {
                    certAlias = certAlias.toLowerCase().trim();
                }
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }

        return certAlias;
    }

    /**
     * Retries the load when an earlier attempt left the store null, and reloads the trusted hosts
     * together with it. Synchronized on the instance, so concurrent callers do not load twice.
     */
    public synchronized KeyStore getKeyStore() {
        if (keyStore == null) {
            keyStore = loadKeyStore(getKeyStoreFile(false));
            loadTrustedHosts();
        }
        return keyStore;
    }

    /**
     * With create set, makes an empty file if none exists; createNewFile returning false yields
     * null, while an IOException still returns the File object.
     */
    private File getKeyStoreFile(boolean create) {
        final File dir = context.getDir("KeyStore", Context.MODE_PRIVATE);
        File file = new File(dir + File.separator + "KeyStore.bks");

        if (create && !file.exists()) {
            try {
                if (!file.createNewFile()) {
                    Logger2.debug(TAG, "Fail to create app key store file!");
                    file = null;
                }
            } catch (IOException e) {
                Logger2.debug(TAG, "Fail to create app key store file!");
            }
        }

        return file;
    }

    /**
     * Writes the whole store with the same password loadKeyStore uses, creating the file first if
     * needed. Failures are only logged, which leaves the in-memory store ahead of the file.
     */
    private void persistKeyStore(KeyStore keyStore) {
        final File file = getKeyStoreFile(true);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            keyStore.store(fos, AESUtilities.getKeyHex().toCharArray());
            fos.flush();
        } catch (Exception e) {
            Logger2.error(TAG, e, "storeCert(" + file + "), " + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * True only when the trimmed, lower-cased alias names a trusted-certificate entry. Any
     * exception, including one from a null store, yields false.
     */
    @Override
    public boolean isTrusted(String alias) {
        if (TextUtils2.isEmpty(alias))
            return false;
        try {
            KeyStore.Entry entry = getKeyStore().getEntry(alias.trim().toLowerCase(), null);
            return (entry != null && entry instanceof KeyStore.TrustedCertificateEntry);
        } catch (Exception e) {
            Logger2.error(TAG, e, e.getMessage());
            return false;
        }
    }

    /**
     * A null subject DN gives an empty immutable list; otherwise it is normalised like the aliases
     * written by replaceCertificates.
     */
    public List<X509Certificate> getCertificates(String subjectDN) {
        if (subjectDN != null)
            return collectCertificates(subjectDN.toLowerCase().trim());
        return Collections.emptyList();
    }

    /**
     * Reads the base alias, then _1, _2, … and stops at the first missing entry, so a gap hides
     * any later siblings. A KeyStoreException returns the certificates gathered so far.
     */
    private List<X509Certificate> collectCertificates(String alias) {
        final KeyStore keyStore = getKeyStore();
        if (keyStore == null)
            return Collections.emptyList();
        else {
            List<X509Certificate> certs = new ArrayList<X509Certificate>();
            int i = 0;

            try {
                while (true) {
                    if (i == 0) {
                        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                        if (cert == null)
                            break;
                        certs.add(cert);
                    } else {
                        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias + "_eldaren_sub_alias_" + i);
                        if (cert == null)
                            break;
                        certs.add(cert);
                    }
                    i++;
                }
            } catch (KeyStoreException e) {
                Logger2.error(TAG, e, "get %s_eldaren_sub_alias_%d certificate fail", alias, i);
            }
            return certs;
        }
    }

}
