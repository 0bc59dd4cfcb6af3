/*
 * Runs the QQ mailbox setup and re-login screen, covering the native login, the background web
 * check, enabling the protocol and expired passwords. One of four intent types picks the first
 * step: a native login with a config group, the help fragment, the web fragment, or the
 * expired-password flow for a stored account. A hidden WebView owned by QqWebVerifier loads behind
 * the fragments. Its error and fallback callbacks decide whether to log in with the detected
 * protocol, show a web or enable-protocol fragment, or open a dialog. Every LoginTask reports to
 * the listener built in showMessages, which either finishes with result 1 and the account
 * settings, finishes with result 2 and the error, or moves to the next step. Only one login task
 * is tracked at a time; username, account id, config group and verifier state are carried across
 * recreation by saveState and restoreState.
 */
package com.eldaren.email.ui.setup.qq;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import cn.eldaren.himail.R;

import com.eldaren.email.cloud.CloudConfigClient;
import com.eldaren.email.account.Account2;
import com.eldaren.email.account.AccountGroup;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.OnlineLogger;
import com.eldaren.email.service.EldarenService;
import com.eldaren.email.sync.event.MailError;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.sync.model.ConnectStatus;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Rule;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.task.Task;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.base.KeyHandler;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.BaseDialog.DialogClickListener;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.dialog.WifiSettingsDialog;
import com.eldaren.email.ui.setup.LoginDialogs;
import com.eldaren.email.ui.setup.qq.QqWebVerifier.ErrorReason;
import com.eldaren.email.ui.setup.qq.QqWebVerifier.FallbackReason;
import com.eldaren.email.ui.setup.qq.QqWebVerifier.ProtocolType;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.utils.email.StatusBarUtil;
import com.eldaren.email.widget.progress.SetupProgressFragment;
import com.eldaren.email.widget.progress.WaterProgressFragment;

import java.io.Serializable;

public class QQSetupActivity extends BaseActivity
        implements QQEnableProtocolFragment.EnableProtocolHost, QQWebFragment.QQWebHost,
        SetupProgressFragment.SetupCallbacks
{
    private static final String TAG = QQSetupActivity.class.getSimpleName();

    /**
     * The factory methods store these four values under the "type" extra, and resolveIntent
     * dispatches on them; a missing extra is read as TYPE_AUTO_LOGIN.
     */
    private static final int TYPE_AUTO_LOGIN = 0;
    private static final int TYPE_ENABLE_PROTOCOL = 1;
    private static final int TYPE_AUTH_CODE = 2;
    private static final int TYPE_EXPIRED = 3;
    /**
     * The username and config keys serve both as intent extras and as saved-state keys, so the
     * same names are read in resolveIntent and in restoreState.
     */
    private static final String KEY_USERNAME = "username";
    private static final String KEY_CONFIG = "configGroup";
    private static final String KEY_HAS_WEB_FRAGMENT = "has_qq_web_fragment";
    private static final String KEY_WEB_VERIFIER = "web_verifier_state";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_EXPIRED = "is_pwd_expired";

    /**
     * Holds the address being set up; onLogin replaces it with the name the user typed in the
     * non-expired auth-code path.
     */
    private String username;

    /**
     * Set only by onLogin. When true, the login listener takes the auth-code branches: a failure
     * goes back instead of finishing with result 2, and a success marks the account dirty.
     */
    private boolean loginWithAuthCode;
    /**
     * Set whenever showFailureFragment shows a QQWebFragment and kept across recreation. Later
     * failures then go back to that fragment instead of pushing a new one.
     */
    private boolean hasWebFragment;
    /**
     * Set by retryRunnable just before the IMAP_SMTP login that follows enabling the protocol; it
     * changes only the analytics event names on success and failure.
     */
    private boolean imapEnabling;
    /**
     * Copied from account.isSubscribed() in the expired flow. It chooses which string
     * startLoginWithProtocol and updateAccountAndSync receive: the stored settings username or the
     * verifier's active password.
     */
    private boolean useAuthCode;
    /**
     * True only for TYPE_EXPIRED intents or restored state. It switches the callbacks to their
     * re-login branches and keeps the default finish animation.
     */
    private boolean isPwdExpired;
    /**
     * True while the verifier retry started by initToolbarAndStatus is running; cleared in
     * onFallback and onCancel. onStart checks it so the screen is not popped during a background
     * check.
     */
    private boolean webLoginInProgress;
    /**
     * Created lazily by prepareData, getWebController or restoreState, and destroyed and nulled in
     * onDestroy.
     */
    private QqWebVerifier webVerifier;
    private RelativeLayout rootContainer;
    /**
     * Assigned only from the stored account in the expired flow, so in the other flows it is still
     * null when passed to the QqWebVerifier constructor.
     */
    private ProtocolType protocolType;
    /**
     * The stored account being re-logged in the expired flow; it stays null if the lookup throws
     * EntityException.
     */
    private Folder account;
    /**
     * Holds the code from onLogin in the expired flow, so handleLoginFailure can still write it to
     * the account when only SMTP failed.
     */
    private String authCode;
    /**
     * Set by showProgressFragment and by onAttachFragment, which also covers fragments restored by
     * the system; cleared when the fragment detaches.
     */
    private SetupProgressFragment progressFragment;
    private LoginTask loginTask;
    private AccountGroup configGroup;
    /**
     * Receives errors from the background web login started by getContact after a native auth
     * failure. Each branch either continues the login over the detected protocol or shows the web
     * fragment, a wrong-password dialog or a network dialog.
     */
    private final QqWebVerifier.ErrorCallback verifyListener = new QqWebVerifier.ErrorCallback(){

        @Override
        public void onError(final ErrorReason reason, String detail){
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // Detaches this listener before any branch below starts a new login or shows a
            // fragment.
            webVerifier.clearCallbacks();
            switch(reason){
            case NEED_INDEPENDENT_PWD:
                logEvent("background_web_login_need_independent_pwd");
                showFailureFragment(2);
                break;
            case LOGIN_WRONG_PWD:
                logEvent("background_web_login_wrong_pwd");
                progressFragment.showError();
                showWrongPwdDialog();
                break;
            case LOGIN_CAPTCHA:
                logEvent("background_web_login_captcha");
                showFailureFragment(2);
                break;
            case NOT_IDENTIFY:
                logEvent("background_web_login_not_identify");
                showFailureFragment(2);
                break;
            // The web login reached the protocol page. After any duplicate account is handled, the
            // login proceeds only for IMAP_SMTP or EXCHANGE; any other protocol is reported as
            // disabled and the web fragment is shown.
            case PROTOCOL_PAGE:
                logEvent("background_web_login_check_protocol");
                final ProtocolType protocol = webVerifier.getProtocol();
                logEvent("web_protocol_status_" + protocol.toString());
                Runnable checkRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (isProtocolEnabled(protocol)) {
                            startLoginWithProtocol(webVerifier.getActivePassword(), protocol);
                        } else {
                            reportServerDisabled();
                            showFailureFragment(2);
                        }
                    }
                };
                checkDuplicateAccount(checkRunnable);
                break;
            // Covers TIME_OUT and every other reason. When the network refresh returns false the
            // Wi-Fi settings dialog opens; otherwise the server-message dialog shows the
            // verifier's detail text.
            default:
                logEvent("background_web_login_network_error");
                if (reason == ErrorReason.TIME_OUT) {
                    Logger2.e(TAG, "QQ web login timeout, loading=" + webVerifier.isPageLoading());
                }
                progressFragment.showError();
                if (!NetworkStatusMonitor.getInstance().refresh()) {
                    showWebErrorDialog();
                } else {
                    showNetworkErrorDialog(detail);
                }
                break;
            }
        }

    };

    /**
     * Posted 2000 ms after onProtocolAccepted and removed in onCancel. The activity-state check
     * keeps a delayed run from acting on a closing screen.
     */
    private final Runnable retryRunnable = new Runnable() {

        @Override
        public void run(){
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // Outside the expired flow the login always retries over IMAP_SMTP with the verifier
            // password; in the expired flow it keeps the stored account's own protocolType.
            if(!isPwdExpired){
                logEvent("enable_imap_success");
                imapEnabling = true;
                startLoginWithProtocol(webVerifier.getActivePassword(), ProtocolType.IMAP_SMTP);
            }else{
                if(useAuthCode){
                    logEvent("pwd_expired_login_with_auth_code_after_enable_protocol");
                    startLoginWithProtocol(account.getSettingsInfo().getUsername(), protocolType);
                }else{
                    logEvent("pwd_expired_login_with_pwd_after_enable_protocol");
                    startLoginWithProtocol(webVerifier.getActivePassword(), protocolType);
                }
            }
        }
    };

    /**
     * Receives the outcome of the verifier retry started by initToolbarAndStatus after a
     * successful web login, and ends the in-progress flag before choosing the next step.
     */
    private final QqWebVerifier.FallbackCallback protocolListener = new QqWebVerifier.FallbackCallback(){

        @Override
        public void onFallback(FallbackReason reason, String detail){
            if (isFinishing() || isDestroyed()) {
                return;
            }
            webLoginInProgress = false;
            webVerifier.clearCallbacks();
            switch(reason){
            case PROTOCOL_PAGE:
                logEvent("web_login_check_protocol_success");
                final ProtocolType protocol = webVerifier.getProtocol();
                // Outside the expired flow this matches the PROTOCOL_PAGE branch of
                // verifyListener, except that a disabled protocol goes back instead of showing the
                // web fragment.
                if(!isPwdExpired){
                    logEvent("web_protocol_status_" + protocol.toString());
                    Runnable checkRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (isProtocolEnabled(protocol)) {
                                startLoginWithProtocol(webVerifier.getActivePassword(), protocol);
                            } else {
                                reportServerDisabled();
                                onBackPressed();
                            }
                        }
                    };
                    checkDuplicateAccount(checkRunnable);
                }else if(protocol == protocolType){
                    logEvent("pwd_expired_required_protocol_enabled_" + protocolType);
                    useAuthCode = false;
                    startLoginWithProtocol(webVerifier.getActivePassword(), protocolType);
                }else{
                    logEvent("pwd_expired_required_protocol_disabled_" + protocolType);
                    onBackPressed();
                }
                break;
            case NOT_IDENTIFY:
                logEvent("web_login_check_protocol_not_identify");
                onBackPressed();
                break;
            default:
                logEvent("web_login_check_protocol_network_error");
                progressFragment.showError();
                if (!NetworkStatusMonitor.getInstance().refresh()) {
                    showWebErrorDialog();
                } else {
                    showNetworkErrorDialog(detail);
                }
                break;
            }
        }

    };

    /**
     * Only this factory carries a config group and progress values, which makes resolveIntent
     * start the native login right away under a progress fragment.
     */
    public static Intent createSetupIntent(Context context, String name, AccountGroup config,
            int currentProgress,
            int faroutOffset){
        Intent intent = new Intent(context, QQSetupActivity.class);
        intent.putExtra("type", TYPE_ENABLE_PROTOCOL);
        intent.putExtra(KEY_USERNAME, name);
        intent.putExtra(KEY_CONFIG, config);
        intent.putExtra("currentProgress", currentProgress);
        intent.putExtra("faroutWaterOffset", faroutOffset);
        intent.putExtra("activityTrack", Breadcrumb.forContext(context));
        return intent;
    }

    /**
     * Opens on the QQ login help fragment.
     */
    public static Intent createAuthCodeIntent(Context context, String name){
        Intent intent = new Intent(context, QQSetupActivity.class);
        intent.putExtra("type", TYPE_AUTH_CODE);
        intent.putExtra(KEY_USERNAME, name);
        intent.putExtra("activityTrack", Breadcrumb.forContext(context));
        return intent;
    }

    /**
     * Despite the name, resolveIntent shows the web fragment for this type instead of starting a
     * login.
     */
    public static Intent createLoginIntent(Context context, String name){
        Intent intent = new Intent(context, QQSetupActivity.class);
        intent.putExtra("type", TYPE_AUTO_LOGIN);
        intent.putExtra(KEY_USERNAME, name);
        intent.putExtra("activityTrack", Breadcrumb.forContext(context));
        return intent;
    }

    /**
     * Starts the expired-password flow for the stored account that matches the given name.
     */
    public static Intent createPwdExpiredIntent(Context context, String name){
        Intent intent = new Intent(context, QQSetupActivity.class);
        intent.putExtra("type", TYPE_EXPIRED);
        intent.putExtra(KEY_USERNAME, name);
        intent.putExtra("activityTrack", Breadcrumb.forContext(context));
        return intent;
    }

    public QQSetupActivity(){
        className = "QQS";
    }

    @Override
    protected void inflateLayout(){
        setContentView(R.layout.qq_setup_activity);
        StatusBarUtil.setStatusBarColor(this, -1);
    }

    @Override
    protected void resolveIntent(Intent intent){
        // Each type shows its first fragment here. For TYPE_ENABLE_PROTOCOL without a config
        // extra, nothing is shown.
        int type = intent.getIntExtra("type", TYPE_AUTO_LOGIN);
        username = intent.getStringExtra(KEY_USERNAME);
        if(type == TYPE_ENABLE_PROTOCOL){
            int currentProgress = intent.getIntExtra("currentProgress", 0);
            Serializable serializable = intent.getSerializableExtra(KEY_CONFIG);
            if(serializable != null){
                this.configGroup = (AccountGroup) serializable;
                showProgressFragment();
                if(progressFragment instanceof WaterProgressFragment){
                    int faroutOffset = intent.getIntExtra("faroutWaterOffset", -1);
                    ((WaterProgressFragment) progressFragment).setFaroutWaterOffset(faroutOffset);
                }
                // The progress continues from the caller's value plus 2; for example, a caller at
                // 40 shows 42.
                progressFragment.setProgress(currentProgress + 2);
                progressFragment.setStatusText(getString(R.string.account_setup_phase_get_provider));
                progressFragment.setStatusText(getString(R.string.account_setup_phase_validate));
                logEvent("native_login_start");
                // Starts the native login for username with a null password, using the config
                // group taken from the intent.
                log(null);
            }
        }else if(type == TYPE_AUTH_CODE){
            showSetupFragment();
        }else if(type == TYPE_AUTO_LOGIN){
            showFailureFragment(2);
        }else if(type == TYPE_EXPIRED){
            isPwdExpired = true;
            try{
                // If the lookup throws, account stays null and useAuthCode and protocolType keep
                // their current values, but the web fragment is still shown.
                account = MailStore.getInstance().findAccount(username);
                useAuthCode = account.isSubscribed();
                protocolType = ProtocolType.fromAccountType(account.getSettingsInfo().getProtocolType());
            }catch(EntityException e){}
            logEvent("pwd_expired_start");
            showFailureFragment(2);
        }
    }

    /**
     * The account is read again by id. When no id was saved, getLong returns 0 and the lookup runs
     * with that id.
     */
    @Override
    protected void restoreState(Bundle state){
        username = state.getString(KEY_USERNAME);
        isPwdExpired = state.getBoolean(KEY_EXPIRED);
        long accountId = state.getLong(KEY_ACCOUNT_ID);
        try{
            account = MailStore.getInstance().getAccountById(accountId);
            useAuthCode = account.isSubscribed();
            protocolType = ProtocolType.fromAccountType(account.getSettingsInfo().getProtocolType());
        }catch(EntityException e){}
        Serializable serializable = state.getSerializable(KEY_CONFIG);
        if(serializable != null){
            configGroup = (AccountGroup) serializable;
        }
        hasWebFragment = state.getBoolean(KEY_HAS_WEB_FRAGMENT);
        // protocolType must be restored before this point, because a verifier built here receives
        // it in its constructor.
        Bundle verifierState = state.getBundle(KEY_WEB_VERIFIER);
        if(verifierState != null){
            if(webVerifier == null){
                webVerifier = new QqWebVerifier(this, protocolType);
            }
            webVerifier.restoreState(verifierState);
        }
    }

    @Override
    protected void saveState(Bundle state){
        state.putString(KEY_USERNAME, username);
        // Without an account the id is not written, so restoreState reads the default 0.
        if(account != null){
            state.putLong(KEY_ACCOUNT_ID, account.getId());
        }
        state.putBoolean(KEY_EXPIRED, isPwdExpired);
        state.putSerializable(KEY_CONFIG, configGroup);
        state.putBoolean(KEY_HAS_WEB_FRAGMENT, hasWebFragment);
        if(webVerifier != null){
            Bundle bundle = new Bundle();
            webVerifier.saveState(bundle);
            state.putBundle(KEY_WEB_VERIFIER, bundle);
        }
    }

    @Override
    protected void initFragment(){}

    @Override
    protected void loadData(){
        rootContainer = (RelativeLayout) findViewById(R.id.qq_root_container);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // If the top fragment is ignored and neither a login task nor a web check is active, the
        // screen is popped through super.onBackPressed, which skips the fragment's own back
        // handling.
        if(isTopFragmentIgnored() && (loginTask == null || loginTask.isCancelled()) && !webLoginInProgress){
            super.onBackPressed();
        }
    }

    private void log(String password){
        // The previous task is cancelled before it is replaced, so only one login task is
        // tracked at a time.
        if(loginTask != null){
            loginTask.cancel();
        }
        loginTask = showMessages();
        loginTask.login(username, password);
    }

    /**
     * Builds a LoginTask whose listener decides every result. It is rebuilt for each login, so it
     * reads the flags as they are when each callback arrives.
     */
    private LoginTask showMessages(){
        return new LoginTask(configGroup, new LoginTask.LoginWorkerListener() {

            @Override
            public void onResult(MailError error){
                // An auth-code login failure goes back. Error code 104, and any code except 105,
                // finishes with result 2 and the error and progress. Code 105 is reported to the
                // cloud config service and then starts the background web login.
                if(loginWithAuthCode){
                    logEvent("login_with_auth_code_fail_" + error.getErrorCode());
                    onBackPressed();
                }else if(error.getErrorCode() == 104){
                    logEvent("native_login_other_fail_" + error.getErrorCode());
                    Intent index = new Intent();
                    index.putExtra("currentProgress", progressFragment.getCurrentProgress());
                    index.putExtra("validateError", error);
                    index.putExtra("activityTrack", getTrack());
                    setResult(2, index);
                    finish();
                }else if(error.getErrorCode() == 105){
                    logEvent("native_login_auth_fail");
                    // The failure is reported against the IMAP entry of configGroup.
                    reportLoginFailure(configGroup.findByProtocol(Protocol.IMAP), error.getErrorCode(),
                            getString(LoginDialogs.getErrorMessageId(error.getErrorCode())));
                    getContact();
                }else{
                    logEvent("native_login_other_fail_" + error.getErrorCode());
                    Intent index = new Intent();
                    index.putExtra("currentProgress", progressFragment.getCurrentProgress());
                    index.putExtra("validateError", error);
                    index.putExtra("activityTrack", getTrack());
                    setResult(2, index);
                    finish();
                }
            }

            @Override
            public void onError(Folder account){
                if(loginWithAuthCode){
                    logEvent("login_with_auth_code_success_" + account.getSettingsInfo().getProtocol());
                    account.markDirty();
                }else{
                    logEvent("native_login_success_" + account.getSettingsInfo().getProtocol());
                }
                finishWithAccount(account);
            }

            @Override
            public void onConfigLoaded(AccountGroup config){
                configGroup = config;
            }

            @Override
            public void onNoConfig(){
                // Outside the expired flow an auth-code login simply goes back; every other case
                // goes through handleLoginFailure with reason NO_CONFIG and no cause.
                if(!isPwdExpired && loginWithAuthCode){
                    logEvent("login_with_auth_code_fail_NO_CONFIG");
                    onBackPressed();
                }else{
                    handleLoginFailure("NO_CONFIG", null);
                }
            }

            @Override
            public void onAccountResult(Account2 config, MailError error){
                // The reason text comes from the string resource that LoginDialogs maps the error
                // code to, and the same text is logged in handleLoginFailure.
                String reason = getString(LoginDialogs.getErrorMessageId(error.getErrorCode()));
                reportLoginFailure(config, error.getErrorCode(), reason);
                handleLoginFailure(reason, error.getCause());
            }

            @Override
            public void onAccountError(Folder account){
                // In the expired flow the stored account gets the logged-in settings' username
                // string as both passwords, and the progress fragment shows completion instead of
                // finishing.
                if(isPwdExpired){
                    if(loginWithAuthCode){
                        logEvent("pwd_expired_update_auth_code_success_" + protocolType);
                        QQSetupActivity.this.account.markDirty();
                    }else{
                        String id = useAuthCode ? "pwd_expired_login_with_auth_code_success_"
                                : "pwd_expired_login_with_pwd_success_";
                        logEvent(id + protocolType);
                    }
                    String name = account.getSettingsInfo().getUsername();
                    updateAccountAndSync(name);
                    progressFragment.showComplete();
                }else{
                    Protocol protocol = account.getSettingsInfo().getProtocolType();
                    if(imapEnabling && protocol == Protocol.IMAP){
                        logEvent("enable_imap_login_success");
                    }else{
                        logEvent("single_login_success_" + protocol.toString());
                    }
                    // A POP3 success shows the enable-protocol fragment instead of finishing.
                    // Accepting it then runs retryRunnable, which logs in again over IMAP_SMTP.
                    if(protocol == Protocol.POP3){
                        showProtocolFragment();
                    }else{
                        finishWithAccount(account);
                    }
                }
            }

        });
    }

    /**
     * Logs the failure under the current flow's event name and decides whether to finish, go back
     * or show the web fragment.
     */
    private void handleLoginFailure(String reason, Throwable throwable){
        if(isPwdExpired){
            // A failure counts as SMTP-only when the cause is a LoginException whose getAccount
            // returns SMTP.
            boolean smtpFailed =
                    throwable instanceof LoginException
                    && ((LoginException) throwable).getAccount() == Protocol.SMTP;
            if(smtpFailed){
                reason = "SMTP_AUTH_FAIL";
            }
            // In the expired auth-code path the screen always finishes. When only SMTP failed, the
            // code is still saved to the account and restarts its sync.
            if(loginWithAuthCode){
                logEvent("pwd_expired_update_auth_code_fail_" + protocolType + "_" + reason);
                if(account != null){
                    if(smtpFailed){
                        updateAccountAndSync(authCode);
                        String message =
                                getString(R.string.qq_validate_smtp_failed, account.getName())
                                        + "\n" + throwable.getMessage();
                        ToastManager.show(message, 3);
                    }else{
                        ToastManager.show(getString(R.string.qq_re_login_failed, account.getName()));
                    }
                }
                finish();
                return;
            }
            String id = useAuthCode ? "pwd_expired_login_with_auth_code_fail_"
                    : "pwd_expired_login_with_pwd_fail_";
            logEvent(id + protocolType + "_" + reason);
            // In the expired password path an SMTP-only failure saves the chosen string, shows the
            // error for 3 units and finishes. Other failures fall through to the navigation below.
            if(smtpFailed && account != null){
                String name = useAuthCode ? account.getSettingsInfo().getUsername()
                                                : webVerifier.getActivePassword();
                updateAccountAndSync(name);
                String message =
                        getString(R.string.qq_validate_smtp_failed, account.getName())
                                + "\n" + throwable.getMessage();
                ToastManager.show(message, 3);
                finish();
                return;
            }
        }else if(imapEnabling){
            logEvent("enable_imap_login_fail_" + reason);
        }else{
            logEvent("single_login_fail_" + webVerifier.getProtocol() + "_" + reason);
        }

        // With a web fragment already on the stack the screen goes back to it; otherwise a new one
        // is pushed.
        if(hasWebFragment){
            onBackPressed();
        }else{
            showFailureFragment(2);
        }
    }

    /**
     * Returns result 1 with a copy of the account's settings, using the account's remote id as the
     * display name, together with the current progress and the breadcrumb track.
     */
    private void finishWithAccount(Folder account){
        Intent index = new Intent();
        Account2 configInfo =
                new Account2().copyFrom(account.getSettingsInfo());
        configInfo.setDisplayName(account.getRemoteId());
        index.putExtra("validateConfig", configInfo);
        index.putExtra("currentProgress", progressFragment.getCurrentProgress());
        index.putExtra("activityTrack", getTrack());
        setResult(1, index);
        finish();
    }

    /**
     * Only IMAP_SMTP and EXCHANGE count as enabled; any other value leads to the disabled report.
     */
    private boolean isProtocolEnabled(ProtocolType protocol){
        return protocol == ProtocolType.IMAP_SMTP || protocol == ProtocolType.EXCHANGE;
    }

    private void reportLoginFailure(Account2 config, int errorCode, String description){
        // Reporting happens only when the network refresh returns true, so offline failures are
        // not sent.
        if (NetworkStatusMonitor.getInstance().refresh()) {
            CloudConfigClient.reportLoginFailure(true, errorCode, description, username, config.toRule());
        }
    }

    // Reports that IMAP/SMTP is disabled for the mailbox, using the default QQ server settings.
    private void reportServerDisabled(){
        Account2 data =
                new Account2.AccountBuilder().withEmail(username).withAlias(username)
                        .withProtocol(Protocol.IMAP).withIncomingHost("imap.qq.com")
                        .withIncomingPort(993).withSslEnabled(true)
                        .withIncomingUser("smtp.qq.com").withOutgoingPort(465).withAutoFetch(true).build();
        // The status ordinal is sent as the error code and its name as the description.
        ConnectStatus status = ConnectStatus.SERVER_DISABLED;
        reportLoginFailure(data,status.ordinal(),status.toString());
    }

    /**
     * Needs a non-null account. Sync restarts with the account's id after the settings change.
     */
    private void updateAccountAndSync(String name){
        Rule rule = account.getSettingsInfo();
        // The same string is written as both password and send password, and sync is restarted for
        // the account.
        rule.setPassword(name);
        rule.setSendPassword(name);
        account.getSettingsInfo().copyFrom(rule);
        EldarenService.restartSync(account.getId());
    }

    @Override
    protected void onDestroy(){
        // Cancels the login, then destroys the verifier's web view so no callback reaches the
        // destroyed activity.
        if(loginTask != null){
            loginTask.cancel();
        }
        if(webVerifier != null){
            webVerifier.destroy();
            webVerifier = null;
        }
        super.onDestroy();
    }

    @Override
    protected void applyFinishAnimation(){
        // The expired flow keeps the default exit animation; every other flow finishes without
        // one.
        if(!isPwdExpired){
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Every finish, successful or not, queues an EMERGENCY-priority task that tracks an event and
     * uploads the online logs.
     */
    @Override
    public void finish(){
        super.finish();
        TaskExecutor.executePrioritized(new Runnable() {

            @Override
            public void run(){
                AnalyticsTracker.trackEvent(AppRuntime.getContext(), "upload_online_log",
                        "upload_online_log_after_login_fail");
                OnlineLogger.getInstance().uploadLogs();
            }

        }, Task.TaskPriority.EMERGENCY, true);
    }

    /**
     * Starts the background web login with the primary config's sender name as the second
     * argument. This needs configGroup to have at least one primary entry.
     */
    private void getContact(){
        prepareData();
        Account2 primary = (Account2) configGroup.getPrimary().get(0);
        webVerifier.setErrorCallback(verifyListener);
        webVerifier.login(username, primary.getSenderName());
    }

    /**
     * Runs after the user completes the web login. The verifier retries in the background while
     * the progress fragment is shown, and protocolListener receives the result.
     */
    private void initToolbarAndStatus(){
        prepareData();
        webLoginInProgress = true;
        webVerifier.setFallbackCallback(protocolListener);
        webVerifier.retry();
    }

    // Adds the verifier's web view invisibly behind the fragments so it can load in the background.
    private void prepareData(){
        if(webVerifier == null){
            webVerifier = new QqWebVerifier(this, protocolType);
        }
        WebView webView = webVerifier.getWebView();
        webView.setAlpha(0.0f);
        // The view is added only when it has no parent, so repeated calls do not add it twice.
        // Index 0 keeps it beneath the fragment container.
        if(webView.getParent() == null){
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            rootContainer.addView(webView, 0, params);
        }
    }

    /**
     * Logs in as the verifier's username rather than the username field, cancelling any earlier
     * task first.
     */
    private void startLoginWithProtocol(String password, ProtocolType type){
        if(loginTask != null){
            loginTask.cancel();
        }
        loginTask = showMessages();
        loginTask.loginWithProtocol(webVerifier.getUsername(), password, type);
    }

    @Override
    public void onProceed(){
        finish();
    }

    /**
     * The progress fragment is given a fixed value of 50.
     */
    @Override
    public int getProgress(){
        return 50;
    }

    /**
     * Stops every pending step: the login task, the delayed retry and the verifier callbacks. Only
     * a web check that was running logs a back event.
     */
    @Override
    public void onCancel(){
        if(loginTask != null){
            loginTask.cancel();
        }
        getHandler().removeCallbacks(retryRunnable);
        if(webVerifier != null){
            webVerifier.clearCallbacks();
        }
        if(webLoginInProgress){
            webLoginInProgress = false;
            logEvent("web_login_check_protocol_back");
        }
    }

    /**
     * Gives the web fragment the verifier. An existing web view is made visible and removed from
     * rootContainer so the fragment can host it.
     */
    @Override
    public QqWebVerifier getWebController(){
        if(webVerifier == null){
            webVerifier = new QqWebVerifier(this, protocolType);
        }else{
            WebView webView = webVerifier.getWebView();
            webView.setAlpha(1.0f);
            rootContainer.removeView(webView);
        }
        return webVerifier;
    }

    @Override
    public String getEmail(){
        return username;
    }

    @Override
    public void onLoginSuccess(){
        showProgressFragment();
        initToolbarAndStatus();
    }

    /**
     * Outside the expired flow, this relogs in natively with the typed name and code. In the
     * expired flow it logs in over the stored protocol with the code. If the expired account was
     * not found, nothing happens.
     */
    @Override
    public void onLogin(String name, String accountPwd){
        if(!isPwdExpired){
            logEvent("web_auth_code_dialog_login_with_auth_code");
            loginWithAuthCode = true;
            username = name;
            showProgressFragment();
            log(accountPwd);
        }else if(account != null){
            logEvent("pwd_expired_get_auth_code_success");
            loginWithAuthCode = true;
            authCode = accountPwd;
            showProgressFragment();
            startLoginWithProtocol(accountPwd, protocolType);
        }
    }

    @Override
    public void onExit(){
        finish();
    }

    @Override
    public String getAccountEmail(){
        // Returns the verifier's settings URL, or an empty string when no verifier exists yet.
        return webVerifier != null ? webVerifier.buildSettingsUrl() : "";
    }

    @Override
    public ProtocolType getProtocolConfig(){
        return protocolType;
    }

    @Override
    public boolean isPasswordExpired(){
        return isPwdExpired;
    }

    /**
     * Reloads the page so the protocol change is picked up, then waits 2000 ms before
     * retryRunnable logs in.
     */
    @Override
    public void onProtocolAccepted(){
        if(webVerifier != null){
            webVerifier.getWebView().reload();
        }
        showProgressFragment();
        getHandler().postDelayed(retryRunnable, 2000L);
    }

    @Override
    public void onProtocolFailed(){
        if(!isPwdExpired){
            logEvent("enable_protocol_network_error");
        }else{
            logEvent("pwd_expired_enable_protocol_network_error");
        }
        // As in handleLoginFailure, an existing web fragment is returned to; otherwise one is
        // pushed.
        if(hasWebFragment){
            onBackPressed();
        }else{
            showFailureFragment(2);
        }
    }

    @Override
    public void onBackPressed(){
        BaseFragment fragment =
                (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.account_setup_fragment_container);
        // A visible fragment in the setup container can consume the back press before the activity
        // handles it.
        if(fragment != null && fragment.isVisible()){
            if(fragment.handleBackPressed()){
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Keeps progressFragment pointing at an attached progress fragment, including one the
        // system restores.
        if(fragment instanceof SetupProgressFragment){
            progressFragment = (SetupProgressFragment) fragment;
        }
    }

    @Override
    public void detachFragment(KeyHandler handler) {
        super.detachFragment(handler);
        if(handler instanceof SetupProgressFragment){
            progressFragment = null;
        }
    }

    /**
     * Commits the fragment into the setup container and records its class name on the breadcrumb
     * track.
     */
    private void showFragment(BaseFragment fragment){
        commitFragmentOptions(R.id.account_setup_fragment_container, fragment, "", true, false);
        pushTrack(fragment.getClassName());
    }

    private void showProgressFragment(){
        progressFragment = new WaterProgressFragment();
        showFragment(progressFragment);
    }

    private void showSetupFragment(){
        showFragment(new QQLoginHelpFragment());
    }

    /**
     * Marks that a web fragment is on the stack before showing it, so later failures go back to
     * it.
     */
    private void showFailureFragment(int type){
        hasWebFragment = true;
        QQWebFragment fragment = new QQWebFragment();
        fragment.setType(type);
        showFragment(fragment);
    }

    private void showProtocolFragment(){
        showFragment(new QQEnableProtocolFragment());
    }

    private void showWrongPwdDialog(){
        DialogClickListener listener = new DialogClickListener() {

            @Override
            public void onButtonClick(BaseDialog dialog, int button){
                // The positive button shows the web fragment with type 1, while negative and
                // neutral go back. The cancel listener is the same object, so a cancel goes
                // through this switch too.
                switch(button){
                case DialogInterface.BUTTON_POSITIVE:
                    logEvent("dialog_wrong_pwd_quick_login");
                    showFailureFragment(1);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    logEvent("dialog_wrong_pwd_re_input");
                    onBackPressed();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    logEvent("dialog_wrong_pwd_back");
                    onBackPressed();
                    break;
                }
            }

        };

        String title = getString(R.string.account_setup_failed_dlg_qq_web_wrong_pwd);
        String desc = getString(R.string.account_setup_failed_dlg_qq_web_wrong_pwd_detail);
        new InfoDialog().setMessage(Html.fromHtml(desc)).setTitle(title)
                .setPositiveButton(R.string.account_setup_dialog_quick_login, listener)
                .setPositiveHighlighted(true)
                .setNegativeButton(R.string.account_setup_dialog_re_input, listener).setCancelListener(listener)
                .setHelpInfo(title, username)
                .setCancelOnTouchOutside(false).showInActivity(this);
    }

    private void showNetworkErrorDialog(String message){
        DialogClickListener listener = new DialogClickListener() {

            @Override
            public void onButtonClick(BaseDialog dialog, int button){
                switch(button){
                case DialogInterface.BUTTON_POSITIVE:
                    logEvent("dialog_network_error_ok");
                    onBackPressed();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    logEvent("dialog_network_error_BACK");
                    onBackPressed();
                    break;
                }
            }

        };

        String desc = getString(R.string.account_setup_failed_dlg_server_message);
        // The verifier's detail text goes into the expandable details, and the help info is tied
        // to the current username.
        new InfoDialog().setDetails(message, getString(R.string.info_dialog_details_label))
                .setTitle(desc).setPositiveButton(R.string.dialog_positive_label, listener)
                .setCancelListener(listener).setHelpInfo(desc, username)
                .setCancelOnTouchOutside(false).showInActivity(this);
    }

    private void showWebErrorDialog() {
        DialogClickListener listener = new DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int button) {
                // Any button goes back.
                onBackPressed();
            }

        };
        WifiSettingsDialog.newInstance(true, listener).showInActivity(this);
    }

    // Asks to remove an already existing account with the same address before continuing.
    private void checkDuplicateAccount(final Runnable onContinue){
        try{
            // If the lookup throws EntityException, onContinue runs at once with no dialog.
            // Otherwise the flow waits for the user's choice.
            final Folder account = MailStore.getInstance().findAccount(webVerifier.getUsername());
            DialogClickListener listener = new DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int button){
                    switch(button){
                    case DialogInterface.BUTTON_POSITIVE:
                        // The positive button only registers a callback on the existing account.
                        // Success runs onContinue, and failure shows a toast and finishes.
                        account.setCallback(new Folder.SimpleCallback() {
                            @Override
                            public void onFailure(){
                                ToastManager.show(getString(
                                        R.string.setting_delete_account_failure,account.getName()));
                                finish();
                            }

                            @Override
                            public void onSuccess(){
                                if(onContinue != null){
                                    onContinue.run();
                                }
                            }
                        });
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    // Declining or cancelling the dialog ends the setup screen.
                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                    }
                }

            };
            new InfoDialog().setTitleRes(R.string.account_duplicate_dlg_message_fmt)
                    .setPositiveButton(R.string.dialog_positive_label, listener)
                    .setNegativeButton(R.string.dialog_negative_label, listener)
                    .setCancelListener(listener).showInActivity(this);
        }catch(EntityException e){
            onContinue.run();
        }
    }

    /**
     * Every event in this flow is tracked under the qq_setup category.
     */
    private void logEvent(String event){
        AnalyticsTracker.trackEvent(this, "qq_setup", event);
    }

}
