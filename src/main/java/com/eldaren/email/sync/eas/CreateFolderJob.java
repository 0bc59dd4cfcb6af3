/*
 * Creates a folder on the server through EasClient and then records it locally. execute converts
 * the integer mailbox type to a FolderType, and then sends a create request that carries the
 * account's folder sync key. It builds a FolderEntry from the returned server id and passes it to
 * a FolderSyncAdapter. Only then does it store the new sync key returned by the server on the
 * account. The job runs only when the account needs sync and is not a local account.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.FolderException;
import com.eldaren.email.model.Account2;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.foldersync.model.FolderEntry;
import com.eldaren.email.eas.foldersync.model.FolderType;
import com.eldaren.email.eas.folder.FolderCreateCommand;
import com.eldaren.email.eas.folder.FolderCreateResult;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.sync.AccountJob;
import com.eldaren.email.sync.AccountStatusChecker;
import com.eldaren.email.sync.FolderSyncAdapter;

import java.io.UnsupportedEncodingException;

public class CreateFolderJob extends AccountJob {
    /**
     * Holds both runnability checks. It is built from the account during field initialisation, so
     * getAccount() must already work at that point.
     */
    private final AccountStatusChecker condition = new AccountStatusChecker(getAccount());
    private final String displayName;
    private final String parentId;
    private final int mailboxType;

    public CreateFolderJob(Account2 account, String displayName, String parentId,
                           int mailboxType) {
        super(account);
        this.displayName = displayName;
        // An empty parent id (as TextUtils2.isEmpty judges it) is replaced by "0". The same value
        // then goes both into the server request and into the local FolderEntry, so the two always
        // agree.
        this.parentId = TextUtils2.isEmpty(parentId) ? "0" : parentId;
        this.mailboxType = mailboxType;
    }

    @Override protected boolean execute() throws FolderException, EasStatusException,
            EasParseException, StoreException, UnsupportedEncodingException {
        // The type is converted first, so an unsupported mailbox type throws
        // IllegalArgumentException before any request is sent.
        FolderType type = toMailboxType(mailboxType);
        FolderCreateCommand.CreateParams createParams = new FolderCreateCommand.CreateParams(
                getAccount().getSyncKey(),
                displayName,
                parentId,
                type);

        EasClient api = (EasClient) getTransport();
        FolderCreateResult result = api.createFolder(createParams);

        FolderEntry folderEntry = new FolderEntry(result.getServerId(),
                parentId,
                displayName,
                type);
        FolderSyncAdapter folderSyncAdapter = new FolderSyncAdapter(getAccount());
        folderSyncAdapter.syncFolder(folderEntry);

        // The sync key is advanced only after the local folder has been recorded. If createFolder
        // or syncFolder throws, the account keeps its previous key.
        getAccount().setSyncKey(result.getSyncKey());
        return true;
    }

    @Override protected boolean isRunnable() {
        return condition.needsSync();
    }

    @Override protected boolean isRunnableNow() {
        // The base class check runs first. The local-account check is consulted only when the base
        // class allows the job to run.
        return super.isRunnableNow() ? condition.isNotLocalAccount() : false;
    }

    /**
     * Only 1, 65, 66 and 67 are accepted. For example, 66 gives USER_CONTACT_TYPE, while 2 throws
     * IllegalArgumentException.
     */
    private FolderType toMailboxType(int supportedType) {
        switch (supportedType) {
            case 1:
                return FolderType.USER_MAILBOX_TYPE;
            case 66:
                return FolderType.USER_CONTACT_TYPE;
            case 67:
                return FolderType.USER_TASKS_TYPE;
            case 65:
                return FolderType.USER_CALENDAR_TYPE;
            default:
                throw new IllegalArgumentException("The mailbox type " + supportedType + "is "
                        + "invalid");
        }
    }
}
