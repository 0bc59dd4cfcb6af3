package com.eldaren.email.imap;

import com.eldaren.email.protocol.data.EmailBean;

/**
 * Callback type that receives one EmailBean per call.
 */
public interface CommandCallback$FetchEmailCallback extends CommandCallback<EmailBean> {

}
