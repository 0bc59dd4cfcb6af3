/*
 * Holds the S/MIME choices for one folder as a Serializable value: whether to sign and encrypt,
 * the certificate names, and the hash and encryption algorithms. A selection can be built empty,
 * read from a Folder together with the per-folder encryption-without-certificate setting in
 * AppSettings, or copied from another selection.
 */
package com.eldaren.email.ui.setting.smime;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.sync.model.EncryptionAlgorithm;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.HashAlgorithm;

import java.io.Serializable;

/**
 * Fields are plain values with no checks; signing and encrypting start false.
 */
public class CertificateSelection implements Serializable {
    private boolean signing = false;
    private boolean encrypting = false;
    private String signCertName;
    private HashAlgorithm signCert;
    private String encryptCertName;
    private EncryptionAlgorithm encryptCert;
    private boolean encryptionDefault;

    public CertificateSelection() {

    }

    /**
     * Reads each choice from the folder's fields and looks up the encryption-without-certificate
     * flag by the folder's remote id.
     */
    public CertificateSelection(Folder folder) {
        this.signing = folder.isDeletable();
        this.signCertName = folder.getServerId();
        this.signCert = folder.getSyncState();
        this.encrypting = folder.isSearchable();
        this.encryptCertName = folder.getPath();
        this.encryptCert = folder.getPolicy();
        this.encryptionDefault = AppSettings.getInstance().isEncryptionWithoutCertificate(folder.getRemoteId());
    }

    /**
     * The copy goes through the getters, so when the source has encryptionDefault set, its
     * encryptCertName arrives as null and the copy loses the stored name.
     */
    public CertificateSelection(CertificateSelection from) {
        this.signing = from.isSigning();
        this.signCertName = from.getSignCertName();
        this.signCert = from.getSignCert();
        this.encrypting = from.isEncrypting();
        this.encryptCertName = from.getEncryptCertName();
        this.encryptCert = from.getEncryptCert();
        this.encryptionDefault = from.isEncryptionDefault();
    }

    public boolean isSigning() {
        return signing;
    }

    public void setSigning(boolean signing) {
        this.signing = signing;
    }

    public String getSignCertName() {
        return signCertName;
    }

    public void setSignCertName(String signCertName) {
        this.signCertName = signCertName;
    }

    public HashAlgorithm getSignCert() {
        return signCert;
    }

    public void setSignCert(HashAlgorithm signCert) {
        this.signCert = signCert;
    }

    public boolean isEncrypting() {
        return encrypting;
    }

    public void setEncrypting(boolean encrypting) {
        this.encrypting = encrypting;
    }

    // No certificate name while encryption runs without a certificate
    public String getEncryptCertName() {
        // The stored name is kept, so clearing encryptionDefault makes it visible again.
        return encryptionDefault? null : encryptCertName;
    }

    public void setEncryptCertName(String encryptCertName) {
        this.encryptCertName = encryptCertName;
    }

    public EncryptionAlgorithm getEncryptCert() {
        return encryptCert;
    }

    public void setEncryptCert(EncryptionAlgorithm encryptCert) {
        this.encryptCert = encryptCert;
    }

    public boolean isEncryptionDefault() {
        return encryptionDefault;
    }

    public void setEncryptionDefault(boolean encryptionDefault) {
        this.encryptionDefault = encryptionDefault;
    }

    @Override
    public String toString() {
        // Prints encryptCertName from the field, so it can show a name that getEncryptCertName
        // would hide.
        return "Sign cert : " + signing + ", " + signCertName + "; Encryption cert: " + encrypting + ", " + encryptCertName + ", " + encryptionDefault;
    }
}
