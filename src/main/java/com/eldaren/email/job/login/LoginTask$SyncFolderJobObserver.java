/*
 * Observes the folder-sync job for a login task and forwards its finish result to the main thread,
 * where the handling runnable reads and decrements the retry budget held here.
 */
package com.eldaren.email.job.login;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.job.JobObserver;
import com.eldaren.email.platform.environment.Configurations;

class LoginTask$SyncFolderJobObserver extends JobObserver.SimpleJobObserver {
    final LoginTask task;
    int retryCount;
    
    LoginTask$SyncFolderJobObserver(LoginTask task, int retryCount){
        super();
        this.task= task;
        this.retryCount = retryCount;
    }
    @Override
    public void onJobFinish(final Job job, final Job.FinishResult result) {
        Configurations.getInstance().runOnMainThread(new LoginTask$SyncFolderJobObserver$1(this, result));
    }
}
