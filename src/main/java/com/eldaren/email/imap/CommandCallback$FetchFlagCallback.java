package com.eldaren.email.imap;

/**
 * Callback type that receives one ImapParser$FlagHolder per call.
 */
public interface CommandCallback$FetchFlagCallback extends CommandCallback<ImapParser$FlagHolder> {

}
