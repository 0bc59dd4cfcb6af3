/*
 * Renames or moves a folder on an EAS server and then mirrors the result locally. The server
 * update runs first. Only once it returns a new sync key does the job change the local display
 * name, move the mailbox under the mailbox whose server id is the alias, and store that key on the
 * account, so a failed update leaves local state unchanged.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.FolderException;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.EasException2;
import com.eldaren.email.eas.folderupdate.FolderUpdateCommand;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.sync.AccountStatusChecker;
import com.eldaren.email.sync.MailboxJob2;

import java.io.UnsupportedEncodingException;

public class EasSettingsJob extends MailboxJob2 {
    private final AccountStatusChecker retryGate;
    private final String displayName;
    private final String alias;

    public EasSettingsJob(Mailbox mailbox, String displayName, String alias) {
        super(mailbox);
        this.retryGate = new AccountStatusChecker(getAccount());
        this.displayName = displayName;
        this.alias = alias;
    }

    @Override
    protected boolean doMailboxWork() throws FolderException, EasStatusException, EasException2.EasParseException, StoreException, UnsupportedEncodingException {
        FolderUpdateCommand.FolderUpdateParams settings = new FolderUpdateCommand.FolderUpdateParams(getAccount().getSyncKey(), getMailbox().getSubject(),
                displayName, TextUtils2.isEmpty(alias) ? "0" : alias);
        EasClient transport = (EasClient) getTransport();
        String syncKey = transport.updateFolder(settings);

        // Each local field is written only when it differs from the requested value.
        if(!TextUtils2.contentEquals(getMailbox().getDisplayName(), displayName)) {
            getMailbox().setDisplayName(displayName);
        }
        if(!TextUtils2.contentEquals(getMailbox().getParentServerId(), alias)) {
            getMailbox().moveTo(getAccount().findMailboxByServerId(alias));
        }

        getAccount().setSyncKey(syncKey);
        return true;
    }

    @Override
    protected boolean isRunnable() {
        return retryGate.needsSync();
    }

    @Override
    protected boolean isRunnableNow() {
        return super.isRunnableNow() && retryGate.isNotLocalAccount();
    }
}
