package com.eldaren.email.exchange.eas.resolverecipient;

import java.util.ArrayList;
import java.util.List;

/**
 * Both statuses start as UNKNOWN and stay that way if the response does not set them.
 */
public class ResolveRecipientResult {
    private ResolveRecipientResult$Status status = ResolveRecipientResult$Status.UNKNOWN;
    private ResolveRecipientResult$Status protocolStatus = ResolveRecipientResult$Status.UNKNOWN;
    private final List<ResolveRecipientResult$RecipientInfo> recipients = new ArrayList();

    public ResolveRecipientResult() {
    }

    /**
     * Returns null when the response held no recipients.
     */
    public ResolveRecipientResult$RecipientInfo getFirstRecipient() {
        return this.recipients.size() >= 1?(ResolveRecipientResult$RecipientInfo)this.recipients.get(0):null;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ResolveRecipientResult$RecipientInfo> getRecipients() {
        return this.recipients;
    }

    public void setStatus(ResolveRecipientResult$Status status) {
        this.status = status;
    }

    public void setProtocolStatus(int status) {
        this.protocolStatus = ResolveRecipientResult$Status.fromValue(status);
    }

    public void setIgnoredValue(int ignoredValue) {
    }

    /**
     * Null recipients are ignored.
     */
    public void addRecipient(ResolveRecipientResult$RecipientInfo recipient) {
        if(recipient != null) {
            this.recipients.add(recipient);
        }

    }
}
