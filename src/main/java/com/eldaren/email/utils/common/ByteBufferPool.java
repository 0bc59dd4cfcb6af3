package com.eldaren.email.utils.common;

import com.eldaren.email.app.Email;

/**
 * Byte buffers shared by the stream and file code, under the name this part of the code uses.
 * Every buffer taken here must go back through release (or recycle); the buffers live in the
 * application's pool (Email.obtainBuffer).
 */
public final class ByteBufferPool {

    private ByteBufferPool() {
    }

    /** A buffer of the pool's default size. */
    public static byte[] acquire() {
        return Email.obtainBuffer();
    }

    public static byte[] obtain() {
        return Email.obtainBuffer();
    }

    public static byte[] obtainDefault() {
        return Email.obtainBuffer();
    }

    /** A buffer whose length is exactly the given size. */
    public static byte[] acquire(int size) {
        return Email.obtainBuffer(size);
    }

    public static byte[] acquireSized(int size) {
        return Email.obtainBuffer(size);
    }

    public static byte[] obtain(int size) {
        return Email.obtainBuffer(size);
    }

    public static byte[] allocate(int size) {
        return Email.obtainBuffer(size);
    }

    /** Gives a buffer back to the pool; null is ignored. */
    public static void release(byte[] buffer) {
        Email.recycleBuffer(buffer);
    }

    public static void recycle(byte[] buffer) {
        Email.recycleBuffer(buffer);
    }
}
