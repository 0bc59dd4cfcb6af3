/*
 * Wraps one X.509 certificate and turns its fields into display strings for the settings screens.
 * The subject and issuer common names and the hash part of the signature algorithm are worked out
 * once in the constructor and kept in fields. The other getters read the wrapped certificate on
 * each call. toString joins most of these values as newline-led key=value lines.
 */
package com.eldaren.email.ui.setting;

import android.support.annotation.NonNull;

import com.eldaren.email.platform.security.X509CertificateUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.io.Serializable;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CertificateData implements Serializable {
    @NonNull
    private X509Certificate certificate;
    private String alias;
    private String subjectCn;
    private String issuerCn;
    private String hashAlgName;

    public CertificateData(@NonNull X509Certificate certificate, String alias) {
        this.certificate = certificate;
        this.alias = alias;
        // Only the CN entry of each parsed distinguished name is kept; the rest of the subject and
        // issuer names is not stored.
        subjectCn = X509CertificateUtils.parseDistinguishedName(this.certificate.getSubjectDN()).get("CN");
        issuerCn = X509CertificateUtils.parseDistinguishedName(this.certificate.getIssuerDN()).get("CN");
        String sigAlgName = certificate.getSigAlgName();
        // The hash name is whatever comes before the first "with", matched case-insensitively:
        // "SHA256withRSA" gives index 6 and so "SHA256". A name with no "with" (index -1) is kept
        // whole, and so is one starting with it (index 0).
        int index = sigAlgName.toLowerCase().indexOf("with");
        if (index > 0 && index < sigAlgName.length()) {
            hashAlgName = sigAlgName.substring(0, index);
        } else {
            hashAlgName = sigAlgName;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("\n").append("alias=").append(getAlias());
        builder.append("\n").append("version=").append(getVersion());
        builder.append("\n").append("SN=").append(getSerialNumber());
        builder.append("\n").append("AlgName=").append(getSigAlgName());
        builder.append("\n").append("HashAlgName=").append(getHashAlgName());
        builder.append("\n").append("Issuer=").append(getIssuerCn());
        builder.append("\n").append("Start=").append(getNotBeforeString());
        builder.append("\n").append("End=").append(getNotAfterString());
        builder.append("\n").append("Subject=").append(getSubjectCn());
        builder.append("\n").append("PublicKey=").append(getPublicKeyAlgorithm());
        return builder.toString();
    }

    String getAlias() {
        return alias;
    }

    String getVersion() {
        // Prefixes the numeric X.509 version, so a version 3 certificate reads "V3".
        return "V" + certificate.getVersion();
    }

    String getSerialNumber() {
        return certificate.getSerialNumber().toString();
    }

    String getSigAlgName() {
        return certificate.getSigAlgName();
    }

    String getHashAlgName() {
        return hashAlgName;
    }

    String getPublicKeyAlgorithm() {
        return certificate.getPublicKey().getAlgorithm();
    }

    /**
     * Only an expired certificate returns true. One whose start date is still in the future counts
     * as not expired, so callers that colour the end date treat it as current.
     */
    boolean isExpired() {
        try {
            certificate.checkValidity();
            return  false;
        } catch (CertificateExpiredException e) {
            return true;
        } catch (CertificateNotYetValidException e) {
            return false;
        }
    }

    String getNotAfterString() {
        // A new formatter is built on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is ever shared. It uses the UI locale and a fixed year/month/day
        // hour:minute:second pattern.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", UIEnvironmentUtils.getLocale())
                .format(certificate.getNotAfter());
    }

    String getNotBeforeString() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", UIEnvironmentUtils.getLocale())
                .format(certificate.getNotBefore());
    }

    Date getNotBefore() {
        return certificate.getNotBefore();
    }

    String getSubjectCn() {
        return subjectCn;
    }

    String getIssuerCn() {
        return issuerCn;
    }

    List<X509Certificate> getCertificates() {
        // Returns an immutable one-element list holding the wrapped certificate.
        return Collections.singletonList(certificate);
    }

}
