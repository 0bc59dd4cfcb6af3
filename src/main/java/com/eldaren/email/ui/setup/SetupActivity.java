/*
 * Runs the account setup flow. The login fragment hands over an address and a password, an OAuth
 * token or a QQ auth code. An AccountLoginWorker then finds a server config or validates one. Its
 * stage changes drive the progress fragment, and its callbacks route to pages, dialogs or success.
 * All steps share the mutable session fields (email, password, config, configGroup, account,
 * autoConfig, setupFlow), which saveState and restoreState carry across recreation. Side screens
 * return through handleActivityResult: request 1 for certificate trust, 3 for QQ setup and 4 for
 * the security policy. On success the account is synced and onProceed opens the home screen,
 * notifies the widget, or both.
 */
package com.eldaren.email.ui.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.eldaren.himail.R;

import com.google.common.base.Function;
import com.eldaren.email.registry.AccountLookup;
import com.eldaren.email.cloud.CloudConfigClient;
import com.eldaren.email.account.Account2;
import com.eldaren.email.account.AccountGroup;
import com.eldaren.email.account.AccountSettingsBuilder;
import com.eldaren.email.account.DefaultServers;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.event.MailError;
import com.eldaren.email.exception.AccountLoginException;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.oauth.AuthResult;
import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.filter.FilterManager2;
import com.eldaren.email.flags.FeatureRegistry;
import com.eldaren.email.flags.FeatureSet;
import com.eldaren.email.hint.HelpUrls;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.send.ErrorCodeException;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.policy.AccountSecurityActivity;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.service.EldarenService;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.base.KeyHandler;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.dialog.WifiSettingsDialog;
import com.eldaren.email.ui.home.HomeIntents;
import com.eldaren.email.ui.setup.oauth.OAuthLoginActivity;
import com.eldaren.email.ui.setup.qq.QQSetupActivity;
import com.eldaren.email.accountsetup.AccountHelper;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.widget.progress.SetupProgressFragment;
import com.eldaren.email.widget.progress.WaterProgressFragment;

import java.io.Serializable;

/**
 * The activity handles account setup process.
 */
public class SetupActivity extends BaseActivity implements
    ServerConfigSelectorFragment.ServerConfigSelectorCallbacks,
    ProtocolSelectorFragment.ProtocolSelectorCallbacks,
    BaseServerSetupFragment.ServerSetupHost,
    SetupLoginFragment.LoginCallback,
    SetupProgressFragment.SetupCallbacks {
  /**
   * Chooses between HomeIntents.openAccount and openNewAccount in onProceed, and suppresses the
   * slide-out animation in applyFinishAnimation.
   */
  private boolean firstAccount;
  /**
   * Read only when createSetupFlow builds a worker, so a change takes effect with the next worker
   * created, not the running one.
   */
  private boolean autoLogin;
  /**
   * True from launching the security screen (request 4) until its result arrives; while set,
   * saveState writes no "continue_login" entry.
   */
  private boolean awaitingSecurityResult;
  /**
   * 0 means no widget id was given; onProceed then only sets an activity result instead of
   * broadcasting a widget update.
   */
  private int appWidgetId;
  private boolean fromWidget;
  /**
   * When true, loginWithToken goes straight to OAuth login, and the next non-null auth result
   * updates the stored account rather than building a new config; handleAuthResult clears it on
   * the first result.
   */
  private boolean tokenExpired;
  /**
   * -1 means no extra scope was requested; any other value goes to OAuthLoginActivity and to
   * AccountHelper.addAccountScopes in place of the default 3.
   */
  private int oauthIncScope;
  /**
   * Set only when the intent carries "externalSetup"; while non-null, initFragment and onNewIntent
   * skip the login form and start validation at once.
   */
  private ExternalSetupData externalConfig;
  /**
   * <code>true</code> indicating current config is generated from auto-setup (OAuth or cloud
   * config).
   * <code>false</code> indicating current config is from manual settings.
   */
  private boolean autoConfig;
  /**
   * After an existing account's token is refreshed, a true value re-enables that account.
   */
  private boolean googleIncOAuthForContact;

  private String email;
  private String password;
  /**
   * Credentials that last produced error 104; a second 104 with the same address
   * (case-insensitive) and password changes which page the dialog's action opens. Cleared once the
   * account is ready or needs the security screen.
   */
  private String lastDuplicateEmail;
  private String lastDuplicatePassword;

  /**
   * Candidate settings being validated or edited; previousConfig holds the object this one
   * replaced on an OAuth result, and handleAuthResult compares the two by identity.
   */
  private Account2 config;
  private Account2 previousConfig;
  /**
   * Candidates from the config lookup; getConfig falls back to it by protocol, and it is passed on
   * to the QQ setup screen.
   */
  private AccountGroup configGroup;
  /**
   * The stored account being set up or updated. Looked up by email in resolveIntent and by id in
   * restoreState, replaced by the worker's result on success, and required non-null by onProceed
   * and the token-update branch of handleAuthResult.
   */
  private Folder account;

  /**
   * At most one worker is kept; callers cancel the old one before assigning a new one. Null after
   * success or destroy, which finishIfDone treats as idle.
   */
  private AccountLoginWorker setupFlow;
  /**
   * Tracked through onAttachFragment/detachFragment and created lazily by showProgressAt and
   * updateProgress.
   */
  private SetupProgressFragment progressFragment;

  /**
   * Last stage percentage (20, 50, 95 or 100 from the worker, or whatever showProgressAt was
   * given); kept across recreation and reported by getProgress.
   */
  private int progress;

  /**
   * Setup for an additional account; "activityTrack" records the caller's breadcrumb.
   */
  public static void startSetup(Context context) {
    Intent intent = new Intent(context, SetupActivity.class);
    intent.putExtra("isFirstAccount", false);
    intent.putExtra("activityTrack", Breadcrumb.forContext(context));
    context.startActivity(intent);
  }

  /**
   * Prefills the address and marks the token expired, so the login fragment's token path opens
   * OAuth login for the stored account without the duplicate-account check.
   */
  public static void startForExpiredToken(Context context, String email) {
    Intent intent = new Intent(context, SetupActivity.class);
    intent.putExtra("isFirstAccount", false);
    intent.putExtra("loginEmail", email);
    intent.putExtra("isOAuthTokenExpired", true);
    intent.putExtra("activityTrack", Breadcrumb.forContext(context));
    context.startActivity(intent);
  }

  /**
   * Same extras as startForExpiredToken plus a scope; isOAuthIncScope turns true for any value
   * except -1.
   */
  public static void startForOAuthIncScope(Context context, String email, int oauthIncScop) {
    Intent intent = new Intent(context, SetupActivity.class);
    intent.putExtra("isFirstAccount", false);
    intent.putExtra("loginEmail", email);
    intent.putExtra("isOAuthTokenExpired", true);
    intent.putExtra("oauthIncScope", oauthIncScop);
    intent.putExtra("activityTrack", Breadcrumb.forContext(context));
    context.startActivity(intent);
  }

  public static void startFirstAccount(Context context) {
    context.startActivity(createFirstAccountIntent(context));
  }

  /**
   * Returns an OAuth result to this screen; onNewIntent reads "oAuthLoginFinish" and "authToken",
   * and overridePendingTransition(0, 0) removes the transition animation.
   */
  public static void startWithOAuthToken(Activity activity, AuthResult authResult) {
    Intent intent = new Intent(activity, SetupActivity.class);
    intent.putExtra("authToken", authResult);
    intent.putExtra("oAuthLoginFinish", true);
    activity.startActivity(intent);
    activity.overridePendingTransition(0, 0);
  }

  public static Intent createFirstAccountIntent(Context activityContext) {
    Intent intent = new Intent(activityContext, SetupActivity.class);
    intent.putExtra("isFirstAccount", true);
    intent.putExtra("activityTrack", Breadcrumb.forContext(activityContext));
    return intent;
  }

  public SetupActivity() {
    className = "SUP";
  }

  @Override
  protected void inflateLayout() {
    setContentView(R.layout.setup_activity);
  }

  /**
   * A new intent is either an OAuth result, where a missing token means the login was abandoned
   * and ends in finishIfDone, or a fresh setup request whose extras replace the session fields.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    boolean oauthFinish = intent.getBooleanExtra("oAuthLoginFinish", false);
    if (oauthFinish) {
      Serializable result = intent.getSerializableExtra("authToken");
      if (result != null) {
        handleAuthResult((AuthResult) result);
      } else {
        handleAuthResult(null);
      }
    } else {
      resolveIntent(intent);
      if (externalConfig != null) {
        applyExternalConfig();
      }
    }
  }

  /**
   * Resets the session from the intent extras: autoConfig becomes false and password null.
   * externalConfig is replaced only when "externalSetup" is set and extras exist, otherwise the
   * earlier value stays. A failed lookup by the given email leaves account null.
   */
  @Override
  protected void resolveIntent(Intent intent) {
    if (intent.getBooleanExtra("externalSetup", false)) {
      if (intent.getExtras() != null) {
        externalConfig = ExternalSetupData.fromBundle(intent.getExtras());
      }
    }
    firstAccount = intent.getBooleanExtra("isFirstAccount", false);
    tokenExpired = intent.getBooleanExtra("isOAuthTokenExpired", false);
    oauthIncScope = intent.getIntExtra("oauthIncScope", -1);
    autoConfig = false;
    googleIncOAuthForContact = intent.getBooleanExtra("googleIncOAuthForContact", false);
    fromWidget = intent.getBooleanExtra("isFromWidget", false);
    appWidgetId = intent.getIntExtra("appWidgetId", 0);

    email = intent.getStringExtra("loginEmail");
    password = null;
    try {
      account = MailStore.getInstance().getAccountByEmail(email);
    } catch (EntityException e) {
      account = null;
    }
  }

  /**
   * Reads back every key saveState writes. config and configGroup are overwritten only when
   * present. A missing "accountId" becomes -1, and a failed lookup leaves account unchanged.
   * "current_progress" defaults to 0.
   */
  @Override
  protected void restoreState(Bundle state) {
    externalConfig = ExternalSetupData.fromBundleOrNull(state);
    firstAccount = state.getBoolean("isFirstAccount", false);
    tokenExpired = state.getBoolean("isOAuthTokenExpired", false);
    autoConfig = state.getBoolean("isAutoConfig", false);
    oauthIncScope = state.getInt("oauthIncScope", -1);
    googleIncOAuthForContact = state.getBoolean("googleIncOAuthForContact",
        false);
    fromWidget = state.getBoolean("isFromWidget", false);
    appWidgetId = state.getInt("appWidgetId", 0);
    Serializable serializable = state.getSerializable("configGroup");
    if (serializable != null) {
      configGroup = (AccountGroup) serializable;
    }
    serializable = state.getSerializable("config");
    if (serializable != null) {
      config = (Account2) serializable;
    }
    email = state.getString("emailAddress", null);
    password = state.getString("password", null);
    long accountId = state.getLong("accountId", -1);
    try {
      account = MailStore.getInstance().getAccountById(accountId);
    } catch (EntityException e) {
      // ignore
    }
    progress = state.getInt("current_progress");
  }

  @Override
  protected void loadData() {
    // none
  }

  @Override
  protected void saveState(Bundle savedInstanceState) {
    // Keys here must match the ones restoreState reads; any field added to the session needs both
    // sides.
    savedInstanceState.putBoolean("isFirstAccount", firstAccount);
    savedInstanceState.putBoolean("isOAuthTokenExpired", tokenExpired);
    savedInstanceState.putBoolean("isAutoConfig", autoConfig);
    savedInstanceState.putInt("oauthIncScope", oauthIncScope);
    savedInstanceState.putBoolean("googleIncOAuthForContact",
        googleIncOAuthForContact);
    savedInstanceState.putBoolean("isFromWidget", fromWidget);
    savedInstanceState.putInt("appWidgetId", appWidgetId);

    // Both objects are written as Serializable, and restoreState casts them back to AccountGroup
    // and Account2.
    savedInstanceState.putSerializable("configGroup", configGroup);
    savedInstanceState.putSerializable("config", config);
    savedInstanceState.putString("emailAddress", email);
    savedInstanceState.putString("password", password);
    // No "accountId" is written without an account, so restoreState falls back to -1.
    if (account != null) {
      savedInstanceState.putLong("accountId", account.getId());
    }
    // Records whether a live worker was still running; skipped while the security screen owns the
    // flow.
    if (!awaitingSecurityResult && setupFlow != null) {
      savedInstanceState.putBoolean("continue_login", !setupFlow.isCancelled());
    }
    savedInstanceState.putInt("current_progress", progress);
    if (externalConfig != null) {
      externalConfig.saveToBundle(savedInstanceState);
    }
  }

  @Override
  protected void onDestroy() {
    // Cancels the running worker and drops the account reference before the base class tears down.
    if (setupFlow != null) {
      setupFlow.cancel();
      setupFlow = null;
    }
    account = null;
    super.onDestroy();
  }

  @Override
  protected void initFragment() {
    // The login form is always the first page; with external data it is immediately replaced by
    // the progress page.
    SetupLoginFragment fragment = new SetupLoginFragment();
    commitFragmentOptions(R.id.account_setup_fragment_container, fragment, "", true, false);
    pushTrack(fragment.getClassName());
    if (externalConfig != null) {
      applyExternalConfig();
    }
  }

  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
    // Keeps progressFragment pointing at the attached instance, including one the system restores,
    // so progress calls reach the visible fragment.
    if (fragment instanceof SetupProgressFragment) {
      progressFragment = (SetupProgressFragment) fragment;
    }
  }

  @Override
  public void detachFragment(KeyHandler handler) {
    super.detachFragment(handler);
    if (handler instanceof SetupProgressFragment) {
      progressFragment = null;
    }
  }

  @Override
  public void onBackPressed() {
    // The fragment in the setup container gets first claim on Back; a missing or hidden fragment,
    // or one that declines, falls through to the default behavior.
    BaseFragment fragment = (BaseFragment) getSupportFragmentManager()
        .findFragmentById(R.id.account_setup_fragment_container);
    if (fragment == null || !fragment.isVisible() || !fragment.handleBackPressed()) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // When the screen comes back to the foreground with no work left, it steps back at once.
    finishIfDone();
  }

  private void finishIfDone() {
    // Uses the base class's own Back, bypassing the fragments' handling, and only when no worker
    // is running or the current one is cancelled.
    if (isTopFragmentIgnored()) {
      if (setupFlow == null || setupFlow.isCancelled()) {
        super.onBackPressed();
      }
    }
  }

  @Override
  protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 1 comes from the certificate trust screen, 3 from the QQ setup screens and 4 from
    // the security screen; the base class still sees every result afterwards.
    switch (requestCode) {
      case 1:
        handleResultCode(resultCode);
        break;
      case 3:
        handleProgressResult(resultCode, data);
        break;
      case 4:
        handleAccountResult(resultCode, data);
        break;
      default:
    }
    super.handleActivityResult(requestCode, resultCode, data);
  }

  /**
   * Result 2 from the trust screen means the certificate was accepted, so validation restarts at
   * 50%; any other result goes back.
   */
  private void handleResultCode(int resultCode) {
    switch (resultCode) {
      case 2:
        showProgressAt(50);
        startValidation();
        break;
      default:
        onBackPressed();
        break;
    }
  }

  private void handleAuthResult(final AuthResult authResult) {
    if (authResult != null) {
      // && binds tighter than ||: the token updates the stored account when the token had expired,
      // or when config is non-null and is the very object previousConfig holds.
      boolean shouldUpdate = tokenExpired || config != null && config == previousConfig;
      boolean wasExpired = tokenExpired;
      // Cleared before branching so that a later auth result is not handled as an expired-token
      // refresh again.
      tokenExpired = false;
      if (shouldUpdate) {
        // The authenticator is looked up first by the stored user name, then by the account's
        // remote id when the name gives none.
        String emailAddress = account.getSettingsInfo().getUsername();
        OAuthAuthenticator authenticator = AccountLookup.findAuthenticator(emailAddress);
        if (authenticator == null) {
          authenticator = AccountLookup.findAuthenticator(account.getRemoteId());
        }
        account.createMessage(authResult.tokenType, authResult.accessToken,
            authResult.refreshToken, authResult.expiresIn, authenticator);
        // The requested scope is added when one was given, otherwise scope 3.
        if (isOAuthIncScope()) {
          AccountHelper.addAccountScopes(this, account.getRemoteId(), oauthIncScope);
        } else {
          AccountHelper.addAccountScopes(this, account.getRemoteId(), 3);
        }
        // Sync is restarted only for a refresh of an expired token, not for a scope-only update.
        if (wasExpired) {
          EldarenService.restartSync(account.getId().longValue());
        }
        if (googleIncOAuthForContact && account != null) {
          account.setEnabled(true);
        }

        // The existing account now holds the new token, so no validation runs and the screen
        // closes.
        finish();
      } else {
        // Builds a new config from the token for the chosen address. It is applied directly when
        // the address needs no confirmation, or from the email-change dialog otherwise.
        Function<String, Void> function = new Function<String, Void>() {
          private Void onEmailEntered(String email) {
            SetupActivity.this.email = email;
            AccountSettingsBuilder builder;
            // instanceof is also false for null, so a missing config starts a builder from null.
            if (SetupActivity.this.config instanceof Account2) {
              builder = new AccountSettingsBuilder(SetupActivity.this.config);
            } else {
              builder = new AccountSettingsBuilder((Account2) null);
            }

            builder.setDisplayName(SetupActivity.this.email);
            builder.setEmail(SetupActivity.this.email);
            builder.setUserId(SetupActivity.this.email);
            builder.setOAuthTokenType(authResult.tokenType);
            builder.setOAuthAccessToken(authResult.accessToken);
            builder.setOAuthRefreshToken(authResult.refreshToken);
            builder.setOAuthExpiresIn(authResult.expiresIn);
            previousConfig = SetupActivity.this.config;
            SetupActivity.this.config = builder;
            autoConfig = true;
            // The old worker is cancelled and a new one built, because createSetupFlow hands
            // email, password and autoLogin to the worker when it is created.
            if (setupFlow != null) {
              setupFlow.cancel();
              setupFlow = null;
            }
            setupFlow = createSetupFlow();
            showProgressAt(50);
            setupFlow.validate(config);
            return null;
          }

          @Override
          public Void apply(String input) {
            return onEmailEntered(input);
          }
        };
        // No confirmation is needed when the provider sent no address list, an empty one, or one
        // containing the typed address; otherwise the user picks from the list.
        if (authResult.emails == null || authResult.emails.isEmpty() || authResult.emails.contains(
            email)) {
          function.apply(email);
        } else {
          LoginDialogs.showOAuthEmailChangeDialog(this, authResult.emails, function);
        }
      }
    } else {
      finishIfDone();
    }
  }

  /**
   * Result of a QQ setup screen (request 3). Code 2 is a failure with an optional MailError, code
   * 1 a success carrying a config to validate here, and code 0 a cancel.
   */
  private void handleProgressResult(int resultCode, Intent data) {
    if (resultCode == 2) {
      // autoConfig is cleared, so the error report and dialogs treat this failure as a manual
      // setup.
      autoConfig = false;
      // The progress page may have been dropped while the QQ screen was in front;
      // showProgressAt(0) rebuilds it before the QQ screen's progress is applied.
      if (progressFragment == null) {
        showProgressAt(0);
      }
      int progress = data.getIntExtra("currentProgress", 0);
      progressFragment.setProgress(progress);
      Serializable error = data.getSerializableExtra("validateError");
      if (error != null) {
        handleError((MailError) error);
      } else {
        progressFragment.showError();
        // Without a MailError the failure is shown as a generic authentication failure.
        LoginDialogs.showErrorDialogWithBack(this, email, MailError.authFail());
      }
    } else if (resultCode == 1) {
      if (progressFragment == null) {
        showProgressAt(0);
      }
      int progress = data.getIntExtra("currentProgress", 0);
      progressFragment.setProgress(progress);
      Serializable config = data.getSerializableExtra("validateConfig");
      if (config != null) {
        this.config = (Account2) config;
        // The returned config is treated as auto-configured and validated by a fresh worker, so no
        // stale worker's callbacks mix in.
        autoConfig = true;
        if (setupFlow != null) {
          setupFlow.cancel();
          setupFlow = null;
        }
        setupFlow = createSetupFlow();
        setupFlow.validate(this.config);
      } else {
        progressFragment.showError();
        LoginDialogs.showErrorDialogWithBack(this, email, MailError.authFail());
      }
    } else if (resultCode == 0) {
      finishIfDone();
    }
  }

  /**
   * Result of the security screen, request 4. A missing id becomes -1. The result is acted on only
   * when the id resolves to the same account object this screen holds, and a lookup failure logs
   * and goes back.
   */
  private void handleAccountResult(int resultCode, Intent data) {
    // Cleared first so saveState records the worker's state again, whatever the outcome below.
    awaitingSecurityResult = false;
    long accountId = -1;
    if (data != null) {
      accountId = data.getLongExtra("ACCOUNT_ID", -1);
    }
    try {
      Folder account = MailStore.getInstance().getAccountById(accountId);
      // Identity check: a result for another account object leaves the current flow untouched.
      if (account == this.account) {
        switch (resultCode) {
          // Code 2: policy accepted, so the flow completes as a normal success.
          case 2:
            showProgressAt(100);
            onAccountReady(account);
            break;
          // Code 4: the account cannot meet the policy. The worker is stopped, the account's
          // callback is cleared and the unsupported dialog is shown.
          case 4:
            if (setupFlow != null) {
              setupFlow.cancel();
            }
            progressFragment.showError();
            account.setCallback((Folder.SimpleCallback) null);
            LoginDialogs.showSecurityUnsupportedDialog(this, account.getRemoteId());
            break;
          // Any other code stops the worker and only shows 100% without calling onAccountReady.
          default:
            if (setupFlow != null) {
              setupFlow.cancel();
            }
            showProgressAt(100);
            break;
        }
      }
    } catch (EntityException e) {
      Logger2.error(Logger2.LogCategory.POLICY,
          "Can not find account after enable policy security. account = %s", accountId);
      this.onBackPressed();
    }
  }

  /**
   * Marking the config as auto-configured makes startValidation send QQ addresses to the QQ setup
   * screen instead of validating here.
   */
  private void applyExternalConfig() {
    if (externalConfig != null) {
      autoConfig = true;
      config = externalConfig.buildEmailConfig();
      email = externalConfig.getEmailAddress();
      password = externalConfig.getRecvPassword();

      showProgressAt(50);
      startValidation();
    }
  }

  /**
   * Automatic setup from address and password. When an account with this address already exists,
   * the duplicate dialog must be confirmed first. A lookup that throws EntityException counts as
   * no existing account and starts the login right away.
   */
  @Override
  public void login(String emailAddress, String pwd, boolean immediately) {
    this.email = emailAddress;
    this.password = pwd;
    this.autoConfig = true;
    this.autoLogin = immediately;
    AnalyticsTracker.trackEvent(this, "setup_login_process", "auto_start");

    Runnable startLogin = new Runnable() {
      @Override
      public void run() {
        startAutoLogin();
      }
    };
    try {
      Folder account = MailStore.getInstance().getAccountByEmail(email);
      confirmDuplicateAccount(account, startLogin, null);
    } catch (EntityException e) {
      startLogin.run();
    }
  }

  @Override
  public void loginManually(String emailAddress, String pwd) {
    this.email = emailAddress;
    this.password = pwd;
    this.configGroup = null;
    this.config = null;
    this.autoConfig = false;

    showManualSetup(true);
  }

  @Override
  public void loginWithToken(String emailAddress, OAuthAuthenticator authenticator) {
    // Offline, only the Wi-Fi dialog is shown and the address is not stored.
    if (!NetworkStatusMonitor.getInstance().isConnected()) {
      showWifiSettingsDialog(null);
    } else {
      this.email = emailAddress;
      this.autoLogin = true;
      // An expired token belongs to an account that is already stored, so the duplicate check is
      // skipped and OAuth login opens directly.
      if (tokenExpired) {
        loginWithExistingToken(authenticator);
      } else {
        Runnable loginWithToken = new Runnable() {
          @Override
          public void run() {
            loginWithStoredToken();
          }
        };
        try {
          Folder account = MailStore.getInstance().getAccountByEmail(email);
          confirmDuplicateAccount(account, loginWithToken, null);
        } catch (EntityException e) {
          loginWithToken.run();
        }
      }
    }
  }

  @Override
  public void startQQLogin(String emailAddress, String authCode) {
    this.email = emailAddress;
    this.password = authCode;
    startActivityForResult(QQSetupActivity.createLoginIntent(this, email), 3);
    overridePendingTransition(0, 0);
  }

  @Override
  public void saveDraft(String emailAddress, String authCode) {
    this.email = emailAddress;
    this.password = authCode;
  }

  @Override
  public void verifyThenRun(final String emailAddress, Runnable cancel) {
    this.email = emailAddress;
    Runnable startEmailVerify = new Runnable() {
      @Override
      public void run() {
        startQQVerify();
      }
    };
    try {
      Folder account = MailStore.getInstance().getAccountByEmail(email);
      confirmDuplicateAccount(account, startEmailVerify, cancel);
    } catch (EntityException e) {
      startEmailVerify.run();
    }
  }

  @Override
  public String getEmail() {
    return email;
  }

  @Override
  public String getPassword() {
    return password;
  }

  @Override
  public boolean isOauthAccount() {
    return tokenExpired;
  }

  @Override
  public boolean isFirstAccount() {
    return firstAccount;
  }

  @Override
  public boolean isOAuthIncScope() {
    return oauthIncScope != -1;
  }

  @Override
  public Account2 getConfig(Protocol protocol) {
    if (config != null && config.getProtocol().equals(protocol)) {
      return config;
    }
    return configGroup != null ? configGroup.findByProtocol(protocol) : null;
  }

  @Override
  public Account2 getDefaultConfig(Protocol protocol) {
    return DefaultServers.buildSettings(protocol, email, password);
  }

  @Override
  public void onConfigSelected(Account2 config) {
    this.config = config;
    // A chosen config opens the Exchange page for EAS and the POP/IMAP page for anything else.
    showEasOrGenericPage();
  }

  @Override
  public AccountGroup getConfigGroup() {
    return configGroup;
  }

  @Override
  public void onProviderSelected(Account2 config) {
    this.config = config;
    showProgressAt(50);
    startValidation();
  }

  @Override
  public void onManualSelected() {
    // When the first primary candidate is EAS, it becomes the config and the Exchange page opens
    // with it (showFailureSetup(false)); otherwise the generic protocol selector opens.
    if (configGroup != null && configGroup.getPrimary() != null
        && configGroup.getPrimary().size() > 0 && ((Account2) configGroup.getPrimary().get(0))
        .getProtocol() == Protocol.EAS) {
      AnalyticsTracker.trackEvent(AppRuntime.getContext(),
          "setup_login_eas_domain",
          "multi_domain_choose_manual");
      config = (Account2) configGroup.getPrimary().get(0);
      showFailureSetup(false);
    } else {
      showManualSetup(false);
    }
  }

  @Override
  public boolean isNewAccount() {
    return false;
  }

  @Override
  public Account2 getCurrentConfig() {
    return config;
  }

  @Override
  public String getEmailAddress() {
    return email;
  }

  @Override
  public String getLoginPassword() {
    return password;
  }

  @Override
  public void saveAccount(Account2 config) {
    if (this.config != null) {
      config.copyFrom(this.config.getSettings());
      config.copyIncoming(this.config.getIncomingSettings());
      config.copyOutgoing(this.config.getOutgoingSettings());
      config.copyAuth(this.config.getAuthSettings());
    }
    this.config = config;
    this.email = config.getEmail();
    this.password = config.getSenderName();
    AnalyticsTracker.trackEvent(this, "setup_login_process", "manual_start");
    showProgressAt(50);
    startValidation();
  }

  /**
   * Final step after a successful login; requires account to be set. Reports the success, then
   * routes: from a widget with id 0 it only sets the activity result; with a widget id, for
   * example 7, it broadcasts the widget update and opens the account on a cleared task; otherwise
   * it opens the home screen.
   */
  @Override
  public void onProceed() {
    CloudConfigClient
        .reportLoginSuccess(autoConfig, email, account.getSettingsInfo());
    if (fromWidget) {
      if (appWidgetId == 0) {
        Intent intent = new Intent();
        intent.putExtra("extra_account", account.getId());
        setResult(RESULT_OK, intent);
      } else {
        Intent intent = new Intent();
        intent.putExtra("appWidgetId", appWidgetId);
        intent.putExtra("extra_account", account.getId());
        // -1 when the account has no inbox.
        intent.putExtra("extra_mailbox", account.getState() != null
            ? account.getState().getId2().longValue() : -1L);
        intent.setAction("com.eldaren.action.WIDGET_SETUP_FROM_BUTTON");
        sendBroadcast(intent);

        Intent viewEmailIntent = HomeIntents.accountIntent(this, account.getId().longValue());
        viewEmailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        viewEmailIntent.putExtra("EXTRA_NEW_ADD_ACCOUNT", true);
        startActivity(viewEmailIntent);
      }
    } else if (firstAccount) {
      HomeIntents.openAccount(this, account.getId().longValue());
    } else {
      HomeIntents.openNewAccount(this, account.getId().longValue());
    }
    finish();
  }

  @Override
  protected void applyFinishAnimation() {
    // The slide-back animation is used only for an added account opened on top of another screen
    // of this task.
    if (!firstAccount && !isTaskRoot()) {
      overridePendingTransition(R.anim.activity_slide_in_left,
          R.anim.activity_slide_out_right);
    }
  }

  @Override
  public int getProgress() {
    return progress;
  }

  @Override
  public void onCancel() {
    if (setupFlow != null) {
      setupFlow.cancel();
    }
  }

  /**
   * Builds a worker bound to the current email, password and autoLogin, with three listeners. The
   * login callback handles outcomes, the config callback handles lookup results, and the state
   * listener handles progress stages. Every callback that checks isFinishing does nothing once the
   * activity is closing.
   */
  private AccountLoginWorker createSetupFlow() {
    AccountLoginWorker worker = new AccountLoginWorker(email, password, autoLogin,
        new AccountLoginWorker.LoginCallback() {
          @Override
          public void onConfigNotFound(String loginEmail) {
          }

          // The address is already stored. Retry revalidates the current config, or restarts the
          // lookup when there is none; cancel stops the worker and may leave the screen.
          @Override
          public void onAccountExisted(Folder account) {
            if (!isFinishing()) {
              Runnable retry = new Runnable() {
                @Override
                public void run() {
                  if (setupFlow != null) {
                    if (config != null) {
                      setupFlow.validate(config);
                    } else {
                      setupFlow.start();
                    }
                  }
                }
              };
              Runnable cancel = new Runnable() {
                @Override
                public void run() {
                  if (setupFlow != null) {
                    setupFlow.cancel();
                  }
                  finishIfDone();
                }
              };
              confirmDuplicateAccount(account, retry, cancel);
            }
          }

          // Remote administration must be accepted before the worker continues; accepting resumes
          // it. An empty host is passed when no config is known.
          @Override
          public void onRemoteAdmin() {
            if (!isFinishing()) {
              String incomingHost = SetupActivity.this.config != null
                  ? SetupActivity.this.config.getIncomingHost() : "";
              LoginDialogs.showRemoteAdminDialog(SetupActivity.this, SetupActivity.this.email,
                  incomingHost,
                  new Runnable() {
                    @Override
                    public void run() {
                      if (setupFlow != null) {
                        setupFlow.resume();
                      }
                    }
                  });
            }
          }

          @Override
          public void onProvisionUnsupported(Folder account) {
            // Shows the error state and clears the account's callback before the dialog explaining
            // the policy cannot be met.
            progressFragment.showError();
            if (account != null) {
              account.setCallback((Folder.SimpleCallback) null);
            }
            LoginDialogs.showSecurityUnsupportedDialog(SetupActivity.this, email);
          }

          @Override
          public void onProvisionEnforced(Folder account) {
            if (!isFinishing()) {
              onAccountNeedsSecurity(account);
            }
          }

          @Override
          public void onFailure(MailError error) {
            if (!isFinishing()) {
              handleError(error);
            }
          }

          @Override
          public void onSuccess(Folder account) {
            if (!isFinishing()) {
              onAccountReady(account);
              // Cleared after onAccountReady so a later finishIfDone treats the flow as idle.
              setupFlow = null;
            }
          }
        });
    worker.setConfigListener(new AccountLoginWorker.ConfigCallback() {
      @Override
      public void onConfigFound(String emailAddress, Account2 config,
          OAuthAuthenticator authenticator) {
        if (!isFinishing()) {
          SetupActivity.this.config = config;
          progressFragment.showError();
          setupFlow.cancel();
          loginWithExistingToken(authenticator);
        }
      }

      @Override
      public void onConfigGroupSelect(String emailAddress, AccountGroup configGroup) {
        if (!isFinishing()) {
          SetupActivity.this.configGroup = configGroup;
          showProviderPage();
        }
      }

      @Override
      public void onNoConfig(String emailAddress) {
        if (!isFinishing()) {
          FeatureSet features = FeatureRegistry.getFeatureSet();
          OAuthAuthenticator authenticator = AccountLookup.findAuthenticator(SetupActivity.this.email);
          // && binds tighter than ||: a restricted feature set, or enabled features with an OAuth
          // authenticator for the address, ends in the no-config error; any other case opens the
          // manual protocol page.
          if (features.isRestricted() || features.isEnabled() && authenticator != null) {
            showNoConfigError();
          } else {
            showManualSetup(true);
          }
        }
      }

      private void showNoConfigError() {
        progressFragment.showError();
        LoginDialogs.showErrorDialogWithBack(SetupActivity.this, email, MailError.noConfig());
      }

      // A single config was chosen from the group, so validation follows, or the QQ setup screen
      // for QQ addresses.
      @Override
      public void onConfigGroupFound(String emailAddress, Account2 config,
          AccountGroup configGroup) {
        if (!isFinishing()) {
          SetupActivity.this.configGroup = configGroup;
          SetupActivity.this.email = emailAddress;
          SetupActivity.this.config = config;
          startValidation();
        }
      }
    });
    worker.setStateListener(new AccountLoginWorker.StateListener() {
      @Override
      public void onStateChanged(AccountLoginWorker.LoginState state) {
        if (!isFinishing()) {
          // Maps worker stages to progress: START to 20, CONFIG to 50, VALIDATE to 95 and SUCCESS
          // to 100, each with its own status text in updateProgress; FAIL only shows the error
          // state.
          switch (state) {
            case START:
              updateProgress(20);
              break;
            case CONFIG:
              updateProgress(50);
              break;
            case VALIDATE:
              updateProgress(95);
              break;
            case SUCCESS:
              updateProgress(100);
              break;
            case FAIL:
              progressFragment.showError();
              break;
            default:
              break;
          }
        }
      }
    });

    return worker;
  }

  /**
   * Shared success path for the worker and the security screen: clears the duplicate-credential
   * memory, stamps the sync time, loads filters and starts the data sync.
   */
  private void onAccountReady(Folder account) {
    lastDuplicateEmail = null;
    lastDuplicatePassword = null;
    this.account = account;
    this.account.setSyncTime(System.currentTimeMillis());
    FilterManager2.INSTANCE.ensureLoaded();

    prepareData(this.account);
  }

  /**
   * Saves the account with the sync time just set, and starts its sync, so the home screen that
   * onProceed opens finds its mailboxes filling. An account that came through the security screen
   * has no folder list yet (its folder sync waited for the policy): that comes first.
   */
  private void prepareData(final Folder account) {
    account.refresh();
    if (account.getState() != null) {
      account.syncAll();
    } else {
      account.syncFolders(new TaskListener.EmptyTaskListener() {
        @Override
        public void onFinished(Task task, Task.TaskResult result) {
          // Removes itself so the full sync starts once per folder-sync task.
          task.removeListener(this);
          account.syncAll();
        }
      });
    }
  }

  /**
   * The account exists but must accept a security policy first; handleAccountResult continues the
   * flow when request 4 returns.
   */
  private void onAccountNeedsSecurity(Folder account) {
    lastDuplicateEmail = null;
    lastDuplicatePassword = null;
    this.account = account;
    Intent intent = AccountSecurityActivity
        .createIntent(this, this.account.getId().longValue(), null, false, false);
    startActivityForResult(intent, 4);
    awaitingSecurityResult = true;
  }

  /**
   * Reports real errors to the cloud config client with the current config's rule, then shows one
   * dialog chosen by error code. No dialog is shown while finishing. Being offline overrides every
   * code with the Wi-Fi dialog, whose button goes back.
   */
  private void handleError(MailError error) {
    if (error.isError()) {
      CloudConfigClient
          .reportLoginFailure(autoConfig, error.getErrorCode(),
              this.getString(LoginDialogs.getErrorMessageId(error.getErrorCode())),
              email, config.toRule());
    }
    if (!isFinishing()) {
      progressFragment.showError();
      if (!NetworkStatusMonitor.getInstance().isConnected()) {
        showWifiSettingsDialog(new DismissDialogListener());
      } else {
        int errorCode = error.getErrorCode();
        switch (errorCode) {
          // -2: an OAuth login is needed. With a known authenticator and an ErrorCodeException
          // cause, the dialog offers OAuth login (-1) or going back (-3); otherwise a plain error
          // dialog goes back.
          case -2: {
            final OAuthAuthenticator authenticator = AccountLookup.findAuthenticator(email);
            if (authenticator != null && error.getCause() instanceof ErrorCodeException) {
              ErrorCodeException exception = (ErrorCodeException) error.getCause();
              LoginDialogs.showOAuthNeededDialog(this, email, error, exception,
                  new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int which) {
                      switch (which) {
                        case -3:
                          onBackPressed();
                          break;
                        case -1:
                          if (setupFlow != null) {
                            setupFlow.cancel();
                          }
                          loginWithExistingToken(authenticator);
                          break;
                        default:
                          break;
                      }
                    }
                  });
            } else {
              LoginDialogs.showErrorDialogWithBack(this, email, error);
            }
            break;
          }
          // -1: untrusted certificate. A CertificateVerifyException cause opens the trust screen
          // as request 1, whose result handleResultCode reads; without one, a dialog whose button
          // goes back.
          case -1: {
            Intent intent = null;
            if (error.getCause() instanceof CertificateVerifyException) {
              CertificateVerifyException exception = (CertificateVerifyException) error.getCause();
              intent = TrustCertificateActivity.createTrustIntent(this, exception);
            }
            if (intent != null) {
              startActivityForResult(intent, 1);
              overridePendingTransition(0, 0);
            } else {
              LoginDialogs.showUntrustedCertificateDialog(this, email, error,
                  new DismissDialogListener());
            }
            break;
          }
          case 11:
            LoginDialogs.showImapPopNotAllowedDialog(this, email, error);
            break;
          case 12:
            // 12: the server protocol is disabled. The positive button (-1) leads to manual setup
            // only for auto-configured attempts; every other button goes back.
            if (error.getCause() instanceof AccountLoginException) {
              LoginDialogs.showServerDisabledDialog(
                  this,
                  email,
                  error,
                  autoConfig,
                  new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int which) {
                      switch (which) {
                        case -3:
                        case -2:
                          onBackPressed();
                          break;
                        case -1:
                          if (autoConfig) {
                            showManualSetup(true);
                          } else {
                            onBackPressed();
                          }
                          break;
                        default:
                      }
                    }
                  }
              );
            } else {
              LoginDialogs.showErrorDialogWithBack(this, email, error);
            }
            break;
          case 13:
            LoginDialogs.showRefreshTokenFailDialog(this, email, error);
            break;
          case 101:
            LoginDialogs.showWrongCertificateDialog(this, email, error, autoConfig,
                new Runnable() {
                  @Override
                  public void run() {
                    showEasOrGenericPage();
                  }
                });
            break;
          // 104: wrong user or password. On the first failure the dialog's action opens manual
          // setup and the credentials are remembered. A repeat with the same address and password
          // opens the Exchange page instead for an EAS config.
          case 104:
            if (email.equalsIgnoreCase(lastDuplicateEmail)
                && TextUtils.equals(password, lastDuplicatePassword)) {
              LoginDialogs.showUserPasswordDialog(this, email, error, autoConfig,
                  new Runnable() {
                    @Override
                    public void run() {
                      if (SetupActivity.this.config.getProtocol() == Protocol.EAS) {
                        showFailureSetup(true);
                      } else {
                        showManualSetup(true);
                      }
                    }
                  });
            } else {
              lastDuplicateEmail = email;
              lastDuplicatePassword = password;
              LoginDialogs.showUserPasswordDialog(this, email, error, autoConfig,
                  new Runnable() {
                    @Override
                    public void run() {
                      showManualSetup(true);
                    }
                  });
            }
            break;
          case 105:
          // 105 and 106: authentication refused; the dialog gets a help URL for the address's
          // domain and protocol, and its action opens manual setup.
          case 106: {
            String helpUrl = HelpUrls.getHelpUrl(EmailAddress.getDomain(config.getEmail()),
                config.getProtocol());
            LoginDialogs.showAuthFailDialog(this, email, error, autoConfig,
                helpUrl, new Runnable() {
                  @Override
                  public void run() {
                    showManualSetup(true);
                  }
                });
            break;
          }
          case 200:
          case 201:
          case 203: {
            // Folder-sync failures: 201 and 203 offer a retry, 200 does not. Example: error 200
            // gives enableRetry false.
            boolean enableRetry = errorCode != 200;
            LoginDialogs.showFolderSyncDialog(this, email, error, error.getCause(), autoConfig,
                enableRetry, new BackOrRetryDialogListener());
            break;
          }
          case 202:
            LoginDialogs.showInboxNotFoundDialog(this, email, error, autoConfig);
            break;
          // Unknown codes get the generic system-error dialog with manual setup, back and retry
          // buttons.
          default:
            LoginDialogs.showSystemErrorDialog(this, email, error, error.getCause(), autoConfig,
                new BackOrRetryDialogListener());
            break;
        }
      }
    }
  }

  /**
   * Clears both config and configGroup so the new worker's start() looks the address up from
   * scratch.
   */
  private void restartSetupFlow() {
    configGroup = null;
    config = null;
    if (setupFlow != null) {
      setupFlow.cancel();
    }
    setupFlow = createSetupFlow();
    setupFlow.start();
  }

  private void startValidation() {
    // Auto-configured QQ addresses go to the QQ setup screen; anything else is validated here by
    // the existing worker, or a new one. Example: a QQ address after the automatic login goes to
    // the QQ screen, the same address from the manual pages is validated here.
    if (!autoConfig || !SetupUtils.isQqEmail(email)) {
      if (setupFlow == null) {
        setupFlow = createSetupFlow();
      }
      setupFlow.validate(config);
    } else {
      if (setupFlow != null) {
        setupFlow.cancel();
      }
      startQQSetupForLogin();
    }
  }

  private void startQQSetupForLogin() {
    // Hands the current progress, and the water animation offset (-1 for other fragments), to the
    // QQ screen so its progress can pick up from here.
    int currentProgress = progressFragment.getCurrentProgress();
    int faroutOffset = -1;
    if (progressFragment instanceof WaterProgressFragment) {
      faroutOffset = ((WaterProgressFragment) progressFragment).getFaroutWaterOffset();
    }
    startActivityForResult(
        QQSetupActivity.createSetupIntent(this, email, configGroup, currentProgress, faroutOffset),
        3);
    overridePendingTransition(0, 0);
  }

  private void startAutoLogin() {
    hideKeyboard();
    if (!NetworkStatusMonitor.getInstance().isConnected()) {
      showWifiSettingsDialog(null);
    } else {
      showProgressAt(0);
      restartSetupFlow();
    }
  }

  /**
   * The flag is passed to the selector as setAutoValidated; autoConfig is cleared so later errors
   * and reports count as manual setup.
   */
  private void showManualSetup(boolean isErrorIntent) {
    autoConfig = false;
    ProtocolSelectorFragment fragment = new ProtocolSelectorFragment();
    fragment.setAutoValidated(isErrorIntent);
    commitFragmentOptions(R.id.account_setup_fragment_container, fragment, "", true, false);
    pushTrack(fragment.getClassName());
  }

  /**
   * Opens the Exchange page with the given flag and clears autoConfig, so it counts as manual
   * setup.
   */
  private void showFailureSetup(boolean isEas) {
    autoConfig = false;
    ExchangeSetupFragment fragment = new ExchangeSetupFragment(isEas);
    commitFragmentOptions(R.id.account_setup_fragment_container, fragment, "", true, true);
    pushTrack(fragment.getClassName());
  }

  private void showProviderPage() {
    ServerConfigSelectorFragment fragment = new ServerConfigSelectorFragment();
    commitFragmentOptions(R.id.account_setup_fragment_container, fragment, "", true, false);
    pushTrack(fragment.getClassName());
  }

  /**
   * Needs a non-null config; EAS goes to the Exchange page, every other protocol to the POP/IMAP
   * page.
   */
  private void showEasOrGenericPage() {
    BaseServerSetupFragment fragment = null;
    if (config.getProtocol() == Protocol.EAS) {
      fragment = new ExchangeSetupFragment(true);
    } else {
      fragment = new PopImapSetupFragment();
    }
    commitFragmentOptions(R.id.account_setup_fragment_container, fragment, "", true, true);
    pushTrack(fragment.getClassName());
  }

  /**
   * Makes the progress fragment the container's page if it is not already, restarts its bar from
   * 0, then moves to the given stage.
   */
  private void showProgressAt(final int progress) {
    if (progressFragment == null) {
      progressFragment = new WaterProgressFragment();
    }
    BaseFragment f =
        (BaseFragment) getSupportFragmentManager()
            .findFragmentById(R.id.account_setup_fragment_container);
    if (f != progressFragment) {
      commitFragmentOptions(R.id.account_setup_fragment_container, progressFragment, "", true,
          false);
    }
    progressFragment.setProgress(0);
    updateProgress(progress);
  }

  /**
   * If no progress page is attached, a new one is seeded with the previous stage and shown before
   * the stage changes. Only 20, 50, 95 and 100 change the status text; 100 also shows the complete
   * state, and other values such as 0 keep the current text.
   */
  private void updateProgress(int progress) {
    if (progressFragment == null) {
      progressFragment = new WaterProgressFragment();
      progressFragment.setProgress(this.progress);
      commitFragmentOptions(R.id.account_setup_fragment_container, progressFragment, "", true,
          false);
    }
    this.progress = progress;
    progressFragment.syncProgress();
    switch (progress) {
      case 20:
        progressFragment.setStatusText(getString(R.string.account_setup_phase_get_provider));
        break;
      case 50:
        progressFragment.setStatusText(getString(R.string.account_setup_phase_validate));
        break;
      case 95:
        progressFragment.setStatusText(getString(R.string.account_setup_phase_folder_sync));
        break;
      case 100:
        progressFragment.showComplete();
        progressFragment.setStatusText(getString(R.string.account_setup_phase_login_success));
        break;
      default:
        break;
    }
  }

  /**
   * Reuses a token config only when an earlier OAuth result built it (an AccountSettingsBuilder)
   * for this same address and an authenticator is known. Otherwise the lookup starts over at 0%.
   */
  private void loginWithStoredToken() {
    OAuthAuthenticator authenticator = null;
    if (config instanceof AccountSettingsBuilder) {
      if (TextUtils.equals(email, config.getEmail())) {
        authenticator = AccountLookup.findAuthenticator(config.getEmail());
      }
    }
    if (authenticator != null) {
      AnalyticsTracker.trackEvent(this, OAuthLoginActivity.getLoginTag(authenticator),
          "login_token_exist");
      showProgressAt(50);
      startValidation();
    } else {
      showProgressAt(0);
      restartSetupFlow();
    }
  }

  private void loginWithExistingToken(OAuthAuthenticator authenticator) {
    // Does nothing unless the authenticator exists and is initialized. The result comes back
    // through startWithOAuthToken and onNewIntent, not as an activity result.
    if (authenticator != null && authenticator.isInitialized()) {
      AnalyticsTracker.trackEvent(this, OAuthLoginActivity.getLoginTag(authenticator),
          "login_token_exist");
      startActivity(
          OAuthLoginActivity.createLoginIntent(this, email, authenticator.getClass(), oauthIncScope,
              config));
    }
  }

  private void startQQVerify() {
    startActivityForResult(QQSetupActivity.createAuthCodeIntent(this, email), 3);
    overridePendingTransition(0, 0);
  }

  private void showWifiSettingsDialog(BaseDialog.DialogClickListener listener) {
    // No dialog is shown once the activity's destroyed flag is set.
    if (!destroyed) {
      WifiSettingsDialog.newInstance(true, listener)
          .showInActivity(this);
    }
  }

  private void confirmDuplicateAccount(final Folder account,
      final Runnable onConfirm, final Runnable onCancel) {
    AnalyticsTracker
        .trackEvent(this, "setup_login_process", "dlg_duplicated_account_show");
    BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
      @Override
      public void onButtonClick(BaseDialog dialog, int which) {
        // The analytics labels tell the buttons apart: -2 is cancel, -3 is dismissing the dialog,
        // -1 is confirm; both cancel paths run onCancel when one is given.
        switch (which) {
          case -2:
            AnalyticsTracker.trackEvent(SetupActivity.this,
                "setup_login_process",
                "dlg_duplicated_account_click_cancel");
            if (onCancel != null) {
              onCancel.run();
            }
            break;
          case -3:
            AnalyticsTracker.trackEvent(SetupActivity.this,
                "setup_login_process",
                "dlg_duplicated_account_back");
            if (onCancel != null) {
              onCancel.run();
            }
            break;
          case -1:
            AnalyticsTracker.trackEvent(SetupActivity.this,
                "setup_login_process",
                "dlg_duplicated_account_click_confirm");
            // Confirming does not run onConfirm directly; it sets a callback on the existing
            // account. Only its onSuccess continues the login, while onFailure shows the
            // delete-account failure toast with the account's name.
            account.setCallback(new Folder.SimpleCallback() {
              @Override
              public void onFailure() {
                ToastManager.show(getString(R.string.setting_delete_account_failure,
                    account.getName()));
              }

              @Override
              public void onSuccess() {
                if (onConfirm != null) {
                  onConfirm.run();
                }
              }
            });
            break;
          default:
        }
      }
    };
    new InfoDialog().setMessageResId(R.string.account_duplicate_dlg_message_fmt)
        .setPositiveButton(R.string.dialog_positive_label, listener)
        .setNegativeButton(R.string.dialog_negative_label, listener)
        .setCancelListener(listener)
        .showInActivity(this);
  }

  /**
   * Goes back on any button of the dialog.
   */
  private class DismissDialogListener implements BaseDialog.DialogClickListener {
    @Override
    public void onButtonClick(BaseDialog dialog, int which) {
      onBackPressed();
    }
  }

  /**
   * -2 opens manual setup, -3 goes back, and -1 retries validation with the current config from an
   * empty bar.
   */
  private class BackOrRetryDialogListener implements BaseDialog.DialogClickListener {
    @Override
    public void onButtonClick(BaseDialog dialog, int which) {
      switch (which) {
        case -2:
          showManualSetup(true);
          break;
        case -3:
          onBackPressed();
          break;
        case -1:
          progressFragment.setProgress(0);
          startValidation();
          break;
        default:
      }
    }
  }

  /**
   * Hides the soft keyboard and clears focus only when the input method is active and some view
   * has focus.
   */
  private void hideKeyboard() {
    InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity
        .INPUT_METHOD_SERVICE);
    // check if no view has focus:
    View v = this.getCurrentFocus();
    if (inputManager.isActive() && v != null) {
      inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager
          .HIDE_NOT_ALWAYS);
      v.clearFocus();
    }
  }
}
