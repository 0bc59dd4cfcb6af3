package com.eldaren.email.protocol.mail;

/**
 * Kinds of message data that can be requested together in a FetchProfile.
 */
public enum FetchProfile$Item implements Fetchable {
    FLAGS,

    ENVELOPE,

    STRUCTURE,

    BODY_SANE,

    BODY,

    THREADID
}
