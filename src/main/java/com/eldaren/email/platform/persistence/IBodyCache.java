/*
 * Reads and writes a message's body and a separate cached body, both keyed by message id.
 */
package com.eldaren.email.platform.persistence;

public interface IBodyCache{

   String readBody(long messageId);

    void writeBody(long messageId, String body);

    String readCachedBody(long messageId);

    void writeCachedBody(long messageId, String cachedBody);
}
