/*
 * Receives host validation callbacks for a login task and moves each onto the main thread. It also
 * provides two helpers the later steps share: attaching an already stored account by email, and
 * starting provisioning renewal in the background.
 */
package com.eldaren.email.job.login;

import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IHostAuth;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.model.ValidateResult;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.environment.Configurations;

class LoginTask$ValidateCallback implements IHostAuth.ValidateCallback {
    final LoginTask task;

    LoginTask$ValidateCallback(LoginTask task){
        this.task = task;
    }
    
    @Override
    public void onValidateSucceeded() {
       Configurations.getInstance().runOnMainThread(new LoginTask$ValidateCallback$2(this));
    }

    @Override
    public void onValidateFailed(ValidateResult result) {
        // This callback carries the full result, and its handler treats a SUCCESS code as a
        // successful login.
        Configurations.getInstance().runOnMainThread(new LoginTask$ValidateCallback$3(this, result));
    }

    /**
     * Returns true when a stored account matches the email and was passed to onAccountAdded; false
     * tells the caller to run folder sync instead.
     */
    boolean attachAccount(String email) {
        try {
            IAccount account = UnitedAccount.getInstance().getAccountByEmail(email);
            task.callback.onAccountAdded(account);
            return true;
        } catch (EntityNotFoundException e) {
            return false;
        }
        
    }

    final void resolveUserInfo() {
        if(LogUtils.DEBUG){
            LogUtils.debug(LoginTask.TAG, "Resolve user info email = %s, user name = %s", task.account.getSyncState(), task.account.getIncomingAuth().getServer());
        }
        // The renewal runs asynchronously; this method returns at once and the outcome arrives
        // later on the main thread.
        new LoginTask$ValidateCallback$1(this).executeOnExecutor(true);
    }
}
