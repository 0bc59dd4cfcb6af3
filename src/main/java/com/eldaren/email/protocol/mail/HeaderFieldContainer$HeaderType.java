package com.eldaren.email.protocol.mail;

/**
 * Tells whether a container holds a message's headers or a body part's.
 */
public enum HeaderFieldContainer$HeaderType {
    MessageHeader,
    BodyPartHeader
}
