/*
 * Handles the outcome of a folder-sync job on the main thread, after the observer hands it the
 * job's finish result. A cancelled task reports failure and stops. A successful result refreshes
 * an existing account from the stored host settings and validation result, notifies the callback
 * and marks the task finished. Any other result either retries while background work is restricted
 * or passes the result to the callback and finishes.
 */
package com.eldaren.email.job.login;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.platform.environment.Configurations;

class LoginTask$SyncFolderJobObserver$1 implements Runnable {
    final LoginTask$SyncFolderJobObserver observer;
    final Job.FinishResult finishResult;

    LoginTask$SyncFolderJobObserver$1(LoginTask$SyncFolderJobObserver observer, Job.FinishResult finishResult){
        this.observer = observer;
        this.finishResult = finishResult;
    }
    
    @Override
    public void run() {
        // Cancellation is checked when this runnable runs, not when the job ended, so a cancel
        // issued while it waited in the main-thread queue still stops the flow.
        if(observer.task.cancelled.get()){
            observer.task.callback.onFailed();
            return;
        }
        LogUtils.info(LogCategory.LOGIN, "Folder sync: %s, %s", observer.task.hostAuth.getServer(), finishResult.toString());
        LogUtils.info(LogCategory.LOGIN, "Config: %s", observer.task.hostAuth.getDisplayName());
        switch(finishResult.getResult()){
            case SUCCESS: 
                // A new account already got these values when the validation handler created it,
                // so only an existing account is refreshed here; this relies on validateResult,
                // which that handler stores only for existing accounts.
                if(observer.task.accountExists){
                    observer.task.account.getIncomingAuth().copyFrom(observer.task.hostAuth);
                    observer.task.account.setEmailAddress(observer.task.email);
                    observer.task.account.setSignature(observer.task.validateResult.protocolVersion);
                    observer.task.account.setDisplayName(observer.task.validateResult.protocolCommand);
                    observer.task.account.getMailboxOfType(observer.task.validateResult.maxSendSize);
                    observer.task.account.syncNow();
                }
                observer.task.callback.onAccountUpdated(observer.task.account);
                observer.task.finished.set(true);
                break;
            default:
                // The decrement happens only when background work is restricted, since &&
                // short-circuits. From 2: the first failure leaves 1 and retries, the second
                // leaves 0 and retries, the third gives -1 and reports the result.
                if (Configurations.getInstance().isBackgroundRestricted() && --observer.retryCount >= 0) {
                    LogUtils.warn(LoginTask.TAG, "retry folderSync, the %d time", observer.retryCount);
                    observer.task.account.removeJobObserver(observer);
                } else {
                    observer.task.callback.onJobFinished(finishResult);
                    observer.task.finished.set(true);
                }
                break;
       }
    }

}
