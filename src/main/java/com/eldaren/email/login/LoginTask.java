/*
 * Runs an account login as a resumable state machine. Each resume() call performs the step for the
 * current State; an asynchronous step sets the next state and calls resume() again from a
 * callback. The full path is validate, resolve user info, sync folders, remote admin, add account,
 * then FINISHED. Listener calls and asynchronous results are posted through PlatformServices. Each
 * result handler first checks isFinished(), so after cancel() or any terminal outcome, late
 * results are dropped. A login ends with exactly one terminal listener call: onAccountExists,
 * onError, onPolicyError, onLoginSuccess or onPolicyEnforced.
 */
package com.eldaren.email.login;

import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.status.PictureStatus;
import com.eldaren.email.eas.status.ServerStatus;
import com.eldaren.email.event.AccountEmailChangedEvent;
import com.eldaren.email.event.EventManager;
import com.eldaren.email.exception.AccountException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.SyncException;
import com.eldaren.email.exception.ValidationException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.sync.event.FetchConfig;
import com.eldaren.email.sync.event.Lifecycle;
import com.eldaren.email.sync.event.MailError;
import com.eldaren.email.sync.event.SyncListener;
import com.eldaren.email.sync.model.ConnectStatus;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.sync.model.ProtocolState;
import com.eldaren.email.sync.model.Rule;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoginTask implements Lifecycle{
    /**
     * Set to true only when resume() handles ENFORCED. At the end it chooses onPolicyEnforced over
     * onLoginSuccess. start() replaces it on each run.
     */
    AtomicBoolean policyEnforced;
    /**
     * Stays null until validation creates the account, unless a subclass supplies one. Every step
     * from VALIDATED onward dereferences it without a null check.
     */
    Folder account;

    /**
     * Normal order is PENDING, VALIDATED, USER_INFO_RESOLVED, FOLDER_SYNCED,
     * REMOTE_ADMIN_PROCESSED, FINISHED. ENFORCED is a side entry that rejoins at the remote-admin
     * step with the policy flag set.
     */
    enum State{
        PENDING, VALIDATED, USER_INFO_RESOLVED, FOLDER_SYNCED, REMOTE_ADMIN_PROCESSED, ENFORCED, FINISHED
    }

    private State state;
    private final Object lock = new Object();
    final FetchConfig params;
    SyncListener callback;

    public LoginTask(final FetchConfig params, final SyncListener callback) {
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void start(){
        if( Logger2.DEBUG ) {
            Logger2.debug(
                    "LoginTask",
                    "start() >>> email = %s, user name = %s",
                    params.email,
                    params.config.getUsername()
            );
        }

        // start() does not check whether a run is already in progress; it resets the state and the
        // account and begins again from validation.
        state = State.PENDING;
        account = null;
        policyEnforced = new AtomicBoolean(false);
        PlatformServices.getInstance().post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });

        resume();
    }

    @Override
    public void cancel(){
        if( Logger2.DEBUG ) {
            Logger2.debug(
                    "LoginTask",
                    "cancel() >>> email = %s, user name = %s",
                    params.email,
                    params.config.getUsername()
            );
        }

        // Once the state is FINISHED, resume() does nothing and every pending callback drops its
        // result, so no further listener calls follow for this run.
        setState(State.FINISHED);
    }

    @Override
    public void resume(){
        // Steps run while this monitor is held and may call setState() or resume() again on the
        // same thread. This works because Java monitors are reentrant, so a synchronous chain such
        // as remoteAdmin into addAccountIfNotExisted runs inside one outer call.
        synchronized (lock){
            if( State.FINISHED != state ){
                if( Logger2.DEBUG ) {
                    Logger2.debug(
                            "LoginTask",
                            "resume() >>> email = %s, user name = %s, state = %s",
                            params.email,
                            params.config.getUsername(),
                            state
                    );
                }

                // FINISHED has no case, and the guard above already excludes it. For example,
                // after folder sync succeeds, the state is FOLDER_SYNCED, so remoteAdmin() runs,
                // sets REMOTE_ADMIN_PROCESSED and resumes into addAccountIfNotExisted().
                switch (state){
                    case PENDING:
                        validate();
                        break;
                    case VALIDATED:
                        resolveUserInfo();
                        break;
                    case USER_INFO_RESOLVED:
                        syncFolder();
                        break;
                    case FOLDER_SYNCED:
                        remoteAdmin();
                        break;
                    // Policy failures from user-info resolution or folder sync arrive here. The
                    // flag is set before continuing, so the run ends with onPolicyEnforced instead
                    // of onLoginSuccess.
                    case ENFORCED:
                        policyEnforced.set(true);
                        remoteAdmin();
                        break;
                    case REMOTE_ADMIN_PROCESSED:
                        addAccountIfNotExisted();
                        break;
                }
            }
        }
    }

    @Override
    public boolean isFinished(){
        synchronized (lock){
            return State.FINISHED == state;
        }
    }

    /**
     * No transition is checked, so any state can be written, including one after FINISHED. Callers
     * keep the order by checking isFinished() first.
     */
    void setState(State state){
        if( Logger2.DEBUG ) {
            Logger2.debug(
                    "LoginTask",
                    "setState() >>> now = %s, set = %s",
                    this.state,
                    state
            );
        }
        synchronized (lock){
            this.state = state;
        }
    }

    private void validate() {
        if( Logger2.DEBUG ) {
            Logger2.debug(
                    "LoginTask",
                    "validate() >>> email = %s, user name = %s",
                    params.email,
                    params.config.getUsername()
            );
        }

        // If checkExisting is false, findAccount returns null and the address is always validated
        // against the server.
        Folder existing = findAccount(params.email);
        if(existing != null) {
            finishWithAccount(existing);
        } else {
            // The result arrives through LoginCallback.onError, including success.
            params.config.validate(new LoginCallback(), false);
        }
    }

    private void resolveUserInfo() {
        if( Logger2.DEBUG ) {
            Logger2.debug(
                    "LoginTask",
                    "resolveUserInfo() >>> email = %s, user name = %s",
                    params.email,
                    account.getSettingsInfo().getUsername()
            );
        }

        new ResolveUserInfoTask().executeWith(true);
    }

    private void syncFolder() {
        if( Logger2.DEBUG ) {
            Logger2.debug(
                    "LoginTask",
                    "syncFolder() >>> email = %s, user name = %s",
                    account.getRemoteId(),
                    account.getSettingsInfo().getUsername()
            );
        }

        // The listener starts with two retries for failures that qualify.
        account.syncFolders(new FolderSyncCallback(POLICY_RETRY_COUNT_MAX));
    }

    private void remoteAdmin() {
        if( Logger2.DEBUG ) {
            Logger2.debug(
                    "LoginTask",
                    "remoteAdmin() >>> needCheckRemoteAdmin = %s, config email = %s, account email = %s, account policy = %s",
                    params.needCheckRemoteAdmin,
                    params.email,
                    (account == null ? "null" : account.getRemoteId()),
                    (account == null ? "null" : account.getServerPolicy())
            );
        }

        // The state is set before branching so that a caller who receives onRemoteAdminRequired
        // can call resume() later and continue to addAccountIfNotExisted().
        setState(State.REMOTE_ADMIN_PROCESSED);

        // Waits for the caller only when the config asks for the check and the account has a
        // server policy. Otherwise it continues at once.
        if(params.needCheckRemoteAdmin && account.getServerPolicy() != null) {
            PlatformServices.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    callback.onRemoteAdminRequired();
                }
            });
        } else {
            resume();
        }
    }

    private void addAccountIfNotExisted(){
        if( Logger2.DEBUG ) {
            Logger2.debug(
                    "LoginTask",
                    "addAccountIfNotExisted() >>> addAccount = %s, email = %s",
                    params.addAccount,
                    account.getRemoteId()
            );
        }

        if( params.addAccount ){
            try{
                // The lookup serves only as an existence test. The account is added only when it
                // throws EntityException, meaning no stored account has this address.
                MailStore.getInstance().getAccountByEmail(account.getRemoteId());
            }catch (EntityException exception){
                if( Logger2.DEBUG ) {
                    Logger2.debug(
                            "LoginTask",
                            "syncCalendar  = %s, syncContact = %s, syncTask = %s",
                            params.syncCalendar,
                            params.syncContacts,
                            params.syncTasks
                    );
                }

                // The four sync choices from the config are stored on these four account flags.
                account.setSelected(params.syncEmail);
                account.setVisible(params.syncCalendar);
                account.setEnabled(params.syncContacts);
                account.setSubscribed(params.syncTasks);
                MailStore.getInstance().addAccount(account);
            }
        }

        // The state is marked FINISHED before the success callback is posted, so isFinished() is
        // already true when the listener runs.
        setState(State.FINISHED);
        if(policyEnforced.get()) {
            PlatformServices.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    callback.onPolicyEnforced(account);
                }
            });
        } else {
            PlatformServices.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    callback.onLoginSuccess(account);
                }
            });
        }
    }

    private Folder findAccount(String email){
        Folder result = null;

        if( params.checkExisting ){
            try{
                result = MailStore.getInstance().getAccountByEmail(email);
            }catch (EntityException exception){
                // not found
            }
        }

        return result;
    }

    /**
     * A terminal outcome: the listener receives the stored account, not the one this task may have
     * created.
     */
    private void finishWithAccount(final Folder account){
        setState(State.FINISHED);
        PlatformServices.getInstance().post(new Runnable() {
            @Override
            public void run() {
                callback.onAccountExists(account);
            }
        });
    }

    private class LoginCallback implements Rule.RuleCallback{

        @Override
        public void onComplete() {
        }

        /**
         * Both success and failure arrive here. result.status tells them apart, and onComplete is
         * left unused.
         */
        @Override
        public void onError(final ProtocolState result) {
            PlatformServices.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if(!isFinished()){

                        Logger2.record(Logger2.Category.LOGIN, "Login: %s, %s", params.config.getUsername(), result.toString());
                        Logger2.record(Logger2.Category.LOGIN, "Config: %s", params.config.describe());

                        // On success the account is built from the config and given the protocol
                        // details the server reported, then saved before the listener is told it
                        // was created.
                        if(result.status == ConnectStatus.SUCCESS){
                            account = ModelFactory.getInstance().createAccount(params.email, params.config);

                            account.setProtocolVersion(result.protocolVersion);
                            account.setProtocolCommand(result.protocolCommand);
                            account.setPriority((int) result.maxSendSize);
                            if(result.idle){
                                account.setDepth(16384);
                            }
                            account.save();
                            callback.onAccountCreated(account);

                            // An account that isn't selectable, or a config with checkUserInfo
                            // off, skips user-info resolution and goes straight to folder sync.
                            if( params.checkUserInfo && account.isSelectable() ){
                                setState(State.VALIDATED);
                            } else {
                                setState(State.USER_INFO_RESOLVED);
                            }

                            resume();
                        }else{
                            setState(State.FINISHED);
                            callback.onError(MailError.fromResult(result));
                        }
                    }
                }
            });
        }
    }

    /**
     * Carries a retry budget across repeated folder syncs. A retry passes this same instance back
     * to syncFolders, so the decremented count carries over.
     */
    private class FolderSyncCallback extends TaskListener.EmptyTaskListener {
        private int retryCount;

        private FolderSyncCallback(final int retryCount){
            this.retryCount = retryCount;
        }

        @Override
        public void onFinished(final Task task, final Task.TaskResult result) {
            PlatformServices.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    task.removeListener(FolderSyncCallback.this);

                    if(!isFinished()) {
                        Logger2.record(Logger2.Category.LOGIN, "Folder sync: %s, %s", params.config.getUsername(), result.toString());
                        Logger2.record(Logger2.Category.LOGIN, "Config: %s", params.config.describe());

                        switch (result.getType()) {
                            case SUCCESS:
                                // A successful sync that leaves the account's state null is
                                // reported as a missing inbox and ends the login.
                                if(account.getState() == null) {
                                    setState(State.FINISHED);
                                    callback.onError(MailError.inboxNotExist());
                                } else {
                                    setState(State.FOLDER_SYNCED);
                                    resume();
                                }
                                break;

                            default:
                                Throwable error = result.getError();
                                // SyncException ends the login with onPolicyError, while
                                // ValidationException continues through the ENFORCED path.
                                if(error instanceof SyncException){
                                    Logger2.record(Logger2.Category.POLICY, "syncFolder() - account:%s, %s", account.getRemoteId(), error);
                                    setState(State.FINISHED);
                                    callback.onPolicyError(account);
                                    break;
                                }

                                if(error instanceof ValidationException){
                                    Logger2.record(Logger2.Category.POLICY, "syncFolder() - account:%s, %s", account.getRemoteId(), error);
                                    setState(State.ENFORCED);
                                    resume();
                                    break;
                                }

                                // && binds tighter than ||, so `retry` is true for an
                                // AccountException with an invalid user or password, or for any
                                // PictureStatus or ServerStatus. In those cases no new sync is
                                // attempted.
                                boolean retry = error instanceof AccountException &&
                                        ((AccountException) error).isInvalidUserPassword() ||
                                    error instanceof PictureStatus ||
                                    error instanceof ServerStatus;

                                // With the starting count of 2, the first failure leaves 1 and
                                // retries, the second leaves 0 and retries, and the third leaves
                                // -1 and falls through to the error. Without a network connection,
                                // no retry is made.
                                if( !retry && PlatformServices.getInstance().isNetworkAvailable()){
                                    --retryCount;
                                    if(retryCount >= 0) {
                                        Logger2.log("LoginTask", "retry folderSync, the %d time", retryCount);
                                        account.syncFolders(FolderSyncCallback.this);
                                        break;
                                    }
                                }

                                setState(State.FINISHED);
                                callback.onError(MailError.fromFolderSyncException(result));
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs clearPending() in the background and reduces its outcome to one of the integer codes
     * below, which onPostExecute turns into the next state.
     */
    private class ResolveUserInfoTask extends BackgroundTask<Void, Void, Integer>{
        @Override
        protected Integer doInBackground(Void... params) {
            // 0 is INFO_RESOLVED, so any path that doesn't set an error code counts as resolved.
            int error = 0;
            try {
                ((Folder.RemoteFolder) account).clearPending();
            } catch (ProtocolException2 protocolException2) {
                error = ERROR_WRONG_PASSWORD;
                Logger2.record(
                        Logger2.Category.LOGIN,
                        "Resolved user info: email = %s, user name = %s, exception = %s",
                        account.getRemoteId(),
                        account.getSettingsInfo().getUsername(),
                        protocolException2.getMessage()
                );
            } catch (SyncException syncException ) {
                error = ERROR_POLICY_ACTIVESYNC;
                Logger2.record(Logger2.Category.POLICY, "resolveUserInfo() - account:%s, %s", account.getRemoteId(), syncException);
            } catch (ValidationException validationException ) {
                error = ERROR_POLICY_INTENET;
                Logger2.record(Logger2.Category.POLICY, "resolveUserInfo() - account:%s, %s", account.getRemoteId(), validationException);
            } catch (Exception exception) {
                // Other failures are treated as resolved
            }

            return error;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            PlatformServices.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // Codes other than the four handled here, or a null result, leave the task
                    // stalled in VALIDATED. The login's own state is meant, not this finished job's.
                    if(!LoginTask.this.isFinished() && result != null){
                        // Unboxing here is safe because null is excluded by the guard above.
                        switch (result){
                            case ERROR_POLICY_ACTIVESYNC:
                                LoginTask.this.setState(State.FINISHED);
                                callback.onPolicyError(account);
                                break;
                            case ERROR_WRONG_PASSWORD:
                                LoginTask.this.setState(State.FINISHED);
                                callback.onError(MailError.wrongPassword());
                                break;
                            // A policy that can be enforced does not end the login; it continues
                            // through the ENFORCED path to remote admin.
                            case ERROR_POLICY_INTENET:
                                LoginTask.this.setState(State.ENFORCED);
                                resume();
                                break;
                            case INFO_RESOLVED:
                                if(!TextUtils2.isEmpty(account.getRemoteId())){
                                    if( Logger2.DEBUG ) {
                                        Logger2.trace(
                                                Logger2.Category.LOGIN,
                                                "Resolved user info email = %s, user name = %s",
                                                account.getRemoteId(),
                                                account.getSettingsInfo().getUsername()
                                        );
                                    }

                                    // When the server reports a different address than the one
                                    // entered, listeners are told about the change before the
                                    // duplicate check below.
                                    if(!account.getRemoteId().equals(params.email)) {
                                        AccountEmailChangedEvent event = new AccountEmailChangedEvent(params.email, account.getRemoteId());
                                        EventManager.getInstance().postEvent(event);
                                    }
                                }

                                // Checks again for duplicates, this time by the address the server
                                // resolved, so an existing account stored under that address ends
                                // the login with onAccountExists.
                                Folder existing = findAccount(account.getRemoteId());
                                if(existing != null) {
                                    finishWithAccount(existing);
                                } else {
                                    LoginTask.this.setState(State.USER_INFO_RESOLVED);
                                    resume();
                                }
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Error codes are negative and success is 0, the default that doInBackground returns.
     */
    private static final int ERROR_WRONG_PASSWORD = -1;
    private static final int ERROR_POLICY_ACTIVESYNC = -2;
    private static final int ERROR_POLICY_INTENET = -3;
    private static final int INFO_RESOLVED = 0;
    /**
     * The number of extra folder-sync attempts after the first failure that qualifies.
     */
    private static final int POLICY_RETRY_COUNT_MAX = 2;
}
