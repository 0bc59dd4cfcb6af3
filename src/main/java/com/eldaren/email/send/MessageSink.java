/*
 * Receives a message stream with a name and byte size, plus ProgressListener callbacks.
 */
package com.eldaren.email.send;

import com.eldaren.email.contact.ProgressListener;

import java.io.InputStream;

public interface MessageSink extends ProgressListener {
    void accept(InputStream is, String name, long size);
}
