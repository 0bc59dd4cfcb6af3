/*
 * Drives the prompts HomeActivity raises in reaction to NotificationCenter events: low storage,
 * sync errors, untrusted certificates, disabled servers, OAuth reauthorization and wrong
 * passwords. Each subclass holds a Filter2 listener that register() adds and unregister() removes.
 * Its accept returns false to decline an event and true once it takes it; declining happens when
 * the activity is finishing, isSet is true, or the account is not on screen, and for most prompts
 * also when a dialog is already up. Accepting stores a time in AppSettings and then shows the
 * prompt, mostly from a Runnable posted to the activity's handler. Calling setPending(true) and
 * then runPending shows a prompt once on demand.
 */
package com.eldaren.email.ui.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import cn.eldaren.himail.R;

import com.eldaren.email.registry.AccountLookup;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.notification.AccountStoreBinding;
import com.eldaren.email.notification.NotificationCenter;
import com.eldaren.email.notification.NotificationError;
import com.eldaren.email.notification.Filter2;
import com.eldaren.email.notification.NotificationKey;
import com.eldaren.email.notification.NotificationTarget;
import com.eldaren.email.notification.NotificationKey2;
import com.eldaren.email.service.EldarenService;
import com.eldaren.email.exception.AccountLoginException;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.ProtocolState;
import com.eldaren.email.sync.model.Rule;
import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.EditDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.setup.SetupActivity;
import com.eldaren.email.ui.setup.TrustCertificateActivity;
import com.eldaren.email.ui.setup.oauth.OAuthLoginActivity;
import com.eldaren.email.ui.setup.qq.QQSetupActivity;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.attachment.ViewUtils;

import java.util.concurrent.TimeUnit;

abstract class HomePrompt {
    /**
     * The dialog this prompt instance last built; isDialogShowing reads it so a second event
     * cannot open another dialog on top.
     */
    BaseDialog dialog;
    HomeActivity activity;
    /**
     * Set by setPending and cleared by runPending once show() has run.
     */
    private boolean pending;

    HomePrompt(final HomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns this so calls can chain, but typed as HomePrompt, so a caller must cast to reach
     * subclass members.
     */
    HomePrompt setPending(boolean b) {
        this.pending = b;
        return this;
    }

    boolean isDialogShowing() {
        // False until a dialog has been built.
        return dialog != null && dialog.isShowingDialog();
    }

    /**
     * Shows at most once for each setPending(true), and does nothing otherwise; for
     * SyncErrorPrompt, CertificatePrompt and ServerDisabledPrompt, whose show() is empty, it only
     * clears the flag.
     */
    final void runPending() {
        if (pending) {
            show();
            this.pending = false;
        }
    }

    abstract void show();

    abstract void register();

    abstract void unregister();

    // True when the given account is the one shown, or the store-wide view is shown.
    boolean isActiveAccount(Folder account) {
        // Compares by reference, so a different Folder instance for the same account does not
        // match.
        boolean activeAccount = false;
        if (account == activity.getAccount() ||
                activity.getAccount() == MailStore.getInstance()) {
            activeAccount = true;
        }
        return activeAccount;
    }

    /**
     * Warns about low storage and offers attachment settings or general settings; it never calls
     * isActiveAccount, so events for any account are taken.
     */
    static class LowStoragePrompt extends HomePrompt {
        LowStoragePrompt(HomeActivity activity) {
            super(activity);
        }

        @Override
        void show() {
            showLowStorageDialog();
        }

        @Override
        void register() {
            NotificationCenter.getInstance().addSyncListener(listener);
        }

        @Override
        void unregister() {
            NotificationCenter.getInstance().removeSyncListener(listener);
        }

        private void showLowStorageDialog() {
            // Returning here keeps a second warning off the screen, and in that case the storage
            // notification is left in place.
            if (isDialogShowing()) {
                return;
            }
            // The system storage notification is cleared before the in-app dialog is shown.
            NotificationCenter.getInstance().cancelStorageNotification();
            final BaseDialog.DialogClickListener buttonListener = new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    // Each branch records an analytics event; positive opens attachment settings,
                    // negative opens general settings, and BUTTON_NEUTRAL only records the cancel.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            AnalyticsTracker.trackEvent(activity, "low_storage_warning",
                                    "low_storage_warning_dlg_clear_attachment");
                            activity.openAttachmentSettings();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            AnalyticsTracker.trackEvent(activity, "low_storage_warning",
                                    "low_storage_warning_dlg_change_sync_window");
                            activity.openSettings();
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            AnalyticsTracker.trackEvent(activity, "low_storage_warning",
                                    "low_storage_warning_dlg_cancel");
                            break;
                        default:
                            break;
                    }
                }
            };

            // Cancelling also runs buttonListener, and touching outside the dialog does not
            // dismiss it.
            dialog = new InfoDialog()
                    .setTitleRes(R.string.dialog_low_storage_title)
                    .setPositiveButton(R.string.dialog_low_storage_clear_attachment, buttonListener)
                    .setNegativeButton(R.string.dialog_low_storage_change_sync_window, buttonListener)
                    .setCancelListener(buttonListener)
                    .setCancelOnTouchOutside(false);
            dialog.showInActivity(activity);

            // Logged after the dialog is shown, whether the listener or runPending got here.
            AnalyticsTracker.trackEvent(activity, "low_storage_warning",
                    "low_storage_warning_dlg_show");
        }

        private Filter2<Folder> listener = new Filter2<Folder>() {
            @Override
            public boolean accept(Folder folder, boolean isSet) {
                // isSet true means the event is declined, as are events while the activity is
                // finishing or a dialog is open.
                if (activity.isFinishing() || isDialogShowing() || isSet) {
                    return false;
                }
                // Stores the current time as the low-storage warning time before the dialog is
                // posted.
                AppSettings.getInstance().setLowStorageWarningTime(System.currentTimeMillis());
                // The dialog is built in a posted Runnable rather than inside accept, so it runs
                // on the handler's thread after accept has already returned true.
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showLowStorageDialog();
                    }
                });
                return true;
            }
        };
    }

    /**
     * Shows a one-button message naming the account, with text taken from the NotificationError;
     * show() is empty, so runPending has no effect here.
     */
    static class SyncErrorPrompt extends HomePrompt {
        SyncErrorPrompt(HomeActivity activity) {
            super(activity);
        }

        @Override
        void show() {

        }

        @Override
        void register() {
            NotificationCenter.getInstance().addStorageListener(listener);
        }

        @Override
        void unregister() {
            NotificationCenter.getInstance().removeStorageListener(listener);
        }

        private Filter2<NotificationError> listener = new Filter2<NotificationError>() {
            @Override
            public boolean accept(final NotificationError notificationError, boolean isSet) {
                // Through isActiveAccount, errors for other accounts are declined unless the
                // store-wide view is shown.
                if (activity.isFinishing() || isDialogShowing() || isSet ||
                        !isActiveAccount(notificationError.getAccount())) {
                    return false;
                }
                // Now plus 86,400,000 ms; an event at time t stores t + 86,400,000 for the
                // account's remote id.
                long showWhen = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
                AppSettings.getInstance().setAccountShowSyncErrorTime(
                        notificationError.getAccount().getRemoteId(), showWhen);
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showSyncError(notificationError.getAccount(), notificationError.getErrorStringId());
                    }
                });
                return true;
            }
        };

        /**
         * errorRes is used as the message's string resource id, and the title formats the account
         * name into account_sync_error_title.
         */
        private void showSyncError(Folder account, int errorRes) {
            if (!isDialogShowing()) {
                String accountInfo = activity.getString(R.string.account_sync_error_title, account.getName());
                dialog = new InfoDialog().setMessageResId(errorRes)
                        .setTitle(accountInfo)
                        .setPositiveButton(R.string.dialog_positive_label, null);
                dialog.showInActivity(activity);
            }
        }
    }

    /**
     * Hands an untrusted certificate to TrustCertificateActivity instead of building a dialog, and
     * never assigns dialog itself.
     */
    static class CertificatePrompt extends HomePrompt {
        CertificatePrompt(HomeActivity activity) {
            super(activity);
        }

        @Override
        void show() {
        }

        @Override
        void register() {
            NotificationCenter.getInstance().addProvisionListener(listener);
        }

        @Override
        void unregister() {
            NotificationCenter.getInstance().removeProvisionListener(listener);
        }

        private Filter2<NotificationTarget> listener = new Filter2<NotificationTarget>() {
            @Override
            public boolean accept(NotificationTarget target, boolean isSet) {
                // Unlike the other listeners it has no isDialogShowing check, and it starts the
                // activity inside accept without posting.
                if (activity.isFinishing() || isSet ||
                        !isActiveAccount(target.getAccount())) {
                    return false;
                }
                long showWhen = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
                AppSettings.getInstance().setAccountShowCertNotTrustTime(
                        target.getAccount().getRemoteId(), showWhen);
                // target.getTarget() supplies the CertificateVerifyException that the trust intent
                // is built from.
                showCertificateDialog(target.getTarget());
                return true;
            }

        };

        /**
         * createTrustIntent may return null, in which case nothing starts;
         * overridePendingTransition(0, 0) turns off the transition animation.
         */
        private void showCertificateDialog(CertificateVerifyException certificateException) {
            Intent intent = TrustCertificateActivity.createTrustIntent(activity, certificateException);
            if (intent != null) {
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Reports a server-disabled login failure for the shown account, with an OK button and, when
     * available, a help button.
     */
    static class ServerDisabledPrompt extends HomePrompt {
        ServerDisabledPrompt(HomeActivity activity) {
            super(activity);
        }

        @Override
        void show() {
        }

        @Override
        void register() {
            NotificationCenter.getInstance().addCertificateListener(listener);
        }

        @Override
        void unregister() {
            NotificationCenter.getInstance().removeCertificateListener(listener);
        }

        private Filter2<AccountStoreBinding> listener = new Filter2<AccountStoreBinding>() {
            @Override
            public boolean accept(final AccountStoreBinding binding, boolean isSet) {
                // Same decline rules as SyncErrorPrompt, with the account taken from
                // binding.getFolder().
                if (activity.isFinishing() || isDialogShowing() || isSet ||
                        !isActiveAccount(binding.getFolder())) {
                    return false;
                }
                long showWhen = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
                AppSettings.getInstance().setAccountShowServerDisabledTime(
                        binding.getFolder().getRemoteId(), showWhen);
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showServerDisabledDialog(binding.getFolder(), binding.getLoginException());
                    }
                });
                return true;
            }
        };

        private void showServerDisabledDialog(Folder folder, final AccountLoginException exception) {
            if (!isDialogShowing()) {
                // The title formats the folder name and the exception's account, turned into text
                // by toString().
                String accountInfo = activity.getString(R.string.dialog_server_disabled_title,
                        folder.getName(), exception.getAccount().toString());
                dialog = new InfoDialog().
                        setTitle(accountInfo).
                        setPositiveButton(R.string.dialog_positive_label, null);
                // The help button is added only when getAccountName() is non-empty. Its value is
                // the link that ViewUtils.openLink opens.
                if (!TextUtils.isEmpty(exception.getAccountName())) {
                    dialog.setNegativeButton(R.string.dialog_help_label,
                            new BaseDialog.DialogClickListener() {
                                @Override
                                public void onButtonClick(BaseDialog dialog, int which) {
                                    ViewUtils.openLink(activity, exception.getAccountName());
                                }
                            });
                }
                dialog.showInActivity(activity);
            }
        }
    }

    /**
     * Asks the user to sign in again through OAuth: mailboxType -1 is a plain expired-token
     * reauth, and any other value asks for added scope for that mailbox type and adds a cancel
     * button.
     */
    static class OAuthPrompt extends HomePrompt {
        private Container account;
        /**
         * Read only by show(); with the default -1 the expired-token flow is used.
         */
        private int mailboxType = -1;

        OAuthPrompt(HomeActivity activity) {
            super(activity);
        }

        public void setMailboxType(int type) {
            this.mailboxType = type;
        }

        void loadAccount(long accountId) {
            try {
                // A failed lookup leaves account null, and show() is then a no-op.
                account = MailStore.getInstance().getFolderById(accountId);
            } catch (EntityException e) {
                account = null;
            }
        }

        @Override
        void show() {
            // Only a loaded Folder gets a dialog; a null account fails the instanceof test.
            if (account instanceof Folder) {
                showReauthDialog((Folder) account, mailboxType);
            }
        }

        @Override
        void register() {
            NotificationCenter.getInstance().addNewMessageListener(listener);
        }

        @Override
        void unregister() {
            NotificationCenter.getInstance().removeNewMessageListener(listener);
        }

        private Filter2<NotificationKey2> listener = new Filter2<NotificationKey2>() {
            @Override
            public boolean accept(final NotificationKey2 key, boolean isSet) {
                // The cheap checks run before the folder lookup, and a lookup that throws
                // EntityException declines the event.
                if (activity.isFinishing() || isDialogShowing()) {
                    return false;
                }
                try {
                    final Folder folder = MailStore.getInstance().getFolderById(key.getId());
                    if (isSet || !isActiveAccount(folder)) {
                        return false;
                    }
                    long showWhen = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
                    AppSettings.getInstance().setAccountShowAuthErrorTime(folder.getRemoteId(), showWhen);
                    activity.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // key.getTag() is passed as the mailbox type, so its value picks the
                            // expired-token or the added-scope flow.
                            showReauthDialog(folder, key.getTag());
                        }
                    });
                    return true;
                } catch (EntityException e) {
                    return false;
                }
            }
        };

        private void showReauthDialog(final Folder folder, final int mailboxType) {
            if (isDialogShowing()) {
                return;
            }
            // The failure notification is cleared even when no authenticator is found and no
            // dialog follows.
            NotificationCenter.getInstance()
                    .cancelFailureNotification(folder.getId2());
            // Tries the account's login user name first, then its remote id.
            OAuthAuthenticator authenticator =
                    AccountLookup.findAuthenticator(folder.getSettingsInfo().getUsername());

            if (null == authenticator) {
                authenticator = AccountLookup.findAuthenticator(folder.getRemoteId());
            }
            // When neither lookup finds an authenticator, nothing is shown.
            if (null != authenticator) {
                final String tag = OAuthLoginActivity.getReauthTag(authenticator);
                BaseDialog.DialogClickListener buttonListener = new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int which) {
                        // Stays 0 when no network is found, so the stored auth error time is reset
                        // to 0; a confirm with network sets it to now plus 60,000 ms.
                        long showWhen = 0L;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                if (!NetworkStatusMonitor.getInstance().refresh()) {
                                    ToastManager.show(R.string.available_network_not_found_message);
                                } else {
                                    AnalyticsTracker.trackEvent(activity, tag, "reauch_confirm");
                                    showWhen = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
                                    // -1 restarts setup for an expired token, and any other type
                                    // asks SetupActivity for the added scope of that mailbox type.
                                    if (mailboxType == -1) {
                                        SetupActivity.startForExpiredToken(activity, folder.getRemoteId());
                                    } else {
                                        SetupActivity.startForOAuthIncScope(activity, folder.getRemoteId(), mailboxType);
                                    }
                                }
                                AppSettings.getInstance().setAccountShowAuthErrorTime(folder.getRemoteId(), showWhen);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            // These branches only record the cancel event and leave the stored
                            // auth error time unchanged.
                            case DialogInterface.BUTTON_NEGATIVE:
                                AnalyticsTracker.trackEvent(activity, tag, "reauch_cancel");
                            default:
                                break;
                        }
                    }
                };

                AnalyticsTracker.trackEvent(activity, tag, "reauch_show_dialog");
                // The -1 case gets only an OK button, while cancelling still goes through
                // buttonListener.
                if (mailboxType == -1) {
                    String title = activity.getString(OAuthLoginActivity.getOauthRequiredMessage(authenticator), folder.getName());
                    dialog = new InfoDialog().setTitle(title)
                            .setPositiveButton(R.string.dialog_positive_label, buttonListener)
                            .setCancelListener(buttonListener);
                    dialog.showInActivity(activity);
                } else {
                    String title = activity.getString(OAuthLoginActivity.getIncAuthRequiredMessage(authenticator, mailboxType), folder.getName());
                    dialog = new InfoDialog().setTitle(title)
                            .setPositiveButton(R.string.dialog_positive_label, buttonListener)
                            .setNegativeButton(R.string.dialog_negative_label, buttonListener)
                            .setCancelListener(buttonListener);
                    dialog.showInActivity(activity);
                }
            }
        }
    }

    /**
     * Handles login failures by asking for a new password, or, when folder.applyFlag(false)
     * returns true, by offering a password-expired re-login screen instead.
     */
    static class PasswordPrompt extends HomePrompt {
        private Container account;
        /**
         * show() passes this value to showPasswordDialog as the error detail text.
         */
        private String password;

        PasswordPrompt(HomeActivity activity) {
            super(activity);
        }

        void setPassword(String password) {
            this.password = password;
        }

        void loadAccount(long accountId) {
            try {
                account = MailStore.getInstance().getFolderById(accountId);
            } catch (EntityException e) {
                account = null;
            }
        }

        @Override
        void show() {
            if (account instanceof Folder) {
                showPasswordDialog((Folder) account, password, true);
            }
        }

        @Override
        void register() {
            NotificationCenter.getInstance().addSendErrorListener(listener);
        }

        @Override
        void unregister() {
            NotificationCenter.getInstance().removeSendErrorListener(listener);
        }

        private Filter2<NotificationKey> listener = new Filter2<NotificationKey>() {
            @Override
            public boolean accept(final NotificationKey key, boolean isSet) {
                if (activity.isFinishing() || isDialogShowing()) {
                    return false;
                }
                Folder folder = null;
                try {
                    // A failed lookup leaves folder null, and the check below declines the event.
                    folder = MailStore.getInstance().getFolderById(key.getMessageId());
                } catch (EntityException ignore) {
                }
                // Null, isSet or another account's folder all decline before any time is stored.
                if (folder == null || isSet || !isActiveAccount(folder)) {
                    return false;
                }
                long showWhen = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
                AppSettings.getInstance().setAccountShowAuthErrorTime(folder.getRemoteId(), showWhen);
                final Folder finalFolder = folder;
                activity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPasswordDialog(finalFolder, key.getTag(), true);
                    }
                });
                return true;
            }
        };

        /**
         * turnedOff picks the title: true gives password_error_info, and false (used on a
         * wrong-password retry) gives edit_password_error_info.
         */
        private void showPasswordDialog(final Folder folder, String errorDetail, boolean turnedOff) {
            if (isDialogShowing()) {
                return;
            }
            // Fixed for this dialog: true builds the re-login InfoDialog, and false builds a
            // password EditDialog.
            final boolean expired = folder.applyFlag(false);
            BaseDialog.DialogClickListener buttonListener = new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    long showWhen = 0L;
                    // Without network nothing is saved and the stored auth error time becomes 0;
                    // otherwise it becomes now plus 60,000 ms before the re-login screen opens or
                    // the password is validated.
                    if (!NetworkStatusMonitor.getInstance().refresh()) {
                        ToastManager.show(R.string.available_network_not_found_message);
                    } else {
                        showWhen = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
                        if (expired) {
                            Intent intent = QQSetupActivity.createPwdExpiredIntent(activity, folder.getRemoteId());
                            activity.startActivity(intent);
                        } else {
                            // dialog here is the clicked dialog handed to onButtonClick, which in
                            // this branch is the EditDialog built below, so the cast holds.
                            String password = ((EditDialog) dialog).getText().toString();
                            Rule rule = folder.getSettingsInfo().getParentRule();
                            // The same password is set for both receiving and sending.
                            rule.setPassword(password);
                            rule.setSendPassword(password);
                            saveAccountSettings(folder, rule);
                        }
                    }
                    AppSettings.getInstance().setAccountShowAuthErrorTime(folder.getRemoteId(), showWhen);
                }
            };

            // Only the positive button carries buttonListener; the negative button just closes the
            // dialog with no stored time change.
            if (expired) {
                dialog = new InfoDialog()
                        .setDetails(errorDetail, null)
                        .setTitle(activity.getString(R.string.dialog_qq_password_expired, folder.getName()))
                        .setPositiveButton(R.string.dialog_qq_re_login, buttonListener)
                        .setPositiveHighlighted(true)
                        .setNegativeButton(R.string.dialog_negative_label, null)
                        .setCancelOnTouchOutside(false);
            } else {
                dialog = new EditDialog().setInputType(
                        EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD)
                        .setTitle(turnedOff ? activity.getString(R.string.password_error_info, folder.getName())
                                : activity.getString(R.string.edit_password_error_info, folder.getName()))
                        .setPositiveButton(R.string.dialog_positive_label, buttonListener)
                        .setNegativeButton(R.string.dialog_negative_label, null);
            }
            dialog.showInActivity(activity);
            // Clears the account notification for this folder once the dialog is up.
            NotificationCenter.getInstance().cancelAccountNotification(folder.getId2());
        }

        private void saveAccountSettings(final Folder folder, final Rule rule) {
            Rule.RuleCallback ruleCallback = new Rule.RuleCallback() {
                @Override
                public void onComplete() {
                }

                @Override
                public void onError(ProtocolState state) {
                    // Every result, SUCCESS included, arrives through onError; onComplete does
                    // nothing.
                    if (activity.isFinishing()) {
                        return;
                    }
                    switch (state.status) {
                        case SUCCESS:
                            // Only on success are the validated settings copied into the folder
                            // and sync restarted.
                            folder.getSettingsInfo().copyFrom(rule);
                            EldarenService.restartSync(folder.getId2());
                            // the login-failed notification, posted after the dialog showed, goes too
                            NotificationCenter.getInstance().cancelAccountNotification(folder.getId2());
                            ToastManager.showWithIcon(R.drawable.ic_toast_succeed,
                                    R.string.edit_password_success);
                            break;
                        case OAUTH_NEEDED:
                            // Builds a fresh OAuthPrompt for this account and shows it at once
                            // through the pending path, with expired-token type -1.
                            OAuthPrompt prompt = new OAuthPrompt(activity);
                            prompt.loadAccount(folder.getId2());
                            prompt.setMailboxType(-1);
                            prompt.setPending(true);
                            prompt.runPending();
                            break;
                        case WRONG_PASSWORD:
                            // Reopens the password dialog with no detail text and the retry title.
                            showPasswordDialog(folder, null, false);
                            break;
                        case CERTIFICATION_NOT_TRUSTED:
                            CertificateVerifyException exception = null;
                            Intent intent = null;
                            // Falls back to an error toast when the exception is not a
                            // CertificateVerifyException or no trust intent can be made.
                            if (state.exception instanceof CertificateVerifyException) {
                                exception = (CertificateVerifyException) state.exception;
                                intent = TrustCertificateActivity.createTrustIntent(activity, exception);
                            }
                            if (intent != null) {
                                activity.startActivity(intent);
                                activity.overridePendingTransition(0, 0);
                            } else {
                                ToastManager.showWithIcon(R.drawable.ic_toast_error,
                                        R.string.edit_password_error);
                            }
                            break;
                        case SERVER_DISABLED:
                            // The cast is needed because setPending returns HomePrompt; the dialog
                            // is then shown directly with this folder and exception.
                            if (state.exception instanceof AccountLoginException) {
                                ((ServerDisabledPrompt) new ServerDisabledPrompt(activity)
                                        .setPending(true))
                                        .showServerDisabledDialog(folder, (AccountLoginException) state.exception);
                            }
                            break;
                        default:
                            ToastManager.showWithIcon(R.drawable.ic_toast_error,
                                    R.string.edit_password_error);
                            break;

                    }
                }
            };
            // Validation starts here, and its outcome reaches the UI only through ruleCallback.
            rule.validate(ruleCallback, true);
        }
    }
}
