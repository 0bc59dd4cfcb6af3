/*
 * Serializable holder for an X.509 certificate chain with the app key alias and owning account id,
 * so it can travel in intent extras and saved state. The leaf (first) certificate supplies all the
 * displayed fields. Subject CN, issuer CN and the hash algorithm are worked out once in the
 * constructor, and the other getters format the leaf's fields for display. The valid flag starts
 * null and is set from outside after a chain check.
 */
package com.eldaren.email.ui.setting.smime;

import com.google.common.base.Preconditions;
import com.eldaren.email.platform.security.DistinguishedNameParser;
import com.eldaren.email.accountsetup.AppRuntime;

import java.io.Serializable;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CertificateInfo implements Serializable {

    private X509Certificate certificate;
    private String alias;
    private Long accountId;
    private X509Certificate[] certificateChain;

    /**
     * An empty chain fails the precondition with IllegalArgumentException, and a null chain fails
     * on .length. Element 0 is taken as the leaf.
     */
    public CertificateInfo(X509Certificate[] certificateChain, String appKeyAlias, Long accountId) {
        Preconditions.checkArgument(certificateChain.length > 0);
        this.certificate = certificateChain[0];
        this.certificateChain = certificateChain;
        this.accountId = accountId;
        this.alias = appKeyAlias;
        this.subjectName = DistinguishedNameParser.parseDnPrincipal(certificate.getSubjectDN()).get("CN");
        this.issuerName = DistinguishedNameParser.parseDnPrincipal(certificate.getIssuerDN()).get("CN");
        // Hash part of a signature algorithm name such as "SHA256withRSA"
        String algName = certificateChain[0].getSigAlgName();
        // For "SHA256withRSA", lowercased indexOf("with") is 6, so the hash name becomes "SHA256".
        // When "with" is absent (-1) or at position 0, the whole algorithm name is kept.
        int index = algName.toLowerCase().indexOf("with");
        if (index > 0 && index < algName.length()) {
            hashAlgorithmName = algName.substring(0, index);
        }  else {
            this.hashAlgorithmName = algName;
        }

    }

    @Override
    public String toString() {
        // One field per line, each preceded by a newline, so the result starts with '\n'.
        final StringBuilder builder = new StringBuilder();
        builder.append('\n').append("alias=").append(getAlias());
        builder.append('\n').append("version=").append(getVersion());
        builder.append('\n').append("SN=").append(getSerialNumber());
        builder.append('\n').append("AlgName=").append(getSignatureAlgorithm());
        builder.append('\n').append("HashAlgName=").append(getHashAlgorithmName());
        builder.append('\n').append("Issuer=").append(getIssuerName());
        builder.append('\n').append("Start=").append(getNotBeforeString());
        builder.append('\n').append("End=").append(getNotAfterString());
        builder.append('\n').append("Subject=").append(getSubjectName());
        builder.append('\n').append("PublicKey=").append(getPublicKeyAlgorithm());
        return builder.toString();
    }

    String getAlias() {
        return alias;
    }

    String getVersion() {
        // For an X.509 v3 certificate getVersion returns 3, giving "V3".
        return "V" + this.certificate.getVersion();
    }
    String getSerialNumber() {
        return this.certificate.getSerialNumber().toString();
    }

    String getSignatureAlgorithm() {
        return this.certificate.getSigAlgName();
    }

    String getHashAlgorithmName() {
        return this.hashAlgorithmName;
    }

    String getPublicKeyAlgorithm() {
        return this.certificate.getPublicKey().getAlgorithm();
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public Boolean getValid() {
        return valid;
    }

    /**
     * Compares against the current time. Only a certificate past its end date counts as expired;
     * one not yet valid returns false.
     */
    boolean isExpired() {
        try {
            this.certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            return true;
        } catch (CertificateNotYetValidException e) {
            return false;
        }
        return false;
    }

    String getNotAfterString() {
        // Formatted in the app's locale and the default time zone; a new formatter is built each
        // call.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", AppRuntime.getLocale()).format(this.certificate.getNotAfter());
    }

    String getNotBeforeString() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", AppRuntime.getLocale()).format(this.certificate.getNotBefore());
    }

    Date getNotBefore() {
        return this.certificate.getNotBefore();
    }

    String getSubjectName() {
        return this.subjectName;
    }

    String getIssuerName() {
        return this.issuerName;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    List<X509Certificate> getCertificates() {
        // Wraps only the leaf in an immutable one-element list; the rest of the chain is not
        // included.
        return Collections.singletonList(this.certificate);
    }

    private String subjectName;
    private String issuerName;
    private String hashAlgorithmName;
    /**
     * Null until setValid is called, which getValid passes on unchanged.
     */
    private Boolean valid;


}
