/*
 * Represents a login failure tied to an account by id, with a category and a numeric login error
 * code. It stores only the id and looks the account up again in UnitedAccount on demand. canRetry
 * combines the category with that account's policy.
 */
package com.eldaren.email.api.exception;

import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.UnitedAccount;

public class LoginFailureException extends EmailException {

    public static enum ExceptionType {
        INVALID_USER_PASSWORD,
        PROTOCOL_DISABLE,
        UNKNOWN,
    }

    private final ExceptionType exceptionType;
    private final long accountId;
    private final int loginErrorCode;

    /**
     * Both account and cause must be non-null, since their methods are called here.
     */
    public LoginFailureException(IAccount account, Exception cause, ExceptionType type, int loginError) {
        super(cause.getMessage(), cause);
        this.accountId = account.getAccountId();
        this.exceptionType = type;
        this.loginErrorCode = loginError;
    }

    public boolean isInvalidUserPassword() {
        return exceptionType == ExceptionType.INVALID_USER_PASSWORD;
    }

    public boolean isSpecificError(){
        return this.loginErrorCode == 177;
    }

    /**
     * Returns null instead of throwing when the account can no longer be found.
     */
    public IAccount getAccount(){
        IAccount account = null;
        try {
            account = UnitedAccount.getInstance().getAccountById(accountId);
        }catch (EntityNotFoundException ex){
            // account no longer exists
        }
        return account;
    }

    /**
     * Always true for INVALID_USER_PASSWORD; otherwise true only when the account still exists and
     * applyPolicy(false) returns true.
     */
    public boolean canRetry(){
        boolean ret = true;
        if(!isInvalidUserPassword()){
            IAccount account = getAccount();
            ret = account != null && account.applyPolicy(false);
        }

        return ret;
    }
}
