/*
 * Reports login outcomes; the shown config lookup calls only onConfigNotFound, and only when
 * nothing is found and no custom config listener is set.
 */
package com.eldaren.email.ui.setup;

import com.eldaren.email.api.job.Job.FinishResult;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.ValidateResult;

public interface AccountLoginWorker$AccountLoginCallback {
    void onConfigNotFound(String email);

    void onAccountReady(IAccount account);

    void onLoginSuccess(IAccount account);

    void onValidateFailed(ValidateResult validateResult);

    void onSyncFailed(FinishResult finishResult);
}
