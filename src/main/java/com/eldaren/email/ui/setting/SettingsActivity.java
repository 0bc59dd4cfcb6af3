/*
 * Hosts the settings screens in one fragment container and acts as the callback target for the
 * fragments it shows. Navigation methods commit a new fragment and record its class name with
 * pushTrack. The selected account is kept in `account`, and most account-level callbacks read it.
 * Saving server settings shows a cancelable progress dialog and runs a light fetch with
 * `accountConfig`. The fetch listener then shows certificate, login, policy or network dialogs, or
 * copies the validated settings back and returns. The event listener is registered in onStart and
 * removed in onStop, and only provision-status events for the current account get through.
 */
package com.eldaren.email.ui.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.eldaren.himail.R;

import com.google.common.base.Preconditions;
import com.eldaren.email.account.Account2;
import com.eldaren.email.event.Event;
import com.eldaren.email.event.EventFilter;
import com.eldaren.email.event.EventListener;
import com.eldaren.email.event.EventManager;
import com.eldaren.email.event.ProvisionStatusChangedEvent;
import com.eldaren.email.exception.AccountLoginException;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.event.EventListenerAdapter;
import com.eldaren.email.sync.event.Lifecycle;
import com.eldaren.email.sync.event.MailError;
import com.eldaren.email.sync.event.FetchConfig;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.policy.AccountSecurityActivity;
import com.eldaren.email.registry.AccountLookup;
import com.eldaren.email.send.ErrorCodeException;
import com.eldaren.email.service.EldarenService;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.dialog.ProgressDialog;
import com.eldaren.email.ui.dialog.WifiSettingsDialog;
import com.eldaren.email.ui.setting.folder.EditFolderContract;
import com.eldaren.email.ui.setting.folder.EditFolderFragment;
import com.eldaren.email.ui.setting.folder.EditFolderPresenterImpl;
import com.eldaren.email.ui.setting.unitedinbox.UnitedInboxFragment;
import com.eldaren.email.ui.setting.smime.SMIMEActivity;
import com.eldaren.email.ui.setting.swipe.SwipeSettingsFragment;
import com.eldaren.email.ui.setting.vacation.OutOfOfficeFragment;
import com.eldaren.email.ui.setting.vacation.VacationContract;
import com.eldaren.email.ui.setting.vacation.VacationPresenter;
import com.eldaren.email.ui.setup.BaseServerSetupFragment;
import com.eldaren.email.ui.setup.ExchangeSetupFragment;
import com.eldaren.email.ui.setup.LoginDialogs;
import com.eldaren.email.ui.setup.PopImapSetupFragment;
import com.eldaren.email.ui.setup.SetupActivity;
import com.eldaren.email.ui.setup.TrustCertificateActivity;
import com.eldaren.email.ui.share.ShareDialog;
import com.eldaren.email.ui.subscribe.SubscribeActivity;
import com.eldaren.email.ui.writer.ComposeLauncher;
import com.eldaren.email.accountsetup.AccountHelper;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.ActivityTask;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ToastManager;

import java.util.List;

public class SettingsActivity extends BaseActivity implements EventListener,
        AccountSettingsFragment.AccountSettingsPresenter, EditFolderFragment.PresenterFactory,
        OutOfOfficeFragment.PresenterFactory, SettingsFragment.SettingsCallback,
        NotificationSettingsFragment.RingtoneSelectListener, SyncFolderFragment.SyncFolderCallback,
        BaseServerSetupFragment.ServerSetupHost {
    /**
     * The account whose settings are open. It is set in onAccountSelected or restoreState and
     * cleared when that same instance is deleted. It may be null, and account-level callbacks read
     * it without a null check.
     */
    private Folder account;
    /**
     * The edited server configuration waiting to be checked. prepareData does nothing while it is
     * null, so saveAccount must set it first.
     */
    private Account2 accountConfig;
    /**
     * The running check fetch. prepareData cancels any earlier one before replacing it, and onStop
     * or the progress dialog's cancel button can also stop it.
     */
    private Lifecycle syncTask;
    /**
     * Created lazily by getFilter and then reused for every later call.
     */
    private EventFilter statusEvent;
    /**
     * One-shot flag from the launch intent. initFragment clears it after opening the attachment
     * screen, so a second initFragment call does not push that screen again.
     */
    private boolean clearAttachment;
    /**
     * Shared by the delete, save and policy flows. Each flow replaces it with a new dialog, and
     * the listeners dismiss whichever one is current.
     */
    ProgressDialog progressDialog;

    {
        className = "SET";
    }

    /**
     * Stores the caller's breadcrumb under "activityTrack" so the activity trail continues from
     * the launching screen.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("activityTrack", Breadcrumb.forContext(context));
        return intent;
    }

    /**
     * Same intent as createIntent, plus a flag that makes initFragment stack the clear-attachment
     * screen on top of the main settings list.
     */
    public static Intent createClearAttachmentIntent(Context context) {
        Intent intent = createIntent(context);
        intent.putExtra("clear_attachment", true);
        return intent;
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.setting_activity);
    }

    @Override
    protected void resolveIntent(Intent intent) {
        clearAttachment = intent.getBooleanExtra("clear_attachment", false);
    }

    /**
     * Only the account id is saved. restoreState looks the account up again from MailStore instead
     * of keeping an object reference.
     */
    @Override
    protected void saveState(Bundle outState) {
        if (null != account) {
            outState.putLong("accountId", account.getId2());
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // If no id was saved, -1 is used. An unknown id makes getAccount throw EntityException,
        // which the catch below handles.
        long accountId = savedInstanceState.getLong("accountId", -1);
        try {
            account = MailStore.getInstance().getAccount(accountId);
        } catch (EntityException e) {
            // If other accounts still exist, `account` stays null and the settings list is shown.
            // If none exist, first-account setup is started.
            if (MailStore.getInstance().getAccountCount() > 0) {
                // account deleted
            } else {
                SetupActivity.startFirstAccount(this);
            }
        }
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initFragment() {
        SettingsFragment fragment = new SettingsFragment();
        // This tag is how deleteAccount later finds the list fragment to call updateViews after an
        // account is removed.
        commitFragmentOptions(R.id.account_settings_fragment_container, fragment, "jade_settings_fragment_tag", true,
                false);
        pushTrack(fragment.getClassName());
        if (clearAttachment) {
            clearAttachment = false;
            ClearAttachmentFragment attachmentFragment = new ClearAttachmentFragment();
            commitFragmentOptions(R.id.account_settings_fragment_container, attachmentFragment, "", true, false);
            pushTrack(attachmentFragment.getClassName());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here is paired with removeListener in onStop, so onEvent fires only while
        // the activity is started.
        EventManager.getInstance().addListener(this);
        refreshAccount();
    }

    @Override
    protected void onStop() {
        // Stops a check that is still running, so its listener does not show dialogs after the
        // activity is no longer visible.
        if (syncTask != null && !syncTask.isFinished()) {
            syncTask.cancel();
        }
        if (progressDialog != null && progressDialog.isShowingDialog()) {
            progressDialog.dismiss();
        }
        EventManager.getInstance().removeListener(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(
                R.id.account_settings_fragment_container);
        // The visible fragment gets the first chance to consume Back. The default behaviour runs
        // only if there is no fragment, it is not attached, or it declines.
        if (fragment == null || !fragment.attached || !fragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onAbout() {
        AboutActivity.start(this);
    }

    @Override
    public void onShare() {
        ShareDialog.newInstance(this).showInActivity(this);
    }

    @Override
    public void onSwipeSettings() {
        SwipeSettingsFragment fragment = new SwipeSettingsFragment();
        commitFragmentOptions(R.id.account_settings_fragment_container, fragment, "", true, true);
        pushTrack(fragment.getClassName());
    }

    @Override
    public void onNotification() {
        NotificationSettingsFragment fragment = new NotificationSettingsFragment();
        commitFragmentOptions(R.id.account_settings_fragment_container, fragment, "", true, true);
        pushTrack(fragment.getClassName());
    }

    @Override
    public void onAccountsEmpty() {
        SetupActivity.startFirstAccount(this);
        finish();
    }

    @Override
    public void onNetwork() {
        NetworkSettingsFragment fragment = new NetworkSettingsFragment();
        commitFragmentOptions(R.id.account_settings_fragment_container, fragment, "", true, true);
        pushTrack(fragment.getClassName());
    }

    @Override
    public void onSubscribe() {
        SubscribeActivity.launch(this);
    }

    @Override
    public void onClearAttachment() {
        ClearAttachmentFragment fragment = new ClearAttachmentFragment();
        commitFragmentOptions(R.id.account_settings_fragment_container, fragment, "", true, true);
        pushTrack(fragment.getClassName());
    }

    @Override
    public void onUniteInbox() {
        UnitedInboxFragment fragment = UnitedInboxFragment.newInstance();
        commitFragmentOptions(R.id.account_settings_fragment_container, fragment, "", true, true);
        pushTrack(fragment.getClassName());
    }

    @Override
    public void onFeedback() {
        // Uses the store's default account, not the selected one, as the sender for feedback.
        ComposeLauncher.startFeedback(this, MailStore.getInstance().getDefaultAccount().getId2());
    }

    @Override
    public void onAddAccount() {
        SetupActivity.startSetup(this);
    }

    @Override
    public void onAccountSelected(Folder folder) {
        // When this check returns true, the account is not opened. The security-needed dialog is
        // shown instead, and `account` is left unchanged.
        if (com.eldaren.email.contact.AccountHelper.isSupportedAccount(folder)) {
            showSecurityNeededDialog(folder);
        } else {
            // Stored before the fragment is committed, because AccountSettingsFragment reads it
            // back through getAccount.
            this.account = folder;
            AccountSettingsFragment fragment = new AccountSettingsFragment();
            commitFragmentOptions(R.id.account_settings_fragment_container, fragment, "account_settings_fragment_tag",
                    true, true);
            pushTrack(fragment.getClassName());
        }
    }

    @Override
    public void openSyncFolders() {
        SyncFolderFragment fragment = new SyncFolderFragment();
        commitFragmentOptions(R.id.account_settings_fragment_container, fragment, "", true, true);
        pushTrack(fragment.getClassName());
    }

    @Override
    public Folder getAccount() {
        return account;
    }

    @Override
    public void onSelectionChanged(List<Message2> selection, List<Message2> unSelection) {
        // Only mailboxes in the selection that do not sync yet are switched on. Every mailbox in
        // the unselection is switched off, whatever its state.
        for (Message2 message : selection) {
            if (!message.isSyncEnabled()) {
                message.setSyncEnabled(true);
            }
        }

        for (Message2 message : unSelection) {
            message.setSyncEnabled(false);
        }
    }

    @Override
    public void openServerSettings() {
        BaseServerSetupFragment setupFragment;
        // Needs a non-null selected account. EAS accounts get the Exchange setup form and all
        // others get the POP/IMAP form. Both call back into saveAccount and the other
        // ServerSetupHost methods.
        if (account.getSettingsInfo().isEas()) {
            setupFragment = new ExchangeSetupFragment(true);
        } else {
            setupFragment = new PopImapSetupFragment();
        }
        commitFragmentOptions(R.id.account_settings_fragment_container, setupFragment, "server_config_fragment_tag",
                true, true);
        pushTrack(setupFragment.getClassName());
    }

    @Override
    public void openSmime(Folder account) {
        AnalyticsTracker.trackEvent(this, "smime_settings", "from_settings");
        startActivity(SMIMEActivity.createIntent(this, account.getId2()));
    }

    @Override
    public void deleteAccount(Folder account) {
        // Deleting from the account settings page passes back=true, so on success the page is
        // popped back to the list.
        deleteAccount(account, true);
    }

    @Override
    public void onRefresh() {
        refreshAccount();
    }

    /**
     * Returns quietly if the account is no longer in the store. Otherwise it shows a progress
     * dialog and registers a callback on the account that reports the outcome. Synchronized so
     * that two calls for the same screen cannot interleave their dialog setup.
     */
    private synchronized void deleteAccount(final Folder account2, final boolean back) {
        try {
            MailStore.getInstance().getAccount(account2.getId2());
        } catch (EntityException e) {
            return;
        }
        progressDialog = new ProgressDialog();
        progressDialog.showInActivity(this);
        account2.setCallback(new Folder.SimpleCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The success path runs on the UI thread and does nothing once the
                        // activity is finishing, so no fragments or dialogs are touched after
                        // teardown.
                        if (!isFinishing()) {
                            // Compared by identity, so `account` is cleared only when the deleted
                            // instance is the one on screen.
                            if (account == account2) {
                                account = null;
                            }
                            if (MailStore.getInstance().getAccounts().size() > 0) {
                                progressDialog.dismiss();
                                // back=true pops the current page. back=false, used by the
                                // security-needed dialog, stays on the list and refreshes it in
                                // place.
                                if (back) {
                                    onBackPressed();
                                } else {
                                    SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager()
                                            .findFragmentByTag("jade_settings_fragment_tag");
                                    if (fragment != null) {
                                        fragment.updateViews();
                                    }
                                }
                            } else {
                                // With no accounts left, it starts first-account setup as a new
                                // task, clears the existing task, and finishes this activity.
                                Intent intent = SetupActivity.createFirstAccountIntent(AppRuntime.getContext());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                finish();
                            }
                            ToastManager.show(String.format(
                                    getResources().getString(R.string.setting_delete_account_success),
                                    account2.getDisplayName()));
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                // Only the dismissal is posted to the UI thread. The failure toast below is shown
                // straight from the callback.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowingDialog()) {
                            progressDialog.dismiss();
                        }
                    }
                });
                ToastManager.show(String.format(
                        getResources().getString(R.string.setting_delete_account_failure),
                        account2.getDisplayName()));
            }
        });

    }

    @Override
    public boolean isNewAccount() {
        return true;
    }

    @Override
    public Account2 getCurrentConfig() {
        // Returns a copy of the account's settings with the display name set to the account's
        // remote id. The setup fragment can edit this copy without changing the live settings.
        Account2 account = new Account2().copyFrom(this.account.getSettingsInfo());
        account.setDisplayName(this.account.getRemoteId());
        return account;
    }

    @Override
    public String getLoginPassword() {
        return account.getRemoteId();
    }

    @Override
    public String getEmailAddress() {
        return account.getSettingsInfo().getUsername();
    }

    @Override
    public void saveAccount(Account2 accountConfig) {
        // Carries four current account states into the incoming config so saving server settings
        // does not reset them. A config saved with no selected account keeps its own values.
        if (account != null) {
            accountConfig.setEnabled(account.isRunning());
            accountConfig.setSyncEnabled(account.isEmptyState());
            accountConfig.setPushAllowed(account.isLocal());
            accountConfig.setNotifyOnReceive(account.isSyncable());
        }
        this.accountConfig = accountConfig;
        // The dialog must exist before prepareData, because every fetch listener callback
        // dismisses it.
        initToolbarAndStatus();
        prepareData();
    }

    private void initToolbarAndStatus() {
        // A new dialog is made on each call. Cancelling it also cancels the running check.
        progressDialog = new ProgressDialog();
        progressDialog.setCancelable(true);
        progressDialog.setCancelListener(new BaseDialog.DialogClickListener() {

            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                if (null != syncTask) {
                    syncTask.cancel();
                }
            }
        });
        progressDialog.showInActivity(this);
    }

    private void prepareData() {
        if (accountConfig != null) {
            if (syncTask != null) {
                syncTask.cancel();
            }

            // Captured before the sync starts so onLoginSuccess can tell whether the server
            // reported a different address.
            final String oldEmail = this.account.getRemoteId();
            // Only validates the connection: body, attachment and flag fetching are turned off,
            // and the remote-admin check is skipped.
            syncTask = MailStore.getInstance().startFetch(
                    new FetchConfig.Builder(accountConfig).setFetchBody(false).setFetchAttachments(false)
                            .setFetchFlags(false).setNeedCheckRemoteAdmin(false).build(),
                    new EventListenerAdapter() {
                        // If remote admin is reported anyway, the paused fetch is resumed instead
                        // of asking the user.
                        @Override
                        public void onRemoteAdminRequired() {
                            if (syncTask != null) {
                                syncTask.resume();
                            }
                        }

                        @Override
                        public void onError(MailError error) {
                            // Each callback returns early while the activity is finishing, so no
                            // dialogs are shown on a closing window.
                            if (isFinishing()) {
                                return;
                            }

                            progressDialog.dismiss();
                            // When refresh() reports no connectivity, the Wi-Fi dialog replaces
                            // any error-code dialog.
                            if (!NetworkStatusMonitor.getInstance().refresh()) {
                                onNetworkUnavailable();
                            } else {
                                switch (error.getErrorCode()) {
                                    // For code -1, a certificate-verification cause opens the
                                    // trust screen with request code 1. handleActivityResult
                                    // reruns the check if that screen returns 2. Any other cause
                                    // shows the untrusted-certificate dialog.
                                    case -1:
                                        Intent intent = null;
                                        if (error.getCause() instanceof CertificateVerifyException) {
                                            intent = TrustCertificateActivity.createTrustIntent(SettingsActivity.this,
                                                    (CertificateVerifyException) error.getCause());
                                        }
                                        if (intent != null) {
                                            startActivityForResult(intent, 1);
                                            overridePendingTransition(0, 0);
                                        } else {
                                            LoginDialogs.showUntrustedCertificateDialog(SettingsActivity.this,
                                                    account.getRemoteId(),
                                                    error, null);
                                        }
                                        break;
                                    // For code 12, a login exception shows the server-disabled
                                    // dialog, and any other cause shows the generic error dialog.
                                    case 12: {
                                        if (error.getCause() instanceof AccountLoginException) {
                                            LoginDialogs.showServerDisabledDialog(SettingsActivity.this,
                                                    account.getRemoteId(),
                                                    error, false, null);
                                        } else {
                                            LoginDialogs.showErrorDialog(SettingsActivity.this, account.getRemoteId(),
                                                    error, null);
                                        }
                                        break;
                                    }
                                    // Code -2 shows the OAuth dialog only when a provider is found
                                    // for the certificate alias and the cause carries an error
                                    // code. Otherwise there is no break, so it falls into default
                                    // and shows the generic error.
                                    case -2:
                                        if (AccountLookup.findProvider(
                                                account.getSettingsInfo().getCertAlias()) != null
                                                && error.getCause() instanceof ErrorCodeException) {
                                            LoginDialogs.showOAuthNeededDialog(SettingsActivity.this,
                                                    account.getRemoteId(), error,
                                                    (ErrorCodeException) error.getCause(), null);
                                            break;
                                        }
                                    default:
                                        LoginDialogs.showErrorDialog(SettingsActivity.this, account.getRemoteId(),
                                                error, null);
                                        break;
                                }
                            }
                        }

                        @Override
                        public void onPolicyEnforced(Folder account2) {
                            if (isFinishing()) {
                                return;
                            }

                            progressDialog.dismiss();
                            // Copies the validated settings into the live account before the
                            // security screen opens. The security screen's result (request code 2)
                            // is handled by handlePolicyResult.
                            copyAccountSettings(account2, account);
                            account.setCount(1);

                            Intent intent = AccountSecurityActivity.createIntent(SettingsActivity.this,
                                    account.getId2(),
                                    null, true, false);
                            startActivityForResult(intent, 2);
                        }

                        @Override
                        public void onPolicyError(Folder account2) {
                            if (isFinishing()) {
                                return;
                            }

                            progressDialog.dismiss();
                            copyAccountSettings(account2, account);
                            // The counts set here and in onPolicyEnforced (2 versus 1) are the
                            // only difference in account state between the two policy outcomes.
                            account.setCount(2);
                            showSecurityUnsupportedDialog();
                        }

                        @Override
                        public void onLoginSuccess(final Folder account2) {
                            if (isFinishing()) {
                                return;
                            }

                            // The shared final step of a successful save, run directly or after a
                            // rename. It copies the settings, refreshes the account, restarts
                            // sync, pops the page and shows a success toast.
                            final Runnable finishUpdate = new Runnable() {

                                @Override
                                public void run() {
                                    copyAccountSettings(account2, account);
                                    account.refresh();
                                    EldarenService.restartSync(account.getId2());
                                    progressDialog.dismiss();
                                    onBackPressed();
                                    ToastManager.show(R.string.setting_change_success);
                                }
                            };

                            // For example, old "a@x" and new "b@x" count as a change, while an
                            // empty old address never does. In the first case the account is
                            // renamed before finishUpdate runs.
                            boolean emailChanged = !TextUtils.isEmpty(oldEmail) && !oldEmail.equals(account2.getRemoteId());
                            if (emailChanged) {
                                Logger2.logEvent(Logger2.LogEvent.EMAIL_CHANGED_IN_SETTING.name(), "old:%s, new:%s", oldEmail, account2.getRemoteId());
                                Logger2.info(Logger2.LogCategory.APP, "Settings: Email changed after resolving user info. old=%s, now=%s", oldEmail, account2.getRemoteId());
                                // When either pair of account states holds, the user is asked to
                                // confirm. Otherwise the rename runs in the background without a
                                // prompt.
                                if ((account.isOpen() && account.isLocal())
                                        || (account.isBusy() && account.isEmptyState())) {
                                    confirmEmailChange(account, oldEmail, account2.getRemoteId(), finishUpdate);
                                } else {
                                    new ActivityTask<Void, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(final Void... params) {
                                            return AccountHelper.renameAccount(SettingsActivity.this, account2, oldEmail, account2.getRemoteId());
                                        }

                                        @Override
                                        protected void onActivityPostExecute(Boolean success) {
                                            if (success) {
                                                finishUpdate.run();
                                            } else {
                                                // If the rename fails, only the dialog is dismissed.
                                                // The page stays open and the settings are not
                                                // copied.
                                                progressDialog.dismiss();
                                            }
                                        }
                                    }.execute(SettingsActivity.this);
                                }
                            } else {
                                finishUpdate.run();
                            }
                        }
                    });
            // Started only after the assignment, so the listener's references to syncTask already
            // point at this task.
            syncTask.start();
        }
    }

    private void copyAccountSettings(Folder source, Folder dest) {
        // The direction is source to dest. Callers pass the account returned by the fetch as
        // source and the on-screen account as dest.
        dest.getSettingsInfo().copyFrom(source.getSettingsInfo());
        dest.setEmailAddress(source.getRemoteId());
        dest.setProtocolVersion(source.getProtocolVersion());
        dest.setProtocolCommand(source.getPathKey());
        dest.setConfig(source.getServerPolicy());
    }

    @Override
    public void onRingtoneSelected(boolean vip) {
        NotificationRingtoneFragment fragment = new NotificationRingtoneFragment();
        // The VIP flag must be set before the commit, so the fragment is configured for the right
        // ringtone when it appears.
        fragment.setVipSetting(vip);
        commitFragmentOptions(R.id.account_settings_fragment_container, fragment, "", true, true);
        pushTrack(fragment.getClassName());
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from the trust-certificate screen; result 2 reruns the validation.
        // Request code 2 comes from the security activity started in onPolicyEnforced.
        if (requestCode == 1) {
            switch (resultCode) {
                case 2:
                    prepareData();
                    break;
                default:
                    break;
            }
        } else if (requestCode == 2) {
            // The policy result is handled before the base class sees the result.
            handlePolicyResult(resultCode, data);
        }

        // The base class always gets the result as well, including request codes not handled here.
        super.handleActivityResult(requestCode, resultCode, data);
    }

    private void handlePolicyResult(int resultCode, Intent data) {
        // Stays -1 when there is no result intent. getAccount then throws for that id and the
        // catch below logs it.
        long accountId = -1;
        if (data != null) {
            accountId = data.getLongExtra("ACCOUNT_ID", -1);
        }
        try {
            // Continues only if the store returns the same instance that is on screen. A result
            // for any other account is ignored.
            if (MailStore.getInstance().getAccount(accountId) == account) {
                switch (resultCode) {
                    case 2:
                        // Posted so it runs after the current result handling. It shows a fresh
                        // progress dialog, because onPolicyEnforced dismissed the earlier one.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    initToolbarAndStatus();
                                    prepareData();
                                }
                            }
                        });
                        break;
                    // Result 4 from the security screen ends the save with the unsupported-policy
                    // dialog and no retry.
                    case 4:
                        showSecurityUnsupportedDialog();
                        break;
                    default:
                        break;
                }
            }
        } catch (EntityException e) {
            Logger2.warn(Logger2.LogCategory.POLICY,
                    "Can not find account after enable policy security. account = %s", accountId);
        }
    }

    @Override
    public void onEvent(final Event event) {
        // Posted to the handler so the check and refresh run there, whatever thread delivered the
        // event.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && event.getType() == Event.EventType.PROVISION_STATUS_CHANGED) {
                    ProvisionStatusChangedEvent e = (ProvisionStatusChangedEvent) event;
                    // Compared by identity, so events for other account instances are dropped.
                    if (e.account == account) {
                        refreshAccount();
                    }
                }
            }
        });
    }

    @Override
    public EventFilter getFilter() {
        if (statusEvent == null) {
            statusEvent = new EventFilter(Event.EventType.PROVISION_STATUS_CHANGED);
        }
        return statusEvent;
    }

    private void refreshAccount() {
    }

    private void onNetworkUnavailable() {
        WifiSettingsDialog dialog = WifiSettingsDialog.newInstance(true, null);
        dialog.showInActivity(this);
    }

    private void confirmEmailChange(final Folder account, final String oldEmail, final String newEmail,
                                    final Runnable onDone) {
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                // Confirming runs the rename in the background and continues with onDone if it
                // succeeds. Declining only dismisses the progress dialog, so the page stays open
                // and the settings are not copied.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        new ActivityTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(final Void... params) {
                                return AccountHelper.renameAccount(SettingsActivity.this, account, oldEmail, newEmail);
                            }

                            @Override
                            protected void onActivityPostExecute(Boolean success) {
                                if (success) {
                                    onDone.run();
                                } else {
                                    progressDialog.dismiss();
                                }
                            }
                        }.execute(SettingsActivity.this);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                        progressDialog.dismiss();
                    default:
                        break;
                }
            }
        };
        // The same listener handles cancel, so a cancel is routed through the same switch as a
        // button press.
        new InfoDialog().setTitleRes(R.string.account_email_changed_dialog_title)
                .setPositiveButton(R.string.dialog_positive_label, listener)
                .setNegativeButton(R.string.dialog_negative_label, listener)
                .setCancelListener(listener)
                .showInActivity(this);
    }

    private void showSecurityNeededDialog(final Folder account) {
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    // Confirming opens the security screen as a normal activity, so no result
                    // comes back to handlePolicyResult.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = AccountSecurityActivity.createIntent(SettingsActivity.this, account.getId2(),
                                null, false, true);
                        startActivity(intent);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // The delete button removes the account with back=false, so the settings
                        // list is refreshed instead of popped.
                        if (account != null) {
                            deleteAccount(account, false);
                        }
                    default:
                        break;
                }
            }
        };
        new InfoDialog().setTitleRes(R.string.setting_security_needed_title)
                .setPositiveButton(R.string.dialog_positive_label, listener)
                .setNegativeButton(R.string.setting_security_needed_delete, listener).showInActivity(this);
    }

    private void showSecurityUnsupportedDialog() {
        // The only button has no listener, and touching outside does not close the dialog.
        new InfoDialog()
                .setMessageResId(R.string.setting_security_unsupported_dialog_title)
                .setTitleRes(R.string.account_security_setup_error)
                .setPositiveButton(R.string.dialog_positive_label, (BaseDialog.DialogClickListener) null)
                .setCancelOnTouchOutside(false)
                .showInActivity(this);
    }

    @Override
    public void openEditFolder() {
        EditFolderFragment fragment = new EditFolderFragment();
        // The presenter is attached before the commit, so it exists when the fragment first runs.
        // The class name is used both as the fragment tag and as the track entry.
        fragment.setPresenter(createPresenter(fragment));
        commitFragmentOptions(R.id.account_settings_fragment_container, fragment,
                fragment.getClassName(), true, true);
        pushTrack(fragment.getClassName());
    }

    @Override
    public EditFolderContract.EditFolderPresenter createPresenter(EditFolderContract.EditFolderView vista) {
        // A null view throws NullPointerException. The presenter is built with the current
        // selected account, which may be null.
        Preconditions.checkNotNull(vista);
        return new EditFolderPresenterImpl(account, vista);
    }

    @Override
    public void openOutOfOffice() {
        // Throws IllegalStateException unless the selected account is a RemoteFolder. A null
        // account fails this check too.
        Preconditions.checkState(account instanceof Folder.RemoteFolder, "Account must be an eas account");
        OutOfOfficeFragment fragment = new OutOfOfficeFragment();
        commitFragmentOptions(R.id.account_settings_fragment_container, fragment,
                fragment.getClassName(), true, true);
        pushTrack(fragment.getClassName());
    }

    @Override
    public VacationContract.Presenter createPresenter(VacationContract.View2 vista) {
        Preconditions.checkNotNull(vista);
        VacationPresenter vacationPresenter;
        // Any account that is not a RemoteFolder, null included, gets a null presenter, so the
        // caller must handle a null return.
        if (account instanceof Folder.RemoteFolder) {
            Folder.RemoteFolder folder = (Folder.RemoteFolder) account;
            vacationPresenter = new VacationPresenter(folder, vista);
        } else {
            vacationPresenter = null;
        }
        return vacationPresenter;
    }
}
