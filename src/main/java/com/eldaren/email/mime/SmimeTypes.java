/*
 * Holds S/MIME content type names, each with its x- prefixed variant, and an RC2 key id taken from
 * the strength of RC2_128.
 */
package com.eldaren.email.mime;

import com.eldaren.email.sync.model.EncryptionAlgorithm;

/**
 * Contains S/MIME-related constants
 */
public class SmimeTypes {
    public static final String[] PKCS7_MIME_TYPES = {
        "application/pkcs7-mime",
        "application/x-pkcs7-mime"
    };

    public static final String[] PKCS7_SIGNATURE_TYPES = {
        "application/pkcs7-signature",
        "application/x-pkcs7-signature"
    };

    public static final int RC2_KEY_ID = EncryptionAlgorithm.RC2_128.getStrength();
};
