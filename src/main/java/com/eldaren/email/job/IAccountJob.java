/*
 * Exposes the account a job works on as an API-level IAccount.
 */
package com.eldaren.email.job;

import com.eldaren.email.api.model.IAccount;

public interface IAccountJob {
    IAccount getAccountInterface();
}
