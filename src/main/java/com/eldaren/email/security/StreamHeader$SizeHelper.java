/*
 * Packs and unpacks unsigned 16-bit values in header byte arrays, high byte first.
 */
package com.eldaren.email.security;

class StreamHeader$SizeHelper {
    static void writeShort(byte[] buf, int offset, int value) {
        if(buf == null || buf.length < 2) {
            return;
        }

        buf[offset] = (byte) ((value >> 8) & 0xff);
        buf[offset+1] = (byte) (value & 0xff);
    }

    static int readShort(int value1, int value2) {
        // Example: readShort(0x0F, 0x99) gives 3840 + 153 = 3993.
        return (((value1 & 0xff) << 8 ) & 0xff00) + (value2 & 0xFF);
    }
}
