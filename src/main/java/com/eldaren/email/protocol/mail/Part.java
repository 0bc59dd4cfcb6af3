/*
 * Minimal fetchable part: settable body and headers, readable content type.
 */
package com.eldaren.email.protocol.mail;

public interface Part extends Fetchable {
    void setBody(Body body);

    String getContentType();

    void setHeader(String name, String value);
}
