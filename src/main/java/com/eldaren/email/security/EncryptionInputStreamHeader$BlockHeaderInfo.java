/*
 * Holds the sizes read from one block's four size bytes; a plain block carries equal values.
 */
package com.eldaren.email.security;

class EncryptionInputStreamHeader$BlockHeaderInfo {
    boolean newFormat;
    int cipherSize;
    int rawSize;
}
