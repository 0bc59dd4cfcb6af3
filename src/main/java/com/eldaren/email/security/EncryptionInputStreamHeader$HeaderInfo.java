/*
 * Holds the result of probing the first 1024 bytes; bytesRead is -1 when the stream ended or
 * failed at once.
 */
package com.eldaren.email.security;

class EncryptionInputStreamHeader$HeaderInfo {
    byte[] headerBytes;
    int bytesRead;
    boolean isLegacy;
}
