package com.eldaren.email.helper;

import com.eldaren.email.app.Email;

/**
 * Byte buffers shared by the stream and file code. Every buffer taken here must be handed back
 * with returnBuffer (or release) once the caller is done with it; the buffers live in the
 * application's pool (Email.obtainBuffer).
 */
public final class SharedBufferPool {

    private SharedBufferPool() {
    }

    /** A buffer of the pool's default size. */
    public static byte[] getDefaultBuffer() {
        return Email.obtainBuffer();
    }

    public static byte[] acquire() {
        return Email.obtainBuffer();
    }

    /** A buffer of at least the given size (the pool hands out exactly that size). */
    public static byte[] getBuffer(int minSize) {
        return Email.obtainBuffer(minSize);
    }

    /** A buffer whose length is exactly the given size. */
    public static byte[] getExactBuffer(int size) {
        return Email.obtainBuffer(size);
    }

    /** Gives a buffer back to the pool; null is ignored. */
    public static void returnBuffer(byte[] buffer) {
        Email.recycleBuffer(buffer);
    }

    public static void release(byte[] buffer) {
        Email.recycleBuffer(buffer);
    }
}
