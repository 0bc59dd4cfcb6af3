/*
 * Single access point that implements every security interface and forwards each call unchanged to
 * one of five delegates: encryption, server trust checks, key store, email stream handling and
 * permissions. The delegates are fixed when the one shared instance is created, either by init
 * with supplied implementations or by getInstance with the Dummy ones. init must therefore run
 * before the first getInstance, because once an instance exists init does nothing. Both methods
 * are synchronized on the class, so only one instance is ever created.
 */
package com.eldaren.email.platform.security;

import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.platform.security.impl.DummyAuthorizedIdManager;
import com.eldaren.email.platform.security.impl.DummyEncryption;
import com.eldaren.email.platform.security.impl.DummyKeyStoreManager;
import com.eldaren.email.platform.security.impl.DummyPermission;
import com.eldaren.email.platform.security.impl.DummySSLSocketFactory;
import com.eldaren.email.protocol.data.EmailBean;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

public class SecurityUtility implements IAuthorizedIdManager, IEncryption, IKeyStoreManager, IPermission, ISSLSocketFactory {

    private static SecurityUtility instance;

    /**
     * Delegates are assigned only in the constructor and never reassigned, so every call routes to
     * the same objects.
     */
    private IEncryption encryption;
    private ISSLSocketFactory socketFactory;
    private IKeyStoreManager keyStoreManager;
    private IAuthorizedIdManager authorizedIdManager;
    private IPermission permission;

    /**
     * Private, so instances come only from init or getInstance.
     */
    private SecurityUtility(IEncryption encryption, ISSLSocketFactory socketFactory,
                            IKeyStoreManager keyStoreManager, IAuthorizedIdManager authorizedIdManager, IPermission permission) {
        this.encryption = encryption;
        this.socketFactory = socketFactory;
        this.keyStoreManager = keyStoreManager;
        this.authorizedIdManager = authorizedIdManager;
        this.permission = permission;
    }

    /**
     * The first call wins: if init already ran, or getInstance already created the Dummy-backed
     * instance, these arguments are ignored without error. Null arguments are stored as given and
     * surface as a NullPointerException on the matching delegated call.
     */
    public synchronized static void init(IEncryption encryption, ISSLSocketFactory sslSocketFactory,
                                    IKeyStoreManager keyStoreManager, IAuthorizedIdManager authorizedIdManager, IPermission permission) {
        if (instance == null) {
            instance = new SecurityUtility(encryption, sslSocketFactory, keyStoreManager, authorizedIdManager, permission);
        }
    }

    /**
     * Calling this before init locks in the Dummy implementations for good.
     */
    public synchronized static SecurityUtility getInstance() {
        if (instance == null) {
            instance = new SecurityUtility(new DummyEncryption(), new DummySSLSocketFactory(),
                    new DummyKeyStoreManager(), new DummyAuthorizedIdManager(), new DummyPermission());
        }
        return instance;
    }

    /**
     * Each method below is a one-line pass-through; results, nulls and exceptions are exactly
     * those of the delegate.
     */
    @Override
    public OutputStream wrapEncryptOutput(OutputStream outputStream) {
        return encryption.wrapEncryptOutput(outputStream);
    }

    @Override
    public InputStream wrapDecryptInput(InputStream inputStream) {
        return encryption.wrapDecryptInput(inputStream);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return socketFactory.getAcceptedIssuers();
    }

    /**
     * A CertificateException from the delegate propagates unchanged, so rejection is decided
     * wholly by the delegate.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        socketFactory.checkServerTrusted(chain, authType);
    }

    @Override
    public boolean verifyCertificates(List<X509Certificate> cas, String fileName) {
        return keyStoreManager.verifyCertificates(cas, fileName);
    }

    @Override
    public boolean hasCertificate(String hostname) {
        return keyStoreManager.hasCertificate(hostname);
    }

    @Override
    public Integer getCurrentVersion() {
        return authorizedIdManager.getCurrentVersion();
    }

    @Override
    public void addIdListener(IdListener idListener) {
        authorizedIdManager.addIdListener(idListener);
    }

    @Override
    public InputStream getVerifiedStream(InputStream inputStream) {
        return authorizedIdManager.getVerifiedStream(inputStream);
    }

    @Override
    public EmailBean readEmailWithAttachments(InputStream stream, Map<String, byte[]> attachments, EmailBean emailBean) {
        return authorizedIdManager.readEmailWithAttachments(stream, attachments, emailBean);
    }

    @Override
    public EmailBean readEmail(InputStream stream, EmailBean emailBean) {
        return authorizedIdManager.readEmail(stream, emailBean);
    }

    @Override
    public OutputStream wrapSigningStream(OutputStream outputStream, String alias) {
        return authorizedIdManager.wrapSigningStream(outputStream, alias);
    }

    /**
     * Both lists are passed through in their order, and any EmailException comes from the
     * delegate.
     */
    @Override
    public OutputStream wrapEncryptingStream(OutputStream outputStream, List<String> to, List<String> cc) throws EmailException {
        return authorizedIdManager.wrapEncryptingStream(outputStream, to, cc);
    }

    @Override
    public boolean checkContentType(int type, InputStream stream) {
        return authorizedIdManager.checkContentType(type, stream);
    }

    @Override
    public String getAlgorithm(InputStream in) {
        return authorizedIdManager.getAlgorithm(in);
    }

    @Override
    public boolean isPhoneStatePermitted() {
        return permission.isPhoneStatePermitted();
    }

    @Override
    public boolean isContactsPermitted() {
        return permission.isContactsPermitted();
    }

    @Override
    public boolean isStoragePermitted() {
        return permission.isStoragePermitted();
    }

    @Override
    public boolean isAccountPermitted() {
        return permission.isAccountPermitted();
    }
}
