/*
 * Holds the To value and the option limits for a recipient-resolution request, where -1 marks an
 * option as absent. ResolveRecipientCommand reads the getters and the has* checks to decide which
 * option elements to write.
 */
package com.eldaren.email.exchange.eas.resolverecipient;

public class ResolveRecipientCommand$ResolveRecipientParams {
    private String to;
    private int certificateRetrieval;
    private int maxCertificates;
    private int maxAmbiguous;
    private long startTime;
    private long endTime;
    private int pictureMaxSize;
    private int pictureMaxCount;

    /**
     * Rejects a null to with IllegalArgumentException. The defaults assigned first are replaced on
     * the non-null path, so a built instance has certificateRetrieval 2, maxCertificates and
     * maxAmbiguous 99, pictureMaxSize 2097152 (2 × 1024 × 1024) and pictureMaxCount 10, while
     * startTime and endTime stay -1.
     */
    public ResolveRecipientCommand$ResolveRecipientParams(String to) {
        this.to = null;
        this.certificateRetrieval = -1;
        this.maxCertificates = -1;
        this.maxAmbiguous = -1;
        this.startTime = -1L;
        this.endTime = -1L;
        this.pictureMaxSize = -1;
        this.pictureMaxCount = 10;
        if(to == null) {
            throw new IllegalArgumentException("to cannot be null");
        } else {
            this.to = to;
            this.certificateRetrieval = 2;
            this.maxCertificates = 99;
            this.maxAmbiguous = 99;
            this.pictureMaxSize = 2097152;
            this.pictureMaxCount = 10;
        }
    }

    /**
     * True when any option differs from -1. The constructor always sets certificateRetrieval to 2
     * and this class has no setters, so this returns true for every instance.
     */
    public boolean hasOptions() {
        return this.certificateRetrieval != -1 || this.maxCertificates != -1 || this.maxAmbiguous != -1 || this.hasAvailabilityRange() || this.hasPictureOptions();
    }

    public boolean hasAvailabilityRange() {
        return this.startTime != -1L || this.endTime != -1L;
    }

    public boolean hasPictureOptions() {
        return this.pictureMaxSize != -1 || this.pictureMaxCount != -1;
    }

    public String getTo() {
        return this.to;
    }

    public int getCertificateRetrieval() {
        return this.certificateRetrieval;
    }

    public int getMaxCertificates() {
        return this.maxCertificates;
    }

    public int getMaxAmbiguous() {
        return this.maxAmbiguous;
    }

    public int getPictureMaxSize() {
        return this.pictureMaxSize;
    }

    public int getPictureMaxCount() {
        return this.pictureMaxCount;
    }
}
