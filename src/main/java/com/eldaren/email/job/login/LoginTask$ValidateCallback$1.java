/*
 * Runs provisioning renewal for the task's account off the main thread and turns every outcome
 * into a Boolean. Each exception type maps to false, with only the password and catch-all cases
 * logged. The Boolean is then posted to the main thread for the follow-up runnable to act on.
 */
package com.eldaren.email.job.login;

import com.eldaren.email.api.exception.ProvisionEnforceRequiredException;
import com.eldaren.email.api.exception.ProvisionErrorException;
import com.eldaren.email.api.exception.ProvisionFailException;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.api.model.IAccount.IEasAccount;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.utils.concurrent.JAsyncTask;

class LoginTask$ValidateCallback$1 extends JAsyncTask<Void, Void, Boolean> {
        final LoginTask$ValidateCallback callback;
        
        LoginTask$ValidateCallback$1(LoginTask$ValidateCallback callback){
            super();
            this.callback = callback;
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            // The cast requires the account to implement IEasAccount; any other type throws
            // ClassCastException, which the final catch turns into false.
            try {
                ((IEasAccount) callback.task.account).renewProvisioning();
            }
            catch(UserPasswordException e) {
                LogUtils.info(LogCategory.LOGIN, "Resolved user info: email = %s, user name = %s, exception = %s", callback.task.account.getSyncState(), callback.task.account.getIncomingAuth().getServer(), e.getMessage());
                return false;
            }catch(ProvisionEnforceRequiredException e){
                return false;
            }
            catch(ProvisionErrorException e) {
                return false;
            }
            catch(ProvisionFailException e){

                return false;
            }
            catch (Exception e) {
                LogUtils.info(LogCategory.LOGIN, "Provisioning renewal failed: exception = %s, message = %s", e.getClass().getName(), e.getMessage());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean succeeded) {

            // Handing the result to a main-thread runnable keeps the cancellation check and all
            // task state updates on that thread.
            Configurations.getInstance().runOnMainThread(new LoginTask$ValidateCallback$1$1(this, succeeded));
        }

}
