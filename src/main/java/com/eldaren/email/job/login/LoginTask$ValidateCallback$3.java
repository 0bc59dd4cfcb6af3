/*
 * Handles a validation result on the main thread. A successful result either creates and
 * configures a new account or stores the result for the existing one. It then marks the task
 * validated and continues with either user-info resolution or account attach and folder sync. Any
 * other result goes to the callback and ends the task.
 */
package com.eldaren.email.job.login;

import com.eldaren.email.model.factory.ModelFactory;
import com.eldaren.email.api.model.ValidateResult;
import com.eldaren.email.api.model.ValidateResultCode;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;

class LoginTask$ValidateCallback$3 implements Runnable{
                final LoginTask$ValidateCallback callback;
                final ValidateResult result;
                
                LoginTask$ValidateCallback$3(LoginTask$ValidateCallback callback, ValidateResult result){
                    this.callback = callback;
                    this.result = result;
                }
                @Override
                public void run() {
                   if(callback.task.cancelled.get()){
                       callback.task.callback.onFailed();
                       return;
                   }
                   LogUtils.info(LogCategory.LOGIN, "Login: %s, %s", callback.task.hostAuth.getServer(), result.toString());
                    LogUtils.info(LogCategory.LOGIN, "Config: %s", callback.task.hostAuth.getDisplayName());
                    if (result.resultCode == ValidateResultCode.SUCCESS) {
                        // For an existing account nothing is created; the result is kept so the
                        // folder-sync handler can apply it later.
                        if(!callback.task.accountExists){
                            callback.task.account = ModelFactory.getInstance().createAccount(callback.task.email, callback.task.hostAuth);
                            callback.task.account.setSignature(result.protocolVersion);
                            callback.task.account.setDisplayName(result.protocolCommand);
                            callback.task.account.getMailboxOfType(result.maxSendSize);
                            // These two fixed values are applied only when the result reports
                            // idle.
                            if(result.idle){
                                callback.task.account.setSyncDays(-2);
                                callback.task.account.setRetentionDays(16384);
                            }
                            callback.task.account.syncNow();
                        }
                        else{
                            callback.task.validateResult = result;
                        }

                        // Setting validated before continuing lets resume() go straight to folder
                        // sync instead of validating again.
                        callback.task.validated.set(true);
                        // Resolution runs only when the config asked for it and sync is enabled.
                        // For an existing account this needs account to have been set elsewhere,
                        // since the constructor leaves it null.
                        if(callback.task.resolveOnSuccess && callback.task.account.isSyncEnabled()) {
                            callback.resolveUserInfo();
                        }
                        else{
                            if (!callback.attachAccount(callback.task.email)) {
                                callback.task.syncFolder();
                            }
                        }
                    }
                    else {
                        // Non-success codes are passed through unchanged and the task is marked
                        // finished, so isRunning then returns false.
                        callback.task.callback.onValidated(result);
                        callback.task.finished.set(true);
                    }
                }
                
            }
