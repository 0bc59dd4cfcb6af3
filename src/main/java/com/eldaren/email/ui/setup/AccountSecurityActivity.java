/*
 * Guides the user through the device-policy steps an email account needs, starting from an intent
 * that names the account and may carry an expiry state. resolveIntent loads the account and picks
 * one path: an expiry warning, a confirmation dialog whose positive button starts the check, a
 * direct check, or finishing at once. checkSecurityState then asks for device admin, a new
 * password and encryption, each through a system screen opened for a result. Every result
 * re-enters the check, and the requested flags limit each step to one attempt.
 */
package com.eldaren.email.ui.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.eldaren.email.R;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IHostAuth;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.notification.NotificationManager;
import com.eldaren.email.platform.policy.PolicyUtils;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.dialog.InformationDialog;

public class AccountSecurityActivity extends BaseActivity {
    private static final String TAG = "Email/AccountSecurity";

    /**
     * Set from the ACCOUNT_ID extra. The value -1 means no ID was given, and resolveIntent then
     * finishes at once.
     */
    private long accountId;
    private boolean showDialog;
    private boolean expiring;
    private boolean expired;
    IAccount account;
    /**
     * One-shot flags for the admin, password and encryption steps. The first pass through a step
     * sets its flag and opens the system screen. A later pass that finds the step still unmet sees
     * the flag, reposts the notification and finishes.
     */
    private boolean adminRequested = false;
    private boolean passwordRequested = false;
    private boolean encryptionRequested = false;

    public AccountSecurityActivity() {
        simpleClassName =  "ACC";
    }

    // Lets the dialog callbacks reach the private security steps.
    static void callCheckSecurityState(AccountSecurityActivity activity, IAccount account) {
        activity.checkSecurityState(account);
    }

    static void callPostSecurityNotification(AccountSecurityActivity activity, IAccount account, PolicyUtils pu) {
        activity.postSecurityNotification(account, pu);
    }

    /**
     * Exactly one of EXPIRED or EXPIRING is put as true, so an intent built here never carries
     * SHOW_DIALOG. For example, expired=false puts EXPIRING=true, and resolveIntent then shows the
     * expiring warning.
     */
    public static Intent createIntent(Context context, long accountId, boolean expired, String analyticsString) {
        Intent intent = new Intent(context, AccountSecurityActivity.class);
        intent.putExtra("ACCOUNT_ID", accountId);
        intent.putExtra(expired ? "EXPIRED" : "EXPIRING", true);
        intent.putExtra("EXTRA_NOTIFICATION_TYPE", analyticsString);
        intent.putExtra("activityTrack", "-{N}");
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes are ignored. Any return from the admin, password or encryption
        // screen re-runs the whole check, and the requested flags stop it from reopening a step
        // that is still unmet.
        checkSecurityState(this.account);
    }

    private void checkSecurityState(IAccount account) {
        PolicyUtils pu = PolicyUtils.getInstance();
        if(!pu.isAdminAndPoliciesGranted()) {
            if(this.adminRequested) {
                if(!LogUtils.SILENT) {
                    LogUtils.log(TAG, "Not active admin: repost notification");
                }

                this.postSecurityNotification(account, pu);
                this.finish();
            } else {
                this.adminRequested = true;
                // The incoming auth's path goes into the admin explanation text. Without incoming
                // auth the step falls back to reposting the notification and finishing.
                IHostAuth hostAuth = account.getIncomingAuth();
                if(hostAuth == null) {
                    if(!LogUtils.SILENT) {
                        LogUtils.log(TAG, "No HostAuth: repost notification");
                    }

                    this.postSecurityNotification(account, pu);
                    this.finish();
                } else {
                    if(!LogUtils.SILENT) {
                        LogUtils.log(TAG, "Not active admin: post initial notification");
                    }

                    Intent expl1 = new Intent("android.app.action.ADD_DEVICE_ADMIN");
                    expl1.putExtra("android.app.extra.DEVICE_ADMIN", pu.getAdminComponent());
                    expl1.putExtra("android.app.extra.ADD_EXPLANATION", this.getString(R.string.security_need_admin, new Object[]{hostAuth.getPath()}));
                    this.startActivityForResult(expl1, 1);
                    this.addFragmentEvent("{DM}");
                }
            }
        } else if(pu.isActive(null)) {
            if(!LogUtils.SILENT) {
                LogUtils.log(TAG, "Security active; clear holds");
            }

            this.finish();
        } else {
            PolicyUtils.refreshActivePolicy();
            int inactiveReasons = pu.getInactiveReasons(null);
            // The password bit (value 4) is tested before the encryption bit (value 8). With
            // reasons 12 both are set, so the first call asks for a password. If the next check
            // still sees 12, the password flag is already set, so the notification is reposted and
            // encryption is never requested in that run.
            if((inactiveReasons & 4) != 0) {
                if(this.passwordRequested) {
                    if(!LogUtils.SILENT) {
                        LogUtils.log(TAG, "Password needed; repost notification");
                    }

                    this.postSecurityNotification(account, pu);
                    this.finish();
                } else {
                    if(!LogUtils.SILENT) {
                        LogUtils.log(TAG, "Password needed; request it via DPM");
                    }

                    this.passwordRequested = true;
                    Intent expl2 = new Intent("android.app.action.SET_NEW_PASSWORD");
                    this.startActivityForResult(expl2, 2);
                    this.addFragmentEvent("{DM}");
                }
            } else if((inactiveReasons & 8) != 0) {
                if(this.encryptionRequested) {
                    if(!LogUtils.SILENT) {
                        LogUtils.log(TAG, "Encryption needed; repost notification");
                    }

                    this.postSecurityNotification(account, pu);
                    this.finish();
                } else {
                    if(!LogUtils.SILENT) {
                        LogUtils.log(TAG, "Encryption needed; request it via DPM");
                    }

                    this.encryptionRequested = true;
                    Intent expl3 = new Intent("android.app.action.START_ENCRYPTION");
                    this.startActivityForResult(expl3, 3);
                    this.addFragmentEvent("{DM}");
                }
            } else {
                if(!LogUtils.SILENT) {
                    LogUtils.log(TAG, "Policies enforced; clear holds");
                }

                this.finish();
            }
        }
    }

    private void postSecurityNotification(IAccount account, PolicyUtils pu) {
    }

    @Override
    public void onResume() {
        super.onResume();
        UmengStatistics.onPageStart(this, "Security");
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengStatistics.onPageStop(this, "Security");
    }

    @Override
    protected void setContentView2() {
    }

    @Override
    protected void initFragments() {
    }

    @Override
    protected void restoreData(Bundle bundle) {
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void saveData(Bundle bundle) {
    }

    @Override
    protected void resolveIntent(Intent intent) {
        this.accountId = intent.getLongExtra("ACCOUNT_ID", -1L);
        this.showDialog = intent.getBooleanExtra("SHOW_DIALOG", false);
        this.expiring = intent.getBooleanExtra("EXPIRING", false);
        this.expired = intent.getBooleanExtra("EXPIRED", false);
        final String analyticsStr = intent.getStringExtra("EXTRA_NOTIFICATION_TYPE");
        // The notification click is counted before the account is looked up, so it is recorded
        // even when the activity then finishes for a missing account.
        if(!TextUtils.isEmpty(analyticsStr)) {
            NotificationManager.getInstance().trackNotificationClick(analyticsStr);
        }

        if(this.accountId == -1L) {
            this.finish();
        } else {
            // An unknown account ends the activity without any prompt.
            try {
                this.account = UnitedAccount.getInstance().getAccountById(this.accountId);
            } catch (EntityNotFoundException e) {
                this.finish();
                return;
            }

            // Expiry wins over the policy path. When either flag is set, the policy and
            // SHOW_DIALOG are not looked at, and checkSecurityState is not called from here.
            if(this.expiring || this.expired) {
                AccountSecurityActivity$1 cb = new AccountSecurityActivity$1(this);
                // If both flags are true, the expired message is the one shown.
                int id = this.expired?R.string.security_policies_expired_warning:R.string.security_policies_expiring_warning;
                InformationDialog.show(this, null, cb, this.getResources().getString(id, new Object[]{this.account.getDescription()}), true, false).display();
            } else if(this.account.getPolicy() != null) {
                if(this.showDialog) {
                    AccountSecurityActivity$2 callback = new AccountSecurityActivity$2(this);
                    String message = this.getResources().getString(R.string.stdvc_security_activity_message, new Object[]{this.account.getDescription()});
                    InformationDialog.show(this, null, callback, message, true, true).display();
                } else {
                    this.checkSecurityState(this.account);
                }
            } else {
                this.finish();
            }

        }
    }

}
