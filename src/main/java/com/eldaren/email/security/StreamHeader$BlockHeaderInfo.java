/*
 * Mutable holder for a block's offset, size and validity flag.
 */
package com.eldaren.email.security;

class StreamHeader$BlockHeaderInfo {
    int offset;
    int size;
    boolean valid;
}
