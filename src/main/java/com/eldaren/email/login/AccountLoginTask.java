/*
 * Logs in with an account folder that already exists, skipping server validation and starting the
 * login state machine of the base task part-way through. The fetch settings ask for flags only,
 * with no bodies or attachments, and turn off the remote-admin check, so that step always passes
 * straight on to the account-adding step.
 */
package com.eldaren.email.login;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.sync.event.FetchConfig;
import com.eldaren.email.sync.event.SyncListener;
import com.eldaren.email.sync.model.Folder;

import java.util.concurrent.atomic.AtomicBoolean;

public class AccountLoginTask extends LoginTask{

    public AccountLoginTask(Folder account, SyncListener callback) {
        // With needCheckRemoteAdmin false, remoteAdmin() never waits for onRemoteAdminRequired; it
        // resumes straight into addAccountIfNotExisted().
        super(new FetchConfig.Builder(account)
            .setNeedCheckRemoteAdmin(false)
            .setFetchAttachments(false)
            .setFetchBody(false)
            .setFetchFlags(true)
            .build(),
            callback
        );

        this.account = account;
    }

    @Override
    public void start(){
        if(account == null){
            super.start();
        } else {
            if( Logger2.DEBUG ) {
                Logger2.debug(
                        "LoginTask",
                        "start() email = %s, user name = %s",
                        params.email,
                        params.config.getUsername()
                );
            }
            // This is the same rule LoginCallback applies after a fresh validation, so a supplied
            // account enters the pipeline exactly where a newly created one would.
            if( params.checkUserInfo && account.isSelectable() ){
                setState(State.VALIDATED);
            } else {
                setState(State.USER_INFO_RESOLVED);
            }
            policyEnforced = new AtomicBoolean(false);
            PlatformServices.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    callback.onStart();
                }
            });


            resume();
        }
    }


}
