package com.eldaren.email.ui.writer;

import android.net.Uri;
import android.os.Bundle;

import com.eldaren.email.api.model.IMessage;

/**
 * Supplies the compose screen's message state, attachments and recipients to the fragment.
 */
public interface MessageComposeFragment$ComposeDelegate {
    void onMessageLoaded(IMessage message);

    void onBodyLoadFailed();

    void onComposeReset();

    Bundle getComposeState();

    int getAttachmentCount();

    long[] getAttachmentIds();

    Uri[] getAttachmentUris();

    boolean isDraftReady();

    long[] getRecipientIds();

    String[] getToAddresses();

    String[] getCcAddresses();

    String[] getBccAddresses();
}
