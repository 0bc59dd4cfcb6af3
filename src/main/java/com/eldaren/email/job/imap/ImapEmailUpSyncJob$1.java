/*
 * Collects each envelope the server returns into the list passed in, after setting its priority to
 * 1, so the caller can read the list once the fetch returns.
 */
package com.eldaren.email.job.imap;

import com.eldaren.email.imap.CommandCallback;
import com.eldaren.email.protocol.data.MessageData;

import java.util.List;

class ImapEmailUpSyncJob$1 implements CommandCallback.EnvelopeCallback {
    
    final ImapEmailUpSyncJob job;
    final List envelopes;
    
    ImapEmailUpSyncJob$1(ImapEmailUpSyncJob job, List list)
    {
        this.job = job;
        envelopes = list;
    }

    @Override
    public void onResult(MessageData envelope)
    {
        envelope.setPriority(Integer.valueOf(1));
        envelopes.add(envelope);
    }

}
