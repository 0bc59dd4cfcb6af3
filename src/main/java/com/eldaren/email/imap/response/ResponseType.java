package com.eldaren.email.imap.response;

public enum ResponseType {
    CONTINUATION,      //+
    CONDITION,         //condition
    EXIST,             //exists
    RECENT,            //recent
    CAPABILITY,        //capability
    SEARCH,            //search
    FLAGS,             //flags
    LIST,              //mailbox list
    LSUB,              //lsub
    FETCH,             //fetch
    NAMESPACE,         //namespace
    STATUS,            //status
    EXPUNGE,           //expunge
    ID,                //id
    ENABLED,           //enabled
    /**
     * Fallback for responses that match none of the kinds above.
     */
    UNKNOWN
}
