/*
 * Reports a failure on a mail account, storing only the account id and fetching the Folder again
 * from the MailStore singleton when asked. The failure kind and an integer code are fixed at
 * construction.
 */
package com.eldaren.email.exception;

import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;

public class AccountException extends BaseMailException {
    public enum FailureType {
        INVALID_USER_PASSWORD,
        PROTOCOL_DISABLE,
        UNKNOWN
    }

    private final long accountId;
    private final FailureType failure;
    private final int code;

    /**
     * e must not be null, since its message becomes this exception's message; the account id is
     * read from folder at once.
     */
    public AccountException(Folder folder, Exception e, FailureType failureType, int code) {
        super(e.getMessage(), e);
        this.accountId = folder.getId2();
        this.failure = failureType;
        this.code = code;
    }

    public boolean isInvalidUserPassword() {
        return failure == FailureType.INVALID_USER_PASSWORD;
    }

    /**
     * Returns null when the lookup throws EntityException, which is swallowed here.
     */
    public Folder getAccount(){
        Folder account = null;
        try {
            account = MailStore.getInstance().getFolderById(this.accountId);
        } catch (EntityException ignored) {
        }
        return account;
    }

    /**
     * True for an invalid user or password; otherwise true only when the account is still found
     * and its applyFlag(false) call returns true.
     */
    public boolean isAccountUnusable() {
        boolean flag = true;
        if (!isInvalidUserPassword()) {
            Folder folder = getAccount();
            return folder != null && folder.applyFlag(false);
        }
        return flag;
    }
}
