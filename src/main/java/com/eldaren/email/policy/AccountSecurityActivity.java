/*
 * Walks one account through the device security steps its server policy demands and reports the
 * outcome through the activity result. loadData picks the entry path: a password expiry dialog, a
 * first provisioning attempt, a security needed dialog, or enforcePolicy directly. enforcePolicy
 * handles only the first unmet requirement, usually by launching another screen, and
 * handleActivityResult calls it again on return, so requirements are worked off one per pass.
 * SecurityPolicy answers through the ProvisionListener methods, which move to the UI thread, set
 * result code 2, 3 or 4 with the account id, and finish.
 */
package com.eldaren.email.policy;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.notification.NotificationCenter;
import com.eldaren.email.sync.event.MailError;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Rule;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.EditDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.setting.smime.SMIMEActivity;
import com.eldaren.email.ui.setup.LoginDialogs;
import com.eldaren.email.widget.LoadingView;

public class AccountSecurityActivity extends BaseActivity implements SecurityPolicy.ProvisionListener{
    private static final String logTag = Logger2.LogCategory.POLICY.toString();

    /**
     * -1 means no account id was given; loadData then finishes without doing anything else.
     */
    private long accountId;
    /**
     * When true, handleAccount shows the confirmation dialog first instead of going straight to
     * enforcePolicy.
     */
    private boolean showDialog;
    private boolean passwordExpiring;
    private boolean passwordExpired;
    /**
     * When true, loadData requests provisioning before showing any dialog; onPoliciesRequired and
     * onProvisionError clear it, so their fallback paths run only once.
     */
    private boolean tryProvisionFirst;
    /**
     * Each tried flag lets its step launch its screen only on the first pass; on any later pass
     * enforcePolicy calls provisionAccount instead, so the user is not sent to the same screen
     * again.
     */
    private boolean triedAddAdministrator;
    private boolean triedSetPassword;
    private boolean triedSetEncryption;
    private boolean triedSmimeSettings;
    /**
     * Set by the startActivityForResult override and cleared in handleActivityResult; while true,
     * loadData leaves the flow alone, so recreating the activity behind a launched screen does not
     * restart it.
     */
    private boolean otherActivityStarted;
    /**
     * Set once a password has been submitted in the wrong password dialog; it switches that dialog
     * to its retry wording.
     */
    private boolean passwordChanged;

    /**
     * The account is held as a Folder from MailStore; a null value makes loadData finish.
     */
    private Folder account;
    private LoadingView loadingView;

    public AccountSecurityActivity(){
        className = "ACC";
    }
    /**
     * showSecurityNeededDialog is stored as SHOW_DIALOG and tryProvisionFirst as
     * TRY_PROVISION_FIRST; resolveIntent reads both back under the same keys.
     */
    public static Intent createIntent(Context context, long accountId, String notificationType, boolean showSecurityNeededDialog, boolean tryProvisionFirst) {
        Intent intent = createBaseIntent(context, accountId, notificationType);
        intent.putExtra("SHOW_DIALOG", showSecurityNeededDialog);
        intent.putExtra("TRY_PROVISION_FIRST", tryProvisionFirst);
        return intent;
    }

    /**
     * Only one of PASSWORD_EXPIRED or PASSWORD_EXPIRING is put, always as true; loadData shows the
     * expiry dialog for either one and passes expired through so the dialog picks its wording.
     */
    public static Intent createPasswordExpiryIntent(Context context, long accountId, String notificationType, boolean expired) {
        Intent intent = createBaseIntent(context, accountId, notificationType);
        intent.putExtra(expired ? "PASSWORD_EXPIRED" : "PASSWORD_EXPIRING", true);
        return intent;
    }

    private static Intent createBaseIntent(Context context, long accountId, String notificationType) {
        Intent intent = new Intent(context, AccountSecurityActivity.class);
        intent.putExtra("ACCOUNT_ID", accountId);
        // With a notification type, the type is passed on so resolveIntent can report the click,
        // and the track gets a fixed marker; otherwise the track comes from the calling context.
        if(!TextUtils.isEmpty(notificationType)){
            intent.putExtra("EXTRA_NOTIFICATION_TYPE", notificationType);
            intent.putExtra("activityTrack", "-{N}");
        } else {
            intent.putExtra("activityTrack", Breadcrumb.forContext(context));
        }

        return intent;
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.account_security_activity);
    }

    @Override
    protected void resolveIntent(Intent intent) {
        // Missing extras fall back to -1 and false, the same defaults restoreState uses.
        accountId = intent.getLongExtra("ACCOUNT_ID", -1);
        String type = intent.getStringExtra("EXTRA_NOTIFICATION_TYPE");

        // restoreState reads no notification type, so only this path reports a notification click.
        if(!TextUtils.isEmpty(type))
            NotificationCenter.getInstance().handleNotificationClick(type);

        showDialog = intent.getBooleanExtra("SHOW_DIALOG", false);
        passwordExpiring = intent.getBooleanExtra("PASSWORD_EXPIRING", false);
        passwordExpired = intent.getBooleanExtra("PASSWORD_EXPIRED", false);
        tryProvisionFirst = intent.getBooleanExtra("TRY_PROVISION_FIRST", false);
    }

    @Override
    protected void initFragment() {

    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Reads back every key that saveState writes, intent values included, so a recreated
        // activity continues with the same tried flags and pending state.
        accountId = savedInstanceState.getLong("ACCOUNT_ID", -1);
        showDialog = savedInstanceState.getBoolean("SHOW_DIALOG", false);
        passwordExpiring = savedInstanceState.getBoolean("PASSWORD_EXPIRING", false);
        passwordExpired = savedInstanceState.getBoolean("PASSWORD_EXPIRED", false);
        tryProvisionFirst = savedInstanceState.getBoolean("TRY_PROVISION_FIRST", false);

        triedAddAdministrator = savedInstanceState.getBoolean("triedAddAdministrator", false);
        // The key is spelled triedSetpassword both here and in saveState; the two spellings must
        // stay equal or the flag is lost on recreation.
        triedSetPassword = savedInstanceState.getBoolean("triedSetpassword", false);
        triedSetEncryption = savedInstanceState.getBoolean("triedSetEncryption", false);
        triedSmimeSettings = savedInstanceState.getBoolean("triedSmimeSettings", false);
        otherActivityStarted = savedInstanceState.getBoolean("otherActivityStarted", false);
        passwordChanged = savedInstanceState.getBoolean("password_changed",false);
    }

    @Override
    protected void saveState(Bundle outState) {
        // Every key written here has to match the one restoreState reads; a new flow flag needs
        // both sides.
        outState.putLong("ACCOUNT_ID", accountId);
        outState.putBoolean("SHOW_DIALOG", showDialog);
        outState.putBoolean("PASSWORD_EXPIRING", passwordExpiring);
        outState.putBoolean("PASSWORD_EXPIRED", passwordExpired);
        outState.putBoolean("TRY_PROVISION_FIRST", tryProvisionFirst);

        outState.putBoolean("triedAddAdministrator", triedAddAdministrator);
        outState.putBoolean("triedSetpassword", triedSetPassword);
        outState.putBoolean("triedSetEncryption", triedSetEncryption);
        outState.putBoolean("triedSmimeSettings", triedSmimeSettings);
        outState.putBoolean("otherActivityStarted", otherActivityStarted);
        outState.putBoolean("password_changed", passwordChanged);

    }

    @Override
    protected void loadData() {
        // Looked up before anything else, because every showProgress call dereferences it.
        loadingView = (LoadingView) ViewUtils.findActivityView(this, R.id.progress);
        // An EntityException leaves account null, and the null check that follows turns that into
        // finish.
        if(accountId != -1){
            try {
                account = MailStore.getInstance().getFolderById(accountId);
            } catch (EntityException e) {
                // a missing account is handled below
            }
        }
        if(account == null) {
            Logger2.error(logTag, "account not exist, accountId = %d", accountId);
            finish();
            return;
        }


        if(account.getServerPolicy() == null) {
            // The account has been deleted? bail...
            Logger2.error(logTag, "could not load policy in AccountSecurity");
            finish();
            return;
        }

        // Default result is RESULT_CANCELED with the account id; it stands unless a listener
        // callback sets 2, 3 or 4 before finish.
        Intent intent = new Intent();
        intent.putExtra("ACCOUNT_ID", accountId);
        setResult(RESULT_CANCELED, intent);
        // Skipped while a launched screen is still pending, so a recreated activity waits for
        // handleActivityResult instead of starting over.
        if(!otherActivityStarted) {
            // Precedence is password expiry, then the first provisioning attempt, then the normal
            // path; for example, PASSWORD_EXPIRING together with TRY_PROVISION_FIRST shows only
            // the expiry dialog.
            if (passwordExpiring || passwordExpired) {
                Logger2.info(logTag, "Showing password expiration dialog");
                showPasswordExpiryDialog(passwordExpired);
            } else if (tryProvisionFirst) {
                showProgress(true);
                // The answer arrives through one of the ProvisionListener methods; the spinner
                // stays on until one of them hides it or finishes the activity.
                SecurityPolicy.getInstance().provisionAllAccounts(true, account, this);
            } else {
                handleAccount(account);
            }
        }
    }

    /**
     * Both branches end in enforcePolicy, because the dialog's positive button calls it.
     */
    private void handleAccount(Folder accountFolder) {
        if (showDialog) {
            Logger2.info(logTag, "Showing security needed dialog");
            showSecurityNeededDialog();
        } else {
            enforcePolicy(accountFolder);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        AnalyticsTracker.onPageStart(this, "Security");
    }

    @Override
    protected void onPause(){
        super.onPause();
        AnalyticsTracker.onPageStop(this, "Security");
    }

    /**
     * Treats every request code the same way: it clears the pending flag and re-evaluates, so
     * returning from the admin, password, encryption or S/MIME screen moves on to the next unmet
     * requirement.
     */
    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        otherActivityStarted = false;
        enforcePolicy(account);
        super.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles at most one requirement per call and then returns; the checks run in fixed order:
     * device admin, already allowed, then the violation bits.
     */
    private void enforcePolicy(Folder account){
        SecurityPolicy policy = SecurityPolicy.getInstance();
        // The first pass without active admin asks the user to add it; a later pass re-posts
        // through provisionAccount. A missing settings rule also re-posts, even though the tried
        // flag is already set by then.
        if (!policy.isEnabled()) {
            if (triedAddAdministrator) {
                Logger2.error(logTag,"Not active admin: re-post notification");
                policy.provisionAccount(account, this);
            } else {
                triedAddAdministrator = true;
                Rule settingInfo = account.getSettingsInfo();
                if (settingInfo == null) {
                    Logger2.error(logTag,"No HostAuth: re-post notification");
                    policy.provisionAccount(account, this);
                }else {
                    Logger2.info(logTag,"Not active admin: request device admin");
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, policy.getAdminComponent());
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                            getString(R.string.account_security_policy_explanation_fmt, settingInfo.getUsername()));
                    // The request codes are RESULT_FIRST_USER here and +1, +2 and +3 for the later
                    // steps, though handleActivityResult does not tell them apart.
                    startActivityForResult(intent, RESULT_FIRST_USER);
                    popTrack("{DM}");
                }
            }
            return;
        }

        // When the account already meets policy, no screen is needed and provisioning is requested
        // with false; the outcome comes back through the listener methods.
        if(policy.isAllowed(null, account)) {
            Logger2.info(logTag,"Security active; clear holds");
            showProgress(true);
            SecurityPolicy.getInstance().provisionAllAccounts(false, account, AccountSecurityActivity.this);
            return;
        }
        policy.applyPolicies();
        // each set bit marks a policy that is not met yet
        int result = policy.computeViolations(null, account);

        // The bits are tested in priority order and only one branch runs per pass. For result
        // 0x0C, the password branch runs; if a password is then set, the next pass finds only 8
        // and starts encryption.
        if((result & 0x40) != 0) {
            showImapPopDeleteDialog();
        } else if ((result & 4) != 0) {
            // On a later pass that still finds bit 4, the screen is not launched again;
            // provisionAccount re-posts instead.
            if (triedSetPassword) {
                Logger2.error(logTag,"Password needed; re-post notification");
                policy.provisionAccount(account, this);
            }else {
                Logger2.info(logTag,"Password needed; request it via DPM");
                triedSetPassword = true;
                startActivityForResult(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD),
                        RESULT_FIRST_USER + 1);
                popTrack("{DM}");
            }
        } else if ((result & 8) != 0) {
            // Same one-launch rule as the password step, applied to bit 8.
            if (triedSetEncryption) {
                Logger2.error(logTag,"Encryption needed; re-post notification");
                policy.provisionAccount(account, this);
            }else {
                Logger2.info(logTag,"Encryption needed; request it view DPM");
                triedSetEncryption = true;
                startActivityForResult(new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION),
                        RESULT_FIRST_USER + 2);
                popTrack("{DM}");
            }
        } else {
            // Bits 0x10 and 0x20 are read together; with neither set, every checked requirement is
            // met and provisioning is requested with false.
            boolean signatureRequired =
                    ((result & 0x10) != 0) ;
            boolean encryptionRequired =
                    ((result & 0x20) != 0) ;
            if(!signatureRequired && !encryptionRequired){
                Logger2.info(logTag,"Policies enforced; clear holds");
                showProgress(true);
                SecurityPolicy.getInstance().provisionAllAccounts(false, account, AccountSecurityActivity.this);
            }else {
                // One combined S/MIME step covers both bits, and a later pass that still finds
                // either bit re-posts.
                if (triedSmimeSettings) {
                    Logger2.error(logTag,"S/MIME settings for signature and encryption needed; re-post notification");
                    policy.provisionAccount(account, this);
                }else {
                    Logger2.info(logTag,"S/MIME settings for signature and encryption needed; request it");
                    triedSmimeSettings = true;
                    // The info text comes from three strings, for both bits, signature only or
                    // encryption only; for example, only 0x20 set selects
                    // message_encryption_required_info.
                    Intent intent = SMIMEActivity.createIntent(this, account.getId2());
                    CharSequence text =
                            signatureRequired && encryptionRequired ?
                            getString(R.string.message_encryption_sign_required_info):
                            (signatureRequired ? getString(R.string.message_sign_required_info)
                                    :getString(R.string.message_encryption_required_info));
                    intent.putExtra("settingInfo", text);
                    intent.putExtra("checkDisableSignature", false);
                    intent.putExtra("checkDisableEncryption", false);
                    startActivityForResult(intent, RESULT_FIRST_USER + 3);
                }
            }
        }
    }
    /**
     * Shown when bit 0x40 is set. Confirm runs deleteAccounts over an array of all accounts and
     * then enforcePolicy again; decline or back re-posts through provisionAccount.
     */
    private void showImapPopDeleteDialog() {
        AnalyticsTracker.trackEvent(this, "security_policy", "security_dlg_imap_pop_not_allow_show");
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AnalyticsTracker.trackEvent(AccountSecurityActivity.this, "security_policy", "security_dlg_imap_pop_not_allow_click_confirm");
                        Logger2.info(logTag, "User accepts; advance to next step");
                        // toArray builds a new array, so the indexes stay fixed while the callback
                        // chain walks it.
                        Folder[] accounts = MailStore.getInstance().getAccounts().toArray(new Folder[0]);
                        showProgress(true);
                        deleteAccounts(accounts, 0);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        AnalyticsTracker.trackEvent(AccountSecurityActivity.this, "security_policy", "security_dlg_imap_pop_not_allow_click_cancel");
                        Logger2.info(logTag, "User declines; repost notification");
                        SecurityPolicy.getInstance().provisionAccount(account, AccountSecurityActivity.this);
                        break;
                    // The -3 case records a back event; every dialog in this activity treats it
                    // the same as its negative button.
                    case -3:
                        AnalyticsTracker.trackEvent(AccountSecurityActivity.this, "security_policy", "security_dlg_imap_pop_not_allow_back");
                        Logger2.info(logTag, "User declines; repost notification");
                        SecurityPolicy.getInstance().provisionAccount(account, AccountSecurityActivity.this);
                        break;
                }
            }
        };
        new InfoDialog().setTitleRes(R.string.account_security_to_delete_imap_pop_accounts)
                .setPositiveButton(R.string.account_security_to_delete_imap_pop_accounts_continue, listener)
                .setNegativeButton(R.string.dialog_negative_label, listener)
                .setCancelListener(listener)
                .setCancelOnTouchOutside(false)
                .showInActivity(this);
    }

    /**
     * Walks the array one index at a time. For an account that isDirty or isSystem, it sets a
     * callback and waits for onSuccess or onFailure, and either one advances; other accounts are
     * passed over at once. Past the end, it hides progress and re-runs enforcePolicy, so an empty
     * array goes straight to that step.
     */
    private void deleteAccounts(final Folder[] accounts, final int index) {
        if (index < accounts.length) {
            if ((accounts[index].isDirty() || accounts[index].isSystem())) {
                accounts[index].setCallback(new Folder.SimpleCallback(){
                    @Override
                    public void onSuccess() {
                        deleteAccounts(accounts, index+1);
                    }

                    @Override
                    public void onFailure() {
                        deleteAccounts(accounts, index + 1);
                    }
                });
            }else {
                deleteAccounts(accounts, index + 1);
            }
        } else {
            showProgress(false);
            enforcePolicy(account);
        }
    }

    /**
     * Confirm continues into enforcePolicy on the stored account; decline or back re-posts through
     * provisionAccount.
     */
    private void showSecurityNeededDialog(){
        AnalyticsTracker.trackEvent(this, "security_policy", "security_dlg_security_needed_show");
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AnalyticsTracker.trackEvent(AccountSecurityActivity.this, "security_policy", "security_dlg_security_needed_click_confirm");
                        Logger2.info(logTag,"User accepts; advance to next step");
                        enforcePolicy(account);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        AnalyticsTracker.trackEvent(AccountSecurityActivity.this, "security_policy", "security_dlg_security_needed_click_cancel");
                        Logger2.info(logTag, "User declines; repost notification");
                        SecurityPolicy.getInstance().provisionAccount(account, AccountSecurityActivity.this);
                        break;
                    case -3:
                        AnalyticsTracker.trackEvent(AccountSecurityActivity.this, "security_policy", "security_dlg_security_needed_back");
                        Logger2.info(logTag, "User declines; repost notification");
                        SecurityPolicy.getInstance().provisionAccount(account, AccountSecurityActivity.this);
                        break;
                }
            }
        };

        new InfoDialog().setTitleRes(R.string.account_security_dialog_title)
                .setPositiveButton(R.string.dialog_positive_label, listener)
                .setNegativeButton(R.string.dialog_negative_label, listener)
                .setCancelListener(listener)
                .setCancelOnTouchOutside(false)
                .showInActivity(this);

    }

    /**
     * Positive starts the system set-new-password screen without waiting for a result and then
     * finishes, so enforcePolicy is not run again; negative and back only finish, leaving the
     * default cancelled result.
     */
    private void showPasswordExpiryDialog(final boolean expired) {
        AnalyticsTracker.trackEvent(this, "security_policy",
                expired ? "security_dlg_password_expired_show" : "security_dlg_password_expiring_show");
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AnalyticsTracker.trackEvent(AccountSecurityActivity.this, "security_policy",
                                expired ? "security_dlg_password_expired_click_confirm" : "security_dlg_password_expiring_click_confirm");
                        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                        startActivity(intent);
                        popTrack("{DM}");
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        AnalyticsTracker.trackEvent(AccountSecurityActivity.this, "security_policy",
                                expired ? "security_dlg_password_expired_click_cancel" : "security_dlg_password_expiring_click_cancel");
                        finish();
                        break;
                    case -3:
                        AnalyticsTracker.trackEvent(AccountSecurityActivity.this, "security_policy",
                                expired ? "security_dlg_password_expired_back" : "security_dlg_password_expiring_back");
                        finish();
                        break;
                }
            }
        };
        int titleId;
        int messageId;
        // expired picks the expired title and message pair; otherwise the warning pair is used.
        if (expired) {
            titleId = R.string.password_expired_dialog_title;
            messageId = R.string.password_expired_dialog_content_fmt;
        } else {
            titleId = R.string.password_expire_warning_dialog_title;
            messageId = R.string.password_expire_warning_dialog_content_fmt;
        }

        new InfoDialog()
                .setMessageResId(messageId)
                .setTitleRes(titleId)
                .setPositiveButton(R.string.dialog_positive_label, listener)
                .setNegativeButton(R.string.dialog_negative_label, listener)
                .setCancelListener(listener)
                .setCancelOnTouchOutside(false)
                .showInActivity(this);

    }

    /**
     * Reached from onProvisionError during the first provisioning attempt. Confirm sets a callback
     * on the account and finishes when it reports, showing a toast with the account name on
     * failure; the isFinishing checks keep finish from running twice.
     */
    private void showUnsupportedDialog() {
        AnalyticsTracker.trackEvent(this, "security_policy","security_dlg_unsupported_show");
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AnalyticsTracker.trackEvent(AccountSecurityActivity.this, "security_policy","security_dlg_unsupported_click_confirm");
                        showProgress(true);
                        account.setCallback(new Folder.SimpleCallback() {
                            @Override
                            public void onSuccess() {
                                if (!isFinishing()) {
                                    finish();
                                }
                            }

                            @Override
                            public void onFailure() {
                                if (!isFinishing()) {
                                    ToastManager.show(String.format(getResources().getString(R.string.setting_delete_account_failure),account.getName()));
                                    finish();
                                }
                            }
                        });
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        AnalyticsTracker.trackEvent(AccountSecurityActivity.this, "security_policy","security_dlg_unsupported_click_cancel");
                        finish();
                        break;
                    case -3:
                        AnalyticsTracker.trackEvent(AccountSecurityActivity.this, "security_policy","security_dlg_unsupported_back");
                        finish();
                        break;
                }
            }
        };
        new InfoDialog()
                .setTitleRes(R.string.security_unsupported_dialog_title)
                .setPositiveButton(R.string.security_unsupported_dialog_delete, listener)
                .setNegativeButton(R.string.security_unsupported_dialog_cancel, listener)
                .setCancelListener(listener)
                .setCancelOnTouchOutside(false)
                .showInActivity(this);

    }

    /**
     * The entered password is written to a copy of the rule as receive and send password and copied
     * back, then all accounts are provisioned again with true. Another wrong password calls back into this dialog.
     */
    private void showWrongPasswordDialog() {
        AnalyticsTracker.trackEvent(this, "security_policy","security_dlg_wrong_password_show");
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AnalyticsTracker.trackEvent(AccountSecurityActivity.this, "security_policy","security_dlg_wrong_password_click_confirm");
                        // Setting this before the retry means that, if the password fails again,
                        // the next dialog uses the retry wording.
                        passwordChanged = true;
                        // The listener is only attached to an EditDialog, so this cast holds for
                        // its positive button.
                        EditDialog editDialog = (EditDialog)dialog;
                        String password = editDialog.getText().toString();
                        Rule settingInfo = account.getSettingsInfo();
                        Rule authInfo = settingInfo.getParentRule();
                        authInfo.setPassword(password);
                        authInfo.setSendPassword(password);
                        account.getSettingsInfo().copyFrom(authInfo);
                        showProgress(true);
                        // true is the same argument the first provisioning attempt uses; the
                        // result comes back through the listener methods.
                        SecurityPolicy.getInstance().provisionAllAccounts(true, account, AccountSecurityActivity.this);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        AnalyticsTracker.trackEvent(AccountSecurityActivity.this, "security_policy","security_dlg_wrong_password_click_cancel");
                        finish();
                        break;
                    case -3:
                        AnalyticsTracker.trackEvent(AccountSecurityActivity.this, "security_policy","security_dlg_wrong_password_back");
                        finish();
                        break;
                }
            }
        };
        int textRes;
        // passwordChanged is false until a password has been submitted, so the first dialog uses
        // password_error_info and later ones use edit_password_error_info, each filled with the
        // account name.
        if (passwordChanged) {
            textRes = R.string.edit_password_error_info;
        } else {
            textRes = R.string.password_error_info;
        }
        new EditDialog()
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .setTitle(getString(textRes, account.getName()))
                .setPositiveButton(R.string.dialog_positive_label, listener)
                .setNegativeButton(R.string.dialog_negative_label, listener)
                .setCancelListener(listener)
                .showInActivity(this);


    }

    /**
     * Spinning and visibility always change together; loadingView must already be set by loadData.
     */
    private void showProgress(boolean enable) {
        loadingView.setSpinning(enable);
        loadingView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * The work is posted with runOnUiThread so that views and the result are touched on the UI
     * thread; an activity that is already finishing ignores the call.
     */
    @Override
    public void onProvisioned(final Folder account) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if(isFinishing()) {
                    return;
                }
                boolean deleted = false;
                // An account that lost its policy is treated as deleted (as loadData does): it is
                // removed, not saved, and the result carries -1.
                if(account != null && account.getServerPolicy() == null){
                    account.setCallback((Folder.SimpleCallback) null);
                    deleted = true;
                }
                // Only an account that is present and not treated as deleted is saved and
                // announced with a toast.
                if(account != null && !deleted) {
                    account.save();
                    ToastManager.show(R.string.security_updated);
                }
                Intent intent = new Intent();
                intent.putExtra("ACCOUNT_ID", account != null && !deleted ? account.getId2() : -1L);
                // Result code 2 marks provisioning as done; the id is -1 when the account is null
                // or was treated as deleted.
                setResult(2, intent);
                finish();
            }
        });
    }

    /**
     * The account parameter shadows the field, so handleAccount and the result use the account
     * that SecurityPolicy handed back.
     */
    @Override
    public void onPoliciesRequired(final Folder account) {
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // During the first provisioning attempt, this clears tryProvisionFirst and
                    // continues into handleAccount; any later call returns result 3 with the id,
                    // or -1 for a null account.
                    if(tryProvisionFirst) {
                        tryProvisionFirst = false;
                        showProgress(false);
                        handleAccount(account);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("ACCOUNT_ID", account == null ? -1 : account.getId2());
                        setResult(3, intent);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onProvisionError(final Folder account) {
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // During the first attempt, the unsupported dialog is offered once; any later
                    // error returns result 4 with the id.
                    if (tryProvisionFirst) {
                        tryProvisionFirst = false;
                        showProgress(false);
                        showUnsupportedDialog();
                    } else {
                        // Signal that this account doesn't support policies
                        Intent intent = new Intent();
                        intent.putExtra("ACCOUNT_ID", account == null ? -1 : account.getId2());
                        setResult(4, intent);
                        finish();
                    }
                }
            });
        }
    }

    /**
     * This does not look at tryProvisionFirst: every password failure hides progress and opens the
     * wrong password dialog.
     */
    @Override
    public void onPasswordError(Folder account){
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                    showWrongPasswordDialog();
                }
            });
        }
    }

    @Override
    public void onError(final MailError error) {
        if(!isFinishing()){
            runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    showProgress(false);
                    // The network toast is shown only when refresh returns false; the error dialog
                    // follows in both cases.
                    if (!NetworkStatusMonitor.getInstance().refresh()) {
                        ToastManager.show(R.string.available_network_not_found_message);
                    }
                    showErrorDialog(error);
                }
            });
        }
    }

    private void showErrorDialog(MailError error){
        // This uses the account field, not a callback argument, and every button of the error
        // dialog closes the activity.
        LoginDialogs.showErrorDialog(this, account.getRemoteId(), error, new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Every launch for a result goes through this override, which marks a screen as pending before
     * starting it; handleActivityResult clears the mark.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        otherActivityStarted = true;
        super.startActivityForResult(intent, requestCode);
    }
}
