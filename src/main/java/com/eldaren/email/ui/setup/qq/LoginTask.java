/*
 * Checks whether an email address can log in with its provider settings, loading those settings in
 * the background first when none were supplied, and reports one outcome through
 * LoginWorkerListener. login() may start two fetches at once, one for the first primary account
 * and one for its IMAP or EAS partner. The callbacks of both fetches share completedCount,
 * imapResult and lastError, and only the callback that brings the count to 2 notifies the
 * listener. loginWithProtocol() tests a single chosen account and forwards its outcome directly.
 * cancel() sets a flag that the config loader and every callback check before acting.
 */
package com.eldaren.email.ui.setup.qq;

import android.text.TextUtils;

import com.eldaren.email.account.Account2;
import com.eldaren.email.account.AccountGroup;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.event.EventListenerAdapter;
import com.eldaren.email.sync.event.FetchConfig;
import com.eldaren.email.sync.event.MailError;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.ui.setup.SetupUtils;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.BackgroundTask;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class  LoginTask {
    /**
     * Holds the Folder from the latest onLoginSuccess; when it is non-null at completion, it is
     * reported instead of any MailError.
     */
    private Folder lastError;
    /**
     * Error passed to onResult: an IMAP error always replaces it, while an error from the other
     * account fills it only when it is empty.
     */
    private MailError imapResult;

    // Number of finished login checks; 2 means a final result has been reported.
    private AtomicInteger completedCount = new AtomicInteger(0);
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    private AccountGroup accountConfig;
    private LoginWorkerListener listener;

    LoginTask(AccountGroup config, LoginWorkerListener listener){
        this.accountConfig = config;
        this.listener = listener;
    }

    void login(final String email, final String password){
        // With no settings, login re-enters from loadConfig's callback, which runs only after a
        // non-empty config is stored in accountConfig, so the second call skips this branch.
        if(accountConfig == null || accountConfig.size() == 0){
            loadConfig(email, new Runnable() {
                @Override public void run() {
                    login(email, password);
                }
            });
            return;
        }
        // An empty password leaves the credentials already in the config untouched.
        if(!TextUtils.isEmpty(password)) {
            accountConfig.setCredentialsForAll(password);
        }
        Account2 imapAccount = accountConfig.getPrimary().get(0);
        if(imapAccount != null){
            Account2 easAccount = null;
            // The partner check uses the other protocol of the IMAP/EAS pair; a primary account
            // with any other protocol gets no partner.
            if(imapAccount.getProtocol() == Protocol.IMAP){
                easAccount = accountConfig.findByProtocol(Protocol.EAS);
            } else if(imapAccount.getProtocol() == Protocol.EAS){
                easAccount = accountConfig.findByProtocol(Protocol.IMAP);
            }
            if(easAccount == null){
                // A single check starts the count at 1 so that its result is final.
                completedCount.set(1);
            }
            FetchConfig.Builder imapFetchConfig = new FetchConfig.Builder(imapAccount);
            MailStore.getInstance().startFetch(imapFetchConfig.build(), new LoginResultCallback(imapAccount)).start();
            if(easAccount != null){
                FetchConfig.Builder easFetchConfig = new FetchConfig.Builder(easAccount);
                MailStore.getInstance().startFetch(easFetchConfig.build(), new LoginResultCallback(easAccount)).start();
            }
        }
    }

    /**
     * Only sets the flag: fetches already started keep running, but their callbacks then return
     * without notifying the listener.
     */
    void cancel(){
        this.cancelled.set(true);
    }

    boolean isCancelled(){
        return cancelled.get();
    }

    /**
     * Example with an IMAP primary and an EAS partner: EAS fails first (count 1, imapResult holds
     * the EAS error), then IMAP fails with a code other than 104 (imapResult is replaced, count
     * 2), so onResult gets the IMAP error. If EAS had succeeded first instead, lastError would
     * hold its Folder and onError would receive that Folder.
     */
    private class LoginResultCallback extends EventListenerAdapter {
        Account2 account;
        LoginResultCallback(Account2 account){
            this.account = account;
        }

        @Override public void onError(MailError error) {
            if(cancelled.get() || completedCount.get() == 2){
                return;
            }
            // The IMAP check's result is kept for reporting; a result from another account is kept
            // only while no other result is stored, and advances the count.
            if(account.getProtocol() == Protocol.IMAP){
                imapResult = error;
                // IMAP error code 104 ends the check at once, without waiting for the partner.
                if(imapResult.getErrorCode() == 104){
                   completedCount.set(2);
                } else {
                    completedCount.incrementAndGet();
                }
            } else {
                if(imapResult == null) imapResult = error;
                completedCount.incrementAndGet();
            }
            if (completedCount.get() == 2){
                if(lastError != null) {
                    listener.onError(lastError);
                } else {
                    listener.onResult(imapResult);
                }
            }
        }

        @Override public void onLoginSuccess(Folder folder) {
            if (cancelled.get() || completedCount.get() == 2) {
                return;
            }
            lastError = folder;
            // An IMAP success ends the check immediately, while a partner success counts as only
            // one finished check.
            if(account.getProtocol() == Protocol.IMAP){
                completedCount.set(2);
            } else {
                completedCount.incrementAndGet();
            }
            if (completedCount.get() == 2) {
                listener.onError(lastError);
            }
        }
    }

    private void loadConfig(final String email, final Runnable callback) {
        new BackgroundTask<String, Void, AccountGroup>() {

            @Override protected AccountGroup doInBackground(String... params) {
                AccountGroup config = null;

                // The pre-decrement allows at most two lookups: retry becomes 1, then 0, and the
                // third test makes it -1 and stops, so the log shows attempts 1 and 2. A cancel or
                // a non-null config also ends the loop.
                int retry = 2;
                while(!cancelled.get() && (config == null) && --retry >= 0) {
                    Logger2.log("QQLoginWorker", "retry get Config: %d time", 2 - retry);
                    config = SetupUtils.findProviderConfig(AppRuntime.getContext(), email);
                }

                return config;
            }

            @Override
            protected void onPostExecute(AccountGroup config) {
                if(cancelled.get()){
                    return;
                }
                if (config == null || config.size() == 0) {
                    listener.onNoConfig();
                    return;
                }

                config.setDomainForAll(email);

                // The config is stored before callback.run(), so the re-entered login or
                // loginWithProtocol finds it non-empty and does not load it again.
                accountConfig = config;

                listener.onConfigLoaded(config);

                callback.run();
            }
        }.executeWith(true);
    }

    /**
     * Maps the web page's protocol choice to an account: IMAP_SMTP to IMAP, EXCHANGE to EAS and
     * POP_SMTP to POP3. A config without that protocol ends with onNoConfig.
     */
    void loginWithProtocol(final String email, final String password, final QqWebVerifier.ProtocolType protocol){
        Account2 targetAccount = null;
        if(accountConfig == null || accountConfig.size() == 0){
            loadConfig(email, new Runnable() {
                @Override public void run() {
                    loginWithProtocol(email, password, protocol);
                }
            });
            return;
        }
        switch (protocol){
            case IMAP_SMTP:
                targetAccount = accountConfig.findByProtocol(Protocol.IMAP);
                break;
            case EXCHANGE:
                targetAccount = accountConfig.findByProtocol(Protocol.EAS);
                break;
            case POP_SMTP:
                targetAccount = accountConfig.findByProtocol(Protocol.POP3);
                break;
        }

        if(targetAccount == null){
            listener.onNoConfig();
            return;
        }

        targetAccount.setDisplayName(email);
        targetAccount.setUserName(email);
        targetAccount.setSenderName(password);
        targetAccount.setAlias(email);
        targetAccount.setReplyName(password);

        final Account2 loginAccount = targetAccount;

        // Results skip the completedCount bookkeeping: an error goes to onAccountResult together
        // with the tested account, and a success goes to onAccountError.
        MailStore.getInstance().startFetch(new FetchConfig.Builder(targetAccount).build(), new EventListenerAdapter(){
            @Override public void onError(MailError error) {
                if(cancelled.get()){
                    return;
                }
                listener.onAccountResult(loginAccount, error);
            }

            @Override public void onLoginSuccess(Folder folder) {
                if(cancelled.get()){
                    return;
                }
                listener.onAccountError(folder);
            }
        }).start();
    }

    /**
     * onNoConfig fires when the lookup fails or the chosen protocol is missing, and onConfigLoaded
     * fires before a login is retried. onResult and onError end login(); onAccountResult and
     * onAccountError end loginWithProtocol().
     */
    interface LoginWorkerListener{
        void onNoConfig();
        void onConfigLoaded(AccountGroup accountConfig);
        void onResult(MailError imapResult);
        void onError(Folder lastError);
        void onAccountResult(Account2 testAccount, MailError error);
        void onAccountError(Folder errorFolder);
    }
}
