/*
 * Drives an email login: start() validates the host settings, the validation callbacks create or
 * refresh the account, and syncFolder() hands the account to the callback and passes a sync
 * observer to it. State shared with the callback and observer classes lives in package-private
 * fields. Three atomic flags track whether the flow was cancelled, validated or finished, so it
 * can be resumed. start() must run before cancel(), resume() or isRunning(), because the flags are
 * created there.
 */
package com.eldaren.email.job.login;

import com.eldaren.email.api.login.IConfig;
import com.eldaren.email.api.login.ILoginCallback;
import com.eldaren.email.api.login.ILoginHandler;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IHostAuth;
import com.eldaren.email.api.model.ValidateResult;
import com.eldaren.email.log.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoginTask implements ILoginHandler {
    final static String TAG = LoginTask.class.getSimpleName();
    /**
     * Stays false unless set elsewhere; it decides whether validation creates a new account or
     * refreshes the existing one.
     */
    boolean accountExists = false;
    AtomicBoolean cancelled;
    AtomicBoolean validated;
    AtomicBoolean finished;
    ValidateResult validateResult;

    ILoginCallback callback;
    IHostAuth hostAuth;
    IAccount account;
    String email;
    boolean resolveOnSuccess;
    
    public LoginTask(IConfig config, ILoginCallback callback){
        email = config.getUsername();
        hostAuth = config.getHostAuth();
        resolveOnSuccess = config.isSecure();
        this.callback = callback;
        account = null;
    }
    
    public void start() {
        if(LogUtils.DEBUG){
            LogUtils.debug(TAG, "start() email = %s, user name = %s", email, hostAuth.getServer());
        }
        // Fresh flags on each start reset the flow, so a restart through resume() begins
        // unvalidated and unfinished.
        cancelled = new AtomicBoolean(false);
        validated = new AtomicBoolean(false);
        finished = new AtomicBoolean(false);
        
        hostAuth.validate(new LoginTask$ValidateCallback(this), false);
    }
    
    @Override
    public void cancel(){
        if(LogUtils.DEBUG){
            LogUtils.debug(TAG, "cancel() email = %s, user name = %s", email, hostAuth.getServer());
        }
        // Only the flag is set; pending main-thread steps check it and call onFailed instead of
        // continuing.
        cancelled.set(true);
    }

    @Override
    public void resume() {
        // Nothing resumes once the flow has finished or been cancelled.
        if(finished.get() || cancelled.get()){
            return;
        }
        if (LogUtils.DEBUG) {
            LogUtils.debug(TAG, "resume() [%s]: email = %s, user name = %s", validated, email,
                    hostAuth.getServer());
        }
        cancelled = new AtomicBoolean(false);
        // Continue with the folder sync if validation already went through.
        if(validated.get()){
            syncFolder();
        }
        else{
            start();
        }
    }
    
    @Override
    public synchronized boolean isRunning(){
        // Cancellation does not set finished, so this stays true after cancel().
        return !finished.get();
    }
    
    /**
     * Requires account to be non-null; it is called only after validation has created, refreshed
     * or looked up an account.
     */
    final void syncFolder() {
        if (LogUtils.DEBUG) {
            LogUtils.debug(TAG, "Sync folder email = %s, user name = %s", account.getSyncState(),
                    account.getIncomingAuth().getServer());
        }

        callback.onAccountReady(account);
        // The observer starts with a retry budget of 2, allowing two extra sync attempts while
        // background work is restricted.
        account.removeJobObserver(new LoginTask$SyncFolderJobObserver(this, 2));
    }
}
