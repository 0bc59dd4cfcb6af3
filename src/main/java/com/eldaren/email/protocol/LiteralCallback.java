/*
 * Progress callback that also receives a literal's data as a stream together with its content id.
 */
package com.eldaren.email.protocol;

import com.eldaren.email.utils.email.ProgressCallback;

import java.io.InputStream;

public interface LiteralCallback extends ProgressCallback {
    void onLiteral(InputStream inputStream, String contentId);
}
