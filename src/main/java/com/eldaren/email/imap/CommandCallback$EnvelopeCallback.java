package com.eldaren.email.imap;

import com.eldaren.email.protocol.data.MessageData;

/**
 * Callback type whose results are MessageData objects.
 */
public interface CommandCallback$EnvelopeCallback extends CommandCallback<MessageData> {

}
