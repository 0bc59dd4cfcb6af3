package com.eldaren.email.exchange.eas.resolverecipient;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Filled in by the parser. Absent elements leave the address, name and picture null, and the type
 * and status UNKNOWN.
 */
public class ResolveRecipientResult$RecipientInfo {
    private final ArrayList<X509Certificate> certificates = new ArrayList();
    private String emailAddress = null;
    private String displayName = null;
    private ResolveRecipientResult$Picture picture = null;
    private ResolveRecipientResult$RecipientInfo$Type type;
    private ResolveRecipientResult$Status status;

    public ResolveRecipientResult$RecipientInfo() {
        this.type = ResolveRecipientResult$RecipientInfo$Type.UNKNOWN;
        this.status = ResolveRecipientResult$Status.UNKNOWN;
    }

    /**
     * Returns the live list. It is empty when no certificate parsed.
     */
    public List<X509Certificate> getCertificates() {
        return this.certificates;
    }

    /**
     * Unrecognised codes map to UNKNOWN.
     */
    public void setStatus(int status) {
        this.status = ResolveRecipientResult$Status.fromValue(status);
    }

    /**
     * There is no null check here, unlike ResolveRecipientResult.addRecipient. The parser passes
     * only non-null certificates.
     */
    public void addCertificate(X509Certificate cert) {
        this.certificates.add(cert);
    }

    public ResolveRecipientResult$Picture getPicture() {
        return this.picture;
    }

    public void setPicture(ResolveRecipientResult$Picture picture) {
        this.picture = picture;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    /**
     * Codes other than 1 and 2 become UNKNOWN.
     */
    public void setType(int type) {
        this.type = ResolveRecipientResult$RecipientInfo$Type.fromValue(type);
    }

    public String getEmailAddress() {
        return this.emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
