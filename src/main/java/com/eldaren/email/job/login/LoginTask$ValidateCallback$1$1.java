/*
 * Finishes the provisioning-renewal step on the main thread once the background work reports its
 * outcome. On success it may take the task's email from the account's sync state, then either
 * hands an already stored account to the callback or continues to folder sync. On failure it
 * reports a wrong-password validation result and ends the task.
 */
package com.eldaren.email.job.login;

import android.text.TextUtils;
import com.eldaren.email.api.model.ValidateResult;
import com.eldaren.email.api.model.ValidateResultCode;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;

class LoginTask$ValidateCallback$1$1 implements Runnable {
                        final LoginTask$ValidateCallback$1 owner;
                        final Boolean succeeded;

                        LoginTask$ValidateCallback$1$1(LoginTask$ValidateCallback$1 owner, Boolean succeeded) {
                            this.owner = owner;
                            this.succeeded = succeeded;
                        }
                        
                        @Override
                        public void run() {
                            if(owner.callback.task.cancelled.get()){
                                owner.callback.task.callback.onFailed();
                                return;
                            }
                            // A null result counts as failure, so unboxing never throws here.
                            if (succeeded != null && succeeded) {
                                // The email is overwritten only when the sync state is non-empty;
                                // otherwise the address from the login config is kept.
                                if(!TextUtils.isEmpty(owner.callback.task.account.getSyncState())){
                                    if(LogUtils.DEBUG){
                                        LogUtils.debug(LogCategory.LOGIN, "Resolved user info email = %s, user name = %s", owner.callback.task.account.getSyncState(), owner.callback.task.account.getIncomingAuth().getServer());
                                    }
                                    owner.callback.task.email = owner.callback.task.account.getSyncState();
                                }
                                // attachAccount returns false when no stored account has this
                                // email, and only then does folder sync start; otherwise the
                                // callback already received the stored account.
                                if (!owner.callback.attachAccount(owner.callback.task.email)) {
                                    owner.callback.task.syncFolder();
                                }
                            }
                            else {
                                // Every renewal failure, including unrelated exceptions, is
                                // reported with this same wrong-password code.
                                ValidateResult result = new ValidateResult();
                                result.resultCode = ValidateResultCode.WRONG_PASSWORD;
                                owner.callback.task.callback.onValidated(result);
                                owner.callback.task.finished.set(true);
                            }
                        }
                        
                    }
