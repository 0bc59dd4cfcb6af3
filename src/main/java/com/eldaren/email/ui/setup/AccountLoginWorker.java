/*
 * Runs account setup for one email address. start() first reports any account already stored for
 * that address. It then looks up provider server configurations on a background task and, on the
 * main thread, either hands them to a ConfigCallback for a choice or validates the first one
 * directly. validate() fills in a missing user name and domain and starts a MailStore fetch, whose
 * listener reports results to LoginCallback and progress to StateListener. The cancelled and
 * configReady flags are shared by all these paths: the listener checks cancelled before it reports
 * anything, and resume() uses configReady to choose between resuming the running fetch and
 * starting again.
 */
package com.eldaren.email.ui.setup;

import static com.eldaren.email.log.Logger2.DEBUG;
import static com.eldaren.email.log.Logger2.debug;
import static com.eldaren.email.log.Logger2.info;

import android.os.Handler;
import android.os.Looper;

import com.eldaren.email.account.Account2;
import com.eldaren.email.account.AccountGroup;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.cloud.CloudConfigClient;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.mailutil.AccountNames;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.registry.AccountLookup;
import com.eldaren.email.sync.event.AccountConfig;
import com.eldaren.email.sync.event.EventListenerAdapter;
import com.eldaren.email.sync.event.FetchConfig;
import com.eldaren.email.sync.event.Lifecycle;
import com.eldaren.email.sync.event.MailError;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.ui.AnalyticsTracker;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AccountLoginWorker {

    private static final String TAG = "AccountLoginWorker";

    private LoginCallback callback;
    private ConfigCallback configListener;
    private String email;
    private String password;
    private boolean preferConfigWithEmail;
    /**
     * Set by cancel() and cleared by start() and validate(). The fetch listener and the config
     * task check it, so results that arrive after cancel() are dropped.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * True only after validate() has been given a config. resume() resumes the existing validator
     * only in that case and otherwise restarts the whole lookup.
     */
    private AtomicBoolean configReady = new AtomicBoolean(false);
    /**
     * Holds the result of the last successful login. start() and cancel() reset it to null.
     */
    private Folder account;
    private Handler mainHandler;
    /**
     * Holds the Lifecycle of the most recent fetch started by login(). In the two-step EAS path
     * the retry replaces it, so after an error 104 it points to the second attempt.
     */
    private Lifecycle validator;
    private StateListener stateListener;

    public AccountLoginWorker(String email, String password, boolean preferConfigWithEmail, LoginCallback callback) {
        this.email = email;
        this.password = password;
        this.preferConfigWithEmail = preferConfigWithEmail;
        // The handler is bound to the main looper so that results from the background task can be
        // posted to the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        this.callback = callback;
    }

    public void setConfigListener(ConfigCallback listener) {
        this.configListener = listener;
    }

    void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Drops all pending reporting by setting cancelled, forgets the config state and the result,
     * and stops the validator only if it is still running. A config lookup that is already running
     * still completes, but onPostExecute discards its result because cancelled is set.
     */
    public synchronized void cancel() {
        if (DEBUG) {
            debug(TAG, "cancel() email = %s", email);
        }

        cancelled.set(true);
        configReady.set(false);
        account = null;

        if (validator != null && !validator.isFinished()) {
            validator.cancel();
        }
    }

    public synchronized void start() {
        if (DEBUG) {
            debug(TAG, "start() email = %s", email);
        }
        cancelled.set(false);
        configReady.set(false);
        account = null;

        try {
            // onAccountExisted is posted only when this lookup returns normally. An
            // EntityException is swallowed, and setup goes on to the config lookup either way.
            final Folder folder = MailStore.getInstance().getAccountByEmail(email);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onAccountExisted(folder);
                }
            });
        } catch (EntityException e) {
        }

        new ConfigFetchTask().executeWith(true);
    }

    public synchronized void validate(final AccountConfig config) {
        if (DEBUG) {
            debug(TAG, "validate() email = %s, [config] protocol = %s, user name = %s", email, config.getProtocol(), config.getUserName());
        }
        cancelled.set(false);
        configReady.set(true);
        if (TextUtils2.isEmpty(config.getUserName())) {
            config.setUserName(config.getEmail());
        }

        if (TextUtils2.isEmpty(config.getDomain())) {
            config.setDomain(config.getEmail());
        }

        boolean userNameEqualsEmail = isEmailLogin(config);

        // For EAS with a user name or domain that differs from the email, the email is tried first
        // for both. The given config runs only if that attempt fails with error code 104 (see
        // onError). Every other case makes a single attempt.
        boolean upgradeFromDomainToEmail = !userNameEqualsEmail && config.getProtocol() == Protocol.EAS;
        if (upgradeFromDomainToEmail) {
            // The copy keeps the caller's config unchanged, so the fallback can still log in with
            // the original user name and domain.
            final AccountConfig oldConfig = config.copy();
            oldConfig.setUserName(config.getEmail());
            oldConfig.setDomain(config.getEmail());
            login(oldConfig, false, new Runnable() {
                @Override
                public void run() {
                    // The fallback passes false so that, on success, the analytics branch records
                    // it as a domain login.
                    login(config, false, null);
                }
            });
        } else {
            // For a non-EAS config whose user name differs from the email, this is the only
            // attempt and userNameEqualsEmail is false.
            login(config, userNameEqualsEmail, null);
        }
    }

    private boolean isEmailLogin(AccountConfig config) {
        return config.getEmail() != null && config.getEmail().equalsIgnoreCase(config.getUserName())
                && config.getEmail().equalsIgnoreCase(config.getDomain());
    }

    /**
     * Builds a full fetch (validateOnly false) from the config, stores its Lifecycle in validator
     * and starts it. continueLogin, when non-null, runs instead of reporting failure if the error
     * code is 104.
     */
    private void login(final AccountConfig config, final boolean userNameEqualsEmail, final Runnable continueLogin) {
        if (DEBUG) {
            debug(TAG, "login() userNameEqualsEmail = %s, continueLogin = %s", userNameEqualsEmail, continueLogin);
        }

        FetchConfig fetchConfig = new FetchConfig.Builder(config).setValidateOnly(false).build();
        validator = MailStore.getInstance().startFetch(fetchConfig, new EventListenerAdapter() {
            @Override
            public void onStart() {
                if (DEBUG) {
                    debug(TAG, "onStart email = %s", config.getEmail());
                }
            }

            @Override
            public void onAccountCreated(Folder account) {
                if (DEBUG) {
                    debug(TAG, "onValidate account = %s (%s)", account.getName(), account.getRemoteId());
                }

                // Account creation is only reported as the VALIDATE state; the final result comes
                // through onLoginSuccess.
                if (!cancelled.get()) {
                    notifyStateChange(LoginState.VALIDATE);
                }
            }

            @Override
            public void onError(MailError error) {
                if (DEBUG) {
                    debug(TAG, "onFail email = %s, result = %s", email, error.getErrorCode());
                }

                if (!cancelled.get()) {
                    // Error 104 with a pending fallback starts the second attempt silently. Any
                    // other code, or any error on the last attempt, reports FAIL and then
                    // onFailure.
                    if (continueLogin != null && error.getErrorCode() == 104) {
                        continueLogin.run();
                    } else {
                        notifyStateChange(LoginState.FAIL);
                        callback.onFailure(error);
                    }
                }
            }

            @Override
            public void onAccountExists(Folder account) {
                if (DEBUG) {
                    debug(TAG, "onAccountExisted account = %s (%s)", account.getName(), account.getRemoteId());
                }

                if (!cancelled.get()) {
                    callback.onAccountExisted(account);
                }
            }

            @Override
            public void onRemoteAdminRequired() {
                if (DEBUG) {
                    debug(TAG, "onRemoteAdmin email = %s", email);
                }

                if (!cancelled.get()) {
                    callback.onRemoteAdmin();
                }
            }

            @Override
            public void onPolicyEnforced(Folder account) {
                if (DEBUG) {
                    debug(TAG, "onProvisionPolicyEnforced account = %s (%s)", account.getName(), account.getRemoteId());
                }

                if (!cancelled.get()) {
                    callback.onProvisionEnforced(account);
                }
            }

            @Override
            public void onPolicyError(Folder account) {
                if (DEBUG) {
                    debug(TAG, "onProvisionPolicyUnsupported account = %s (%s)", account.getName(), account.getRemoteId());
                }

                if (!cancelled.get()) {
                    callback.onProvisionUnsupported(account);
                }
            }

            @Override
            public void onLoginSuccess(Folder result) {
                if (DEBUG) {
                    debug(TAG, "onSuccess  account = %s (%s)", result.getName(), result.getRemoteId());
                }

                if (!cancelled.get()) {
                    account = result;
                    // When the server's remote id differs from the email entered, the account name
                    // is resolved from that id. It is applied as the path only if it is non-empty.
                    if (!TextUtils2.contentEquals(config.getEmail(), result.getRemoteId())) {
                        String accountName = AccountNames.resolveAccountName(result.getRemoteId());
                        if (!TextUtils2.isEmpty(accountName)) {
                            result.setPath(accountName);
                        }
                    }

                    // This applies only to EAS results of attempts made with userNameEqualsEmail
                    // false. isEmailLogin(config) tells the email-only first attempt apart from
                    // the fallback that used the original user name and domain.
                    if (!userNameEqualsEmail && result.getSettingsInfo().getProtocolType() == Protocol.EAS) {
                        if (isEmailLogin(config)) {
                            AnalyticsTracker.trackEvent(AppRuntime.getContext(), "setup_login_eas_domain", "login_email_firstly_email_success");
                            if (DEBUG) {
                                debug(TAG, "upload config that login with email");
                            }

                            // The server settings are reported only when the email-only attempt
                            // succeeded.
                            CloudConfigClient.reportLoginSuccess(false, email, result.getSettingsInfo());
                        } else {
                            AnalyticsTracker.trackEvent(AppRuntime.getContext(), "setup_login_eas_domain", "login_email_firstly_domain_success");
                        }
                    }

                    // The state listener hears SUCCESS before the login callback receives the
                    // account.
                    notifyStateChange(LoginState.SUCCESS);
                    callback.onSuccess(account);
                }
            }
        });
        // validator is assigned before start(), so cancel() can reach this fetch as soon as it is
        // running.
        validator.start();
    }

    /**
     * Does nothing after cancel(). Otherwise it resumes the validator once a config is ready, or
     * repeats the lookup through start().
     */
    public synchronized void resume() {
        if (DEBUG) {
            debug(TAG, "resume() mIsCancelled = %s, mConfigReady = %s", cancelled, configReady);
        }

        if (!cancelled.get()) {
            if (configReady.get() && validator != null) {
                validator.resume();
            } else {
                start();
            }
        }
    }

    public synchronized boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Runs the task inline when already on the main thread, so it completes before this method
     * returns. From any other thread it is only queued.
     */
    private void runOnMainThread(Runnable runnable) {
        if (mainHandler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Calls the listener on the current thread without switching to the main thread, and does
     * nothing when no listener is set.
     */
    private void notifyStateChange(LoginState state) {
        if (DEBUG) {
            debug(TAG, "notifyStateChange() state = %s", state);
        }
        if (stateListener != null) {
            stateListener.onStateChanged(state);
        }
    }

    /**
     * When a ConfigCallback is set, config lookup results go here and no login is started
     * automatically.
     */
    public interface ConfigCallback {
        void onNoConfig(String email);

        void onConfigFound(String email, Account2 config, OAuthAuthenticator oAuthAuthenticator);

        void onConfigGroupFound(String email, Account2 defaultConfig, AccountGroup configGroup);

        void onConfigGroupSelect(String email, AccountGroup configGroup);
    }

    public interface LoginCallback {
        void onRemoteAdmin();

        void onConfigNotFound(String email);

        void onProvisionUnsupported(Folder account);

        void onProvisionEnforced(Folder account);

        void onFailure(MailError error);

        void onSuccess(Folder account);

        void onAccountExisted(Folder account);
    }

    /**
     * START and CONFIG come from the config task; VALIDATE, SUCCESS and FAIL come from the fetch
     * listener.
     */
    enum LoginState {
        START, CONFIG, VALIDATE, SUCCESS, FAIL
    }

    interface StateListener {
        void onStateChanged(LoginState state);
    }

    private class ConfigFetchTask extends BackgroundTask<String, Void, AccountGroup> {

        @Override
        protected AccountGroup doInBackground(String... arg0) {
            // The counter allows at most two lookups. The first pass decrements 2 to 1 and logs 1,
            // the second decrements 1 to 0 and logs 2, and the third decrement to -1 ends the
            // loop. The result is null if both lookups return null.
            int trySearchConfig = 2;
            AccountGroup configGroup = null;

            while (configGroup == null && --trySearchConfig >= 0) {
                info(TAG, "retry get Config: %d time", 2 - trySearchConfig);
                configGroup = SetupUtils.findProviderConfig(AppRuntime.getContext(), email);
            }
            return configGroup;
        }

        @Override
        protected void onPreExecute() {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    notifyStateChange(LoginState.START);
                }
            });
        }

        @Override
        protected void onPostExecute(final AccountGroup configGroup) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // A result that arrives after cancel() is dropped, and no state change is
                    // reported.
                    if (!cancelled.get()) {
                        Account2 defaultConfig = null;
                        List<Account2> configs = null;
                        boolean triggerLogin = true;

                        notifyStateChange(LoginState.CONFIG);

                        if (DEBUG) {
                            debug(TAG, "find config config group [%s] = %s", configGroup == null ? 0 : configGroup.size(), configGroup);
                        }

                        // For a non-empty group, the email is applied as the domain and the
                        // password as the credentials to every entry. The primary list is used, or
                        // the secondary list when the primary list is empty.
                        if (configGroup != null && configGroup.size() > 0) {
                            configGroup.setDomainForAll(email);
                            configGroup.setCredentialsForAll(password);
                            configs = configGroup.getPrimary();

                            if (configs.size() == 0) {
                                configs = configGroup.getSecondary();
                            }

                            // With exactly one candidate, an OAuthAuthenticator is looked up for
                            // it. onConfigFound is used only when preferConfigWithEmail is set and
                            // an authenticator was found; otherwise onConfigGroupFound is used.
                            // Without a listener, the candidate is validated below.
                            if (configs.size() == 1) {
                                defaultConfig = configs.get(0);
                                OAuthAuthenticator oAuthAuthenticator = AccountLookup.findOAuthAuthenticator(EmailAddress.getDomain(email),
                                        defaultConfig.getIncomingHost(),
                                        defaultConfig.getIncomingPort(),
                                        defaultConfig.getIncomingUser(),
                                        defaultConfig.getOutgoingPort());

                                if (configListener != null) {
                                    triggerLogin = false;
                                    if (preferConfigWithEmail && oAuthAuthenticator != null) {
                                        configListener.onConfigFound(email, defaultConfig, oAuthAuthenticator);
                                    } else {
                                        configListener.onConfigGroupFound(email, defaultConfig, configGroup);
                                    }
                                }
                            } else {
                                // Every count other than one reaches this branch, including zero
                                // when both lists are empty.
                                if (configListener != null) {
                                    triggerLogin = false;
                                    configListener.onConfigGroupSelect(email, configGroup);
                                }
                            }
                        }

                        // Reached when no group was found or both of its lists were empty. The
                        // ConfigCallback takes precedence over LoginCallback.
                        if (configs == null || configs.size() == 0) {
                            if (configListener != null) {
                                configListener.onNoConfig(email);
                            } else {
                                callback.onConfigNotFound(email);
                            }
                        } else {
                            if (triggerLogin) {
                                // Only happens without a ConfigCallback, and then always uses the
                                // first candidate even when there are several.
                                validate(configs.get(0));
                            }
                        }
                    }
                }
            });
        }
    }
}
