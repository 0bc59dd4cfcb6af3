package com.eldaren.email.protocol.mail;

import java.util.ArrayList;

/**
 * Class utilized to signify what items of a message or messages to fetch.
 */
public class FetchProfile extends ArrayList<Fetchable> {

    /**
     * Kinds of message data that can be requested together in a FetchProfile.
     */
    public enum Item implements Fetchable {
        FLAGS,

        ENVELOPE,

        STRUCTURE,

        BODY_SANE,

        BODY,

        THREADID
    }
}
