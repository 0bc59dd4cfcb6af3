/*
 * Carries readHeaderInfo's pooled buffer, its byte count (-1 when nothing usable was read) and the
 * legacy flag.
 */
package com.eldaren.email.security;

class StreamHeader$StreamHeaderInfo {
    byte[] buffer;
    int readLength;
    boolean legacy;
}
