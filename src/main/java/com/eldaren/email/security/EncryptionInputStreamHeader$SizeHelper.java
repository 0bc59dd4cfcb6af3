/*
 * Stores and reads block sizes as two big-endian bytes. For example, 3168 is written as 0x0C, 0x60
 * and read back as 12 * 256 + 96; only the low 16 bits survive.
 */
package com.eldaren.email.security;

class EncryptionInputStreamHeader$SizeHelper {
    static void writeSize(byte[] buffer, int pos, int size) {
        if (buffer != null && buffer.length >= 2) {
            buffer[pos] = (byte) ((size & 0xFF00) >> 8);
            buffer[pos+1] = (byte) (size & 0xFF);
        }
    }
    static int readSize(int high, int low) {
        int temp = (((int) high) & 0x000000FF);
        int size = temp << 8;
        size = size & 0x0000FF00;
        size = size + (((int) low) & 0x000000FF);
        return size;
    }
}
