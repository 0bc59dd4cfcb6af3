/*
 * Serves an attachment request on POP by fetching the attachment's whole message by server uid and
 * applying it to the stored message. prepareFetch opens the session, passes an
 * AttachmentDownloadJob.DownloadCallback as progress listener and leaves the session in
 * SessionCache for the next task of the account.
 */
package com.eldaren.email.sync.pop;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.model.Account2.Pop3Account;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.pop.PopMailbox;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.sync.AttachmentDownloadJob;
import com.eldaren.email.sync.ProtocolJob;

import java.io.IOException;

public class MessageFetchTask extends ProtocolJob {
    public MessageFetchTask(Attachment attachment) {
        super(attachment);
    }

    @Override
    protected boolean hasFreeSpace() throws BaseMailException, IOException {
        // The whole message is stored, then the attachment reports whether it now has its data.
        getMessage().applyMime(prepareFetch());
        return getAttachment().isDownloaded();
    }

    private SendContext prepareFetch() throws BaseMailException, IOException {
        Pop3Account pop3Account = (Pop3Account) getAccount();
        PopMailbox session = (PopMailbox) getTransport();
        session.open();

        // A non-numeric client id leaves index at -1; an empty server id throws BaseMailException
        // before anything is fetched.
        int index = -1;
        try {
            index = Integer.parseInt(getMessage().getClientId());
        } catch (NumberFormatException ignored) {
        }
        if (TextUtils2.isEmpty(getMessage().getServerId())) {
            throw new BaseMailException("MessageMeta SyncServerId is empty.");
        }
        final SendContext sendContext = session.openMessageByUid(getMessage().getServerId(), index
                , new AttachmentDownloadJob.DownloadCallback());

        SessionCache.register(pop3Account, session);
        return sendContext;
    }

}
