/*
 * Shows and edits the settings of one mail account: names, signature, sync switches and windows,
 * message and attachment download limits and soft delete, plus entries that hand off to the host
 * for server, folder, S/MIME, out-of-office and delete actions. The host presenter supplies the
 * account in onActivityCreated. A null account makes the screen back out; otherwise the listeners
 * are bound. On each onResume, and after several edits, refreshAccount reloads the account from
 * MailStore by id and rewrites the widgets from it and from SyncSettings. Listeners write edits
 * into the account object and SyncSettings and log each through onSubmit. Turning on calendar or
 * contact sync can first need a runtime permission, and contact sync can also need a new OAuth
 * authorization.
 */
package com.eldaren.email.ui.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.notification.NotificationCenter;
import com.eldaren.email.registry.AccountLookup;
import com.eldaren.email.sync.model.DownloadSizeLimit;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.SyncConfig;
import com.eldaren.email.sync.model.SyncIntervals;
import com.eldaren.email.sync.model.SyncOptions;
import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.base.PermissionActivity;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.setup.SetupActivity;
import com.eldaren.email.ui.setup.oauth.OAuthLoginActivity;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ServerUrlSelector;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.helper.TrailingNewlineTrimmer;
import com.eldaren.email.accountsetup.AccountHelper;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.accountsetup.PermissionRequester;
import com.eldaren.email.accountsetup.Permissions;
import com.eldaren.email.accountsetup.SyncSettings;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.setting.ActionItem;
import com.eldaren.email.widget.setting.DialogListItem;
import com.eldaren.email.widget.setting.EditActionItem;
import com.eldaren.email.widget.setting.EditItem;
import com.eldaren.email.widget.setting.ListSettingItem;
import com.eldaren.email.widget.setting.NoOpSettingListener;
import com.eldaren.email.widget.setting.SwitchItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fields host, activity, activityCreated and className used below are not declared here, so
 * they come from BaseFragment; host is typed by the AccountSettingsPresenter parameter.
 */
public class AccountSettingsFragment extends BaseFragment<AccountSettingsFragment.AccountSettingsPresenter> {
    /**
     * The app name string is compiled as a regular expression when the class is initialized, read
     * through AppRuntime.getContext(). linkifySignature uses it to find each occurrence of the
     * name in a signature.
     */
    private static final Pattern APP_NAME_PATTERN = Pattern.compile(AppRuntime.getContext().getString(R.string.app_name));
    private ActionItem deleteAccountItem;

    /**
     * Replaced by a freshly loaded copy on every refreshAccount. The anonymous listeners read this
     * field when they run, not when they were created, so they act on the newest copy.
     */
    private Folder account;

    private EditItem senderNameItem;
    private EditItem displayNameItem;
    private EditActionItem signatureItem;
    private ActionItem outOfOfficeItem;
    private ActionItem smimeItem;

    private DialogListItem syncIntervalItem;
    private ActionItem syncedFoldersItem;
    private SwitchItem emailSyncSwitch;
    private ListSettingItem syncWindowItem;
    private SwitchItem taskSyncSwitch;
    private SwitchItem contactSyncSwitch;
    private SwitchItem calendarSyncSwitch;
    private DialogListItem calendarSyncWindowItem;
    /**
     * Hidden by updateSyncSettings when the account's getChildren() list is empty.
     */
    private View syncSettingContainer;
    /**
     * Shown only when the message size policy is set or the account is selectable; see
     * updateAttachmentSettings.
     */
    private ViewGroup dataUsageContainer;
    private DialogListItem messageSizeLimitItem;
    private EditItem attachmentSizeItem;
    private SwitchItem softDeleteSwitch;
    private ActionItem editFolderItem;
    private ActionItem serverItem;

    public AccountSettingsFragment() {
        className = "AST";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu would not be called, and the toolbar title would
        // never be set to the account name.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.account_settings_fragment, container, false);
        // Returning false handles no touch, so events keep their normal dispatch.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View targetView, MotionEvent event) {
                return false;
            }
        });
        Toolbar toolbar = (Toolbar) ViewUtils.findChildView(view, R.id.toolbar_view);
        // The views are only looked up here. Their listeners are attached later in
        // onActivityCreated, because the account they act on is not known until then.
        activity.setToolbar(toolbar);

        signatureItem = (EditActionItem) ViewUtils.findChildView(view, R.id.account_setting_signature);
        displayNameItem = (EditItem) ViewUtils.findChildView(view, R.id.account_display_name);
        senderNameItem = (EditItem) ViewUtils.findChildView(view, R.id.account_sender_name);
        serverItem = (ActionItem) ViewUtils.findChildView(view, R.id.account_setting_server);
        editFolderItem = (ActionItem) ViewUtils.findChildView(view, R.id.account_setting_edit_folder);
        outOfOfficeItem = (ActionItem) ViewUtils.findChildView(view, R.id.account_setting_ooo);
        syncIntervalItem = (DialogListItem) ViewUtils.findChildView(view, R.id.account_sync_interval);
        syncedFoldersItem = (ActionItem) ViewUtils.findChildView(view, R.id.account_synced_mail_folders);
        emailSyncSwitch = (SwitchItem) ViewUtils.findChildView(view, R.id.enable_email_sync);
        syncWindowItem = (ListSettingItem) ViewUtils.findChildView(view, R.id.account_sync_window);
        taskSyncSwitch = (SwitchItem) ViewUtils.findChildView(view, R.id.enable_task_sync);
        contactSyncSwitch = (SwitchItem) ViewUtils.findChildView(view, R.id.enable_contact_sync);
        calendarSyncSwitch = (SwitchItem) ViewUtils.findChildView(view, R.id.enable_calendar_sync);
        calendarSyncWindowItem = (DialogListItem) ViewUtils.findChildView(view, R.id.calendar_sync_window);
        dataUsageContainer = (ViewGroup) ViewUtils.findChildView(view, R.id.account_data_usage_container);
        messageSizeLimitItem = (DialogListItem) ViewUtils.findChildView(view, R.id.message_size_limit);
        attachmentSizeItem = (EditItem) ViewUtils.findChildView(view, R.id.limit_attachment_download_size);
        softDeleteSwitch = (SwitchItem) ViewUtils.findChildView(view, R.id.enable_soft_delete);
        smimeItem = (ActionItem) ViewUtils.findChildView(view, R.id.smime_action_item);
        deleteAccountItem = (ActionItem) ViewUtils.findChildView(view, R.id.delete_account);
        syncSettingContainer = ViewUtils.findChildView(view, R.id.account_sync_setting_container);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getAccount is read once here. Later reloads come from MailStore by the id of this
        // object.
        account = host.getAccount();
        if (account == null) {
            // Posting defers the back navigation until the current lifecycle callback has
            // returned, instead of popping the screen in the middle of it.
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    activity.onBackPressed();
                }
            });
        } else {
            bindListeners();
            // The menu is rebuilt now that account is set, so onPrepareOptionsMenu passes its
            // guard and puts the account name in the title.
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the host redraw its own views after edits made on this screen.
        host.onRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here means changes made on screens opened from this one, such as server or
        // folder settings, show when the user returns.
        refreshAccount();
        AnalyticsTracker.onPageStart(getActivity(), "SettingsAccount");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getActivity(), "SettingsAccount");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Before onActivityCreated has run, or when there is no account, the menu is left as it is
        // and super is not called.
        if (activityCreated && account != null) {
            super.onPrepareOptionsMenu(menu);
            ViewUtils.resetActionBar(activity.getSupportActionBar(), menu);

            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(account.getDisplayName());
            }
        }
    }

    /**
     * Asks the user to authorize again so the login gains the extra OAuth scope passed in. The
     * account's failure notification is cleared first. With a network connection, the positive
     * button opens SetupActivity with the remote id and the expired-token and scope extras.
     * Without one, it only shows a toast. The negative button, the neutral button and a cancel
     * each set the contact switch back to off, whatever scope was asked for.
     */
    protected void showReauthDialog(final int scope) {
        NotificationCenter.getInstance().cancelFailureNotification(account.getId2());
        OAuthAuthenticator authenticator = account.getSettingsInfo() == null ? null
                : AccountLookup.findAuthenticator(account.getSettingsInfo().getUsername());
        // The remote id is tried only when the login user name has no authenticator. With
        // neither, no dialog is shown and the switch keeps its value.
        if (authenticator == null) {
            authenticator = AccountLookup.findAuthenticator(account.getRemoteId());
        }
        if (authenticator != null) {
            final String loginTag = OAuthLoginActivity.getReauthTag(authenticator);
            BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Without a connection nothing is launched and the contact switch
                            // keeps its value.
                            if (!NetworkStatusMonitor.getInstance().isConnected()) {
                                ToastManager.show(R.string.available_network_not_found_message);
                                break;
                            }
                            AnalyticsTracker.trackEvent(AccountSettingsFragment.this.getActivity(), loginTag, "reauch_confirm");
                            // Until setup completes, neither the account nor SyncSettings records
                            // contact sync. The switch is rewritten on the next refreshAccount,
                            // which runs in onResume when the user returns.
                            Intent intent = new Intent(AccountSettingsFragment.this.getActivity(), SetupActivity.class);
                            intent.putExtra("isFirstAccount", false);
                            intent.putExtra("loginEmail", account.getRemoteId());
                            intent.putExtra("isOAuthTokenExpired", true);
                            intent.putExtra("oauthIncScope", scope);
                            intent.putExtra("googleIncOAuthForContact", true);
                            intent.putExtra("activityTrack", Breadcrumb.forContext(AccountSettingsFragment.this.getActivity()));
                            startActivity(intent);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            AnalyticsTracker.trackEvent(AccountSettingsFragment.this.getActivity(), loginTag, "reauch_cancel");
                            contactSyncSwitch.setValue(false);
                            break;
                        // The same listener is also registered as the cancel listener; the neutral
                        // button is handled like the negative one.
                        case DialogInterface.BUTTON_NEUTRAL:
                            AnalyticsTracker.trackEvent(AccountSettingsFragment.this.getActivity(), loginTag, "reauch_cancel");
                            contactSyncSwitch.setValue(false);
                            break;
                    }
                }
            };
            AnalyticsTracker.trackEvent(getActivity(), loginTag, "reauch_show_dialog");
            // The message resource is chosen from the authenticator and scope, then formatted with
            // the account's display name.
            int messageId = OAuthLoginActivity.getIncAuthRequiredMessage(authenticator, scope);
            String message = getString(messageId, new Object[]{this.account.getDisplayName()});
            new InfoDialog()
                    .setTitle(message)
                    .setPositiveButton(R.string.dialog_positive_label, listener)
                    .setNegativeButton(R.string.dialog_negative_label, listener)
                    .setCancelListener(listener)
                    .showInActivity(this.activity);
        }
    }

    /**
     * Runs once the account is known. Each helper attaches listeners for one group of widgets, and
     * some also hide widgets the account does not support.
     */
    private void bindListeners() {
        bindSignatureListeners();
        bindSyncSettings();
        bindAttachmentSettings();
        bindSmimeListener();
        bindServerAndFolderListeners();
        bindDeleteAccountListener();
    }

    private void bindDeleteAccountListener() {
        deleteAccountItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                // The tap is logged before the dialog is shown, so it is counted even if the user
                // then cancels.
                onSubmit("delete_account");

                BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The delete is skipped when the activity is already finishing.
                                // Only a positive answer in a live activity passes the account to
                                // host.deleteAccount.
                                if (!activity.isFinishing()) {
                                    AnalyticsTracker.trackEvent(activity, "delete_account", "confirm");
                                    host.deleteAccount(account);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                AnalyticsTracker.trackEvent(activity, "delete_account", "cancel");
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                AnalyticsTracker.trackEvent(activity, "delete_account", "cancel");
                                break;
                        }
                    }
                };
                // The confirmation text is formatted with the account's display name.
                String message = getActivity().getString(R.string.account_delete_dlg_instructions_fmt, account.getDisplayName());
                new InfoDialog()
                        .setTitle(message)
                        .setPositiveButton(R.string.dialog_positive_label, listener)
                        .setNegativeButton(R.string.dialog_negative_label, listener)
                        .setCancelListener(listener)
                        .showInActivity(activity);

            }
        });
    }

    private void bindServerAndFolderListeners() {
        // With no settings info the server item stays available. Only an OAuth login, whose server
        // is fixed, hides it.
        if (account.getSettingsInfo() == null || !account.getSettingsInfo().isOAuthRequired()) {
            serverItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
                @Override
                public void onChanged(View view) {
                    onSubmit("server_config");
                    host.openServerSettings();
                }
            });
        } else {
            serverItem.setVisibility(View.GONE);
        }

        // This listener is attached for every account. Whether the item is visible is decided on
        // each refresh by updateEditFolderVisibility.
        editFolderItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                onSubmit("Edit Folder");
                host.openEditFolder();
            }
        });
    }

    private void bindSmimeListener() {
        smimeItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                onSubmit("smime_settings");
                // The current account object is handed to the host, which opens the S/MIME screen
                // for it.
                host.openSmime(account);
            }
        });
    }

    private void bindSignatureListeners() {
        // Turns the edited signature into HTML. Empty text is replaced by a single space before
        // links are added. The HTML from Html.toHtml is trimmed and stored, and the linked text is
        // written back so the editor shows the new links.
        signatureItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                SpannableString spanned = new SpannableString(signatureItem.getText());
                if (TextUtils.isEmpty(spanned)) {
                    spanned = new SpannableString(" ");
                }
                linkifySignature(spanned);
                onSubmit("signature_changed");
                account.setSignature(Html.toHtml(spanned).trim());
                signatureItem.setText(spanned);
            }
        });
        displayNameItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                onSubmit("account_name_changed");
                // The trimmed display name is stored through setPath. The menu is then rebuilt so
                // the toolbar title shows the new name.
                account.setPath(displayNameItem.getValue().trim());
                activity.supportInvalidateOptionsMenu();
            }
        });
        senderNameItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                onSubmit("sender_name_changed");
                // The sender name is stored exactly as typed; unlike the display name, it is not
                // trimmed.
                account.setSenderName(senderNameItem.getValue());
            }
        });
        outOfOfficeItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                onSubmit("Out of Office");
                host.openOutOfOffice();
            }
        });
    }

    /**
     * Calendar widgets are wired only when account.isBusy() is true and contact sync only when
     * account.isOpen() is true. Otherwise those widgets are hidden for good on this screen.
     */
    private void bindSyncSettings() {
        bindSyncIntervalSetting();
        bindSyncWindowSetting();
        if (account.isBusy()) {
            bindCalendarSync();
        } else {
            calendarSyncSwitch.setVisibility(View.GONE);
            calendarSyncWindowItem.setVisibility(View.GONE);
        }
        if (account.isOpen()) {
            bindContactSync();
        } else {
            contactSyncSwitch.setVisibility(View.GONE);
        }
    }

    private void bindSyncIntervalSetting() {
        // The same list feeds both the labels and the values, so the selected position maps back
        // to an interval code.
        List<Integer> intervals = SyncIntervals.getSyncIntervals(account);
        syncIntervalItem.setEntriesAndValues(getCheckFrequencyLabels(intervals), intervals);
        syncIntervalItem.setOnViewClickListener(new ListSettingItem.ViewClickListener() {
            @Override
            public boolean onClick() {

                return false;
            }
        });
        syncIntervalItem.setOnSettingItemChangedListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                onSubmit("change_sync_interval_changed");
                // The chosen interval replaces the account's SyncConfig. refreshAccount then
                // redraws the enabled states and the shown value.
                int interval = syncIntervalItem.getValue();
                account.setSyncEngine(new SyncConfig(interval));
                refreshAccount();
            }
        });
    }

    private void bindSyncWindowSetting() {
        emailSyncSwitch.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
            @Override
            public void onChanged(SwitchItem switchItem) {
                // The value goes both into the account and into SyncSettings. updateEmailSync
                // reads it back from SyncSettings on every refresh, so the SyncSettings value is
                // the one that survives.
                account.setSelected(switchItem.getValue());
                SyncSettings.setAppAutoSyncEnabled(getContext(), account.getRemoteId(), switchItem.getValue());
                refreshAccount();
            }
        });
        if (account.isTaskSyncSupported()) {
            taskSyncSwitch.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
                @Override
                public void onChanged(SwitchItem switchItem) {
                    account.setSubscribed(switchItem.getValue());
                    // Turning tasks on first marks the account task-syncable. Turning them off
                    // only clears auto-sync and leaves the syncable flag as it was.
                    if (switchItem.getValue()) {
                        SyncSettings.setTaskSyncable(getContext(), account.getRemoteId(), true);
                    }
                    SyncSettings.setTaskAutoSync(getContext(), account.getRemoteId(), switchItem.getValue());
                    refreshAccount();
                }
            });
        } else {
            taskSyncSwitch.setVisibility(View.GONE);
        }
        List<Integer> windows = SyncOptions.getLookbackOptions(account);
        // When getUnreadTotal() is -2, the -2 option is put at the front so the current value is
        // listed. That value has the "auto" label. The list returned by getLookbackOptions must
        // be mutable for this.
        boolean neteaseTipAutoMail = account.getUnreadTotal() == -2;
        if (neteaseTipAutoMail) {
            // For example, options [1, 2, 3] become [-2, 1, 2, 3], and getMailWindowLabels gives
            // the auto label first.
            windows.add(0, -2);
        }
        syncWindowItem.setEntriesAndValues(getMailWindowLabels(windows), windows);
        syncWindowItem.setOnSettingItemChangedListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                onSubmit("change_sync_window_changed");
                // For example, with a policy whose getMaxEmailLookback() is 3, picking 5 sets the
                // limitation flag. The 5 is still stored by setOrder below.
                int newSyncWindow = syncWindowItem.getValue();
                com.eldaren.email.sync.model.Account2 limits = account.getServerPolicy();
                // The limitation flag is only ever set here, never cleared, and only when the
                // account has a policy and the new value is above its mail lookback.
                if (limits != null && newSyncWindow > limits.getMaxEmailLookback()) {
                    AppSettings.getInstance().setNeteaseCheckLimitation(account.getId2(), true);
                }
                // The window is stored whether or not the policy check above fired.
                account.setOrder(newSyncWindow);
            }
        });
        syncedFoldersItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                onSubmit("change_sync_folders");
                host.openSyncFolders();
            }
        });
    }

    private void bindCalendarSync() {
        // The hint listener shows the calendar permission explanation as a toast;
        // updateCalendarSync puts the switch in error state when calendar sync is on without
        // permission.
        calendarSyncSwitch.setOnClickErrorHintListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastManager.show(R.string.permission_calendar_forbid_explanation);
            }
        });
        calendarSyncSwitch.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
            @Override
            public boolean onValueChange(SwitchItem switchItem, Boolean newValue) {
                boolean acceptChange = true;
                if (newValue) {
                    if (SyncSettings.isCalendarSyncable(getContext(), account.getRemoteId()) || checkCalendarPermission()) {
                        SyncSettings.setCalendarSyncable(getContext(), account.getRemoteId(), true);
                    } else {
                        acceptChange = false;
                    }
                }

                return acceptChange;
            }

            @Override
            public void onChanged(SwitchItem switchItem) {
                // The switch value goes into the account and into SyncSettings calendar auto-sync.
                // The refresh then redraws the switch from the account's own state.
                account.setVisible(switchItem.getValue());
                SyncSettings.setCalendarAutoSync(activity, account.getRemoteId(), switchItem.getValue());
                refreshAccount();
            }
        });
        List<Integer> windows = SyncOptions.getSyncWindowOptions(account);
        calendarSyncWindowItem.setEntriesAndValues(getCalendarWindowLabels(windows), windows);
        calendarSyncWindowItem.setOnSettingItemChangedListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                // The selected window code is passed to account.setFlag together with false.
                int newCalWindow = calendarSyncWindowItem.getValue();
                account.setFlag(newCalWindow, false);
            }
        });
    }

    /**
     * Returns true only when calendar permission is already held. Otherwise it queues a request,
     * calls requestNext and returns false at once. The result arrives later through the callback.
     */
    private boolean checkCalendarPermission() {
        boolean isPermitted = false;
        if (Permissions.hasCalendarPermissions(getContext())) {
            isPermitted = true;
        } else {
            PermissionRequester requester = new PermissionRequester();
            requester.requestCalendarPermission(
                    (PermissionActivity) getActivity(),
                    new PermissionRequester.PermissionResultCallback() {
                        @Override
                        public void onResult(boolean grant) {
                            if (grant) {
                                AnalyticsTracker.trackEvent(activity, "system_permission_request", "calendar_response_granted");
                                // After a grant the account is marked calendar-syncable here,
                                // because onValueChange returned false and did not do it.
                                SyncSettings.setCalendarSyncable(getContext(), account.getRemoteId(), true);
                                calendarSyncSwitch.setValue(true);
                            } else {
                                AnalyticsTracker.trackEvent(activity, "system_permission_request", "calendar_response_reject");
                                ToastManager.show(getString(R.string.permission_calendar_forbid_explanation));
                            }
                        }
                    });
            requester.requestNext();
        }
        return isPermitted;
    }

    private void bindContactSync() {
        // Shows the contact permission explanation as a toast; updateContactSync puts the switch
        // in error state when contact sync is on without permission.
        contactSyncSwitch.setOnClickErrorHintListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastManager.show(R.string.permission_contact_add_contact_explanation);
            }
        });
        contactSyncSwitch.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
            @Override
            public boolean onValueChange(SwitchItem switchItem, Boolean newValue) {
                boolean acceptChange = true;
                if (newValue) {
                    if (SyncSettings.isContactSyncable(getContext(), account.getRemoteId()) || checkContactPermission()) {
                        SyncSettings.setContactSyncable(getContext(), account.getRemoteId(), true);
                    } else {
                        acceptChange = false;
                    }
                }

                return acceptChange;
            }

            @Override
            public void onChanged(SwitchItem switchItem) {
                onContactSyncChanged(switchItem.getValue());
                refreshAccount();
            }
        });
    }

    /**
     * Returns true only when contacts permission is already held. Otherwise it starts a request
     * and returns false without waiting.
     */
    private boolean checkContactPermission() {
        boolean isPermitted = false;
        if (Permissions.hasContactsPermissions(getContext())) {
            isPermitted = true;
        } else {
            // This local variable hides the activity field, which is why the callback below names
            // AccountSettingsFragment.this.activity for analytics.
            final PermissionActivity activity = (PermissionActivity) getActivity();
            PermissionRequester requester = new PermissionRequester();
            requester.requestContactPermission(
                    activity,
                    new PermissionRequester.PermissionResultCallback() {
                        @Override
                        public void onResult(boolean grant) {
                            if (grant) {
                                AnalyticsTracker.trackEvent(AccountSettingsFragment.this.activity,
                                        "system_permission_request", "contact_response_granted");
                                // Unlike the calendar grant path, this only sets the switch value
                                // and does not mark the account contact-syncable here.
                                contactSyncSwitch.setValue(true);
                            } else {
                                AnalyticsTracker.trackEvent(AccountSettingsFragment.this.activity,
                                        "system_permission_request", "contact_response_reject");
                                ToastManager.show(getString(R.string.permission_contact_forbid_explanation));
                            }
                        }
                    });
            requester.requestNext();
        }
        return isPermitted;
    }

    /**
     * Applies a contact sync change to the account and SyncSettings. Accounts with isLoaded()
     * false only log and apply it. Loaded accounts log on or off, then check the stored OAuth
     * scopes before turning sync on.
     */
    private void onContactSyncChanged(boolean sync) {
        if (!account.isLoaded()) {
            onSubmit("sync_contact");
        } else {
            if (sync) {
                onSubmit("sync_google_contact_on");
            } else {
                onSubmit("sync_google_contact_off");
            }
            int scopes = AccountHelper.getAccountScopes(getActivity(), account.getRemoteId());
            // Without the contact scope the user has to authorize again first.
            if ((scopes == -1 || (scopes & 1) == 0) && sync) {
                showReauthDialog(1);
                // Returning here leaves both the account and SyncSettings unchanged.
                return;
            }
        }
        account.setEnabled(sync);
        SyncSettings.setContactAutoSync(getActivity(), account.getRemoteId(), sync);
    }

    private void bindAttachmentSettings() {
        messageSizeLimitItem.setOnSettingItemChangedListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                // The item's value is converted by DownloadSizeLimit.fromCode before it is stored
                // as the policy. The refresh then shows it again through updateMessageSizeLimit.
                int newSizeLimit = messageSizeLimitItem.getValue();
                account.setPolicyValue(DownloadSizeLimit.fromCode(newSizeLimit));
                refreshAccount();
            }
        });

        attachmentSizeItem.setSuffixText("MB");
        attachmentSizeItem.getEditor().setInputType(InputType.TYPE_CLASS_NUMBER);
        attachmentSizeItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
            // An empty field shows the "none" text and stores -1. Otherwise the field is parsed as
            // whole megabytes and compared with the current limit, which is kept in bytes in
            // getUnreadCount(). For example, 5242880 bytes gives a current size of 5.0.
            @Override
            public void onChanged(View view) {
                onSubmit("attachment_download_limit_changed");
                String size = attachmentSizeItem.getValue();
                if (TextUtils.isEmpty(size)) {
                    attachmentSizeItem.setValue(getString(R.string.setting_limit_attachment_download_size_none));
                    account.setPriority(-1);
                } else {
                    float currentSize = account.getUnreadCount() / 1024f / 1024f;
                    try {
                        int newSize = Integer.valueOf(size);
                        // For example, "007" parses to 7, which differs from "007", so the field
                        // is rewritten as "7".
                        if (!String.valueOf(newSize).equals(size)) {
                            attachmentSizeItem.setValue(formatSize(newSize));
                        }
                        // Values above 100 are not stored. The dialog resets the field to the
                        // previous limit.
                        if (newSize > 100) {
                            showLimitTooLargeDialog(currentSize);
                        } else if (newSize != currentSize) {
                            // For example, 7 becomes 7340032 bytes. With newSize at most 100, the
                            // product stays within int range (at most 104857600).
                            account.setPriority((int) (newSize * 1024f * 1024f));
                        }
                    } catch (Exception e) {
                        // Reached when parsing fails, for example with "99999999999", which is
                        // outside int range. The field shows the previous limit as String.valueOf,
                        // so 5 MB appears as "5.0".
                        attachmentSizeItem.setValue(account.getUnreadCount() == -1 ?
                                getString(R.string.setting_limit_attachment_download_size_none) :
                                String.valueOf(currentSize));
                    }
                }
            }
        });
        softDeleteSwitch.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
            @Override
            public void onChanged(SwitchItem switchItem) {
                // The stored flag is the inverse of the switch. With the switch on,
                // disable_soft_delete is logged and setHidden(false) is called.
                // updateAttachmentSettings shows the switch as !account.isEnabled().
                boolean enableSoftDelete = !softDeleteSwitch.getValue();
                if (enableSoftDelete) {
                    onSubmit("enable_soft_delete");
                } else {
                    onSubmit("disable_soft_delete");
                }
                account.setHidden(enableSoftDelete);
            }
        });
    }

    /**
     * Reloads the account by id and redraws the basic info, sync, attachment and edit-folder
     * widgets in that order. With a null account, as while backing out from onActivityCreated, it
     * does nothing.
     */
    private void refreshAccount() {
        if (account != null) {
            Long id = account.getId2();
            try {
                account = MailStore.getInstance().getFolderById(id);
            } catch (EntityException e) {
                // The account no longer exists, so leave this screen.
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        activity.onBackPressed();
                    }
                });
                // Returning here leaves the widgets as they were drawn from the old copy while the
                // screen closes.
                return;
            }
            updateBasicInfo();
            updateSyncSettings();
            updateAttachmentSettings();
            updateEditFolderVisibility();
        }
    }

    private void updateEditFolderVisibility() {
        // The edit-folder entry is shown when the account is selectable or is a system account.
        if (account.isSelectable() || account.isSystem()) {
            editFolderItem.setVisibility(View.VISIBLE);
        } else {
            editFolderItem.setVisibility(View.GONE);
        }
    }

    private void updateBasicInfo() {
        Spanned signature = getSignatureSpanned();
        if (signature != null) {
            // Html.fromHtml can end its output in newlines from block tags, so these are trimmed
            // before the text is shown.
            signature = TrailingNewlineTrimmer.trimTrailingNewlines(signature);
            signatureItem.setText(signature);
        }
        String displayName = account.getDisplayName();
        if (displayName == null) {
            displayName = "";
        }
        // A focused field is not rewritten, so a refresh does not overwrite text the user is
        // typing.
        if (!displayNameItem.hasFocus()) {
            displayNameItem.setValue(displayName.trim());
        }
        if (!senderNameItem.hasFocus()) {
            senderNameItem.setValue(account.getSenderName());
        }
        // Out-of-office is offered only when the account is both selectable and valid.
        boolean hasOOO = account.isSelectable()
                && account.isValid();
        outOfOfficeItem.setVisibility(hasOOO ? View.VISIBLE : View.GONE);
    }

    private void updateSyncSettings() {
        // Each helper copies its SyncSettings flag into the account and its switch, and returns
        // whether that kind of sync is on.
        boolean emailEnabled = updateEmailSync();
        boolean taskEnabled = updateTaskSync();
        boolean calendarEnabled = updateCalendarSync();
        boolean contactEnabled = updateContactSync();

        // For example, with only task sync on, the interval item is disabled while the
        // synced-folders item stays enabled.
        syncIntervalItem.setEnabled(emailEnabled || calendarEnabled || contactEnabled);
        syncedFoldersItem.setEnabled(emailEnabled || taskEnabled);
        // Synced folders are hidden when the account is dirty.
        syncedFoldersItem.setVisibility(account.isDirty() ? View.GONE : View.VISIBLE);

        SyncConfig config = account.getSyncFrequencyConfig();
        // A work interval that differs from the general one fits no single option, so the text is
        // blanked. For example, general 15 and work 60 show blank, while 15 and 15 select 15.
        if (config.hasWorkConfig() && config.getGeneralSyncInterval() != config.getWorkSyncInterval()) {
            syncIntervalItem.setValueText("");
        } else {
            syncIntervalItem.setValue(config.getGeneralSyncInterval());
        }

        // The sync section is hidden when the account's children list is empty.
        int contactCount = account.getChildren().size();
        if (contactCount <= 0) {
            syncSettingContainer.setVisibility(View.GONE);
        } else {
            syncSettingContainer.setVisibility(View.VISIBLE);
        }
    }

    private boolean updateEmailSync() {
        boolean emailEnabled = SyncSettings.isAppAutoSyncEnabled(getContext(), account.getRemoteId());
        account.setSelected(emailEnabled);
        emailSyncSwitch.setValue(emailEnabled);
        // getUnreadTotal() can be -2, which matches the option that bindSyncWindowSetting puts at
        // the front.
        syncWindowItem.setValue(account.getUnreadTotal());
        syncWindowItem.setEnabled(emailEnabled);

        return emailEnabled;
    }

    private boolean updateTaskSync() {
        boolean taskEnabled = SyncSettings.isTaskAutoSync(getContext(), account.getRemoteId());
        account.setSubscribed(taskEnabled);
        taskSyncSwitch.setValue(taskEnabled);

        return taskEnabled;
    }

    private boolean updateCalendarSync() {
        // The flag from SyncSettings goes into the account, but the switch shows
        // the account's calendar auto-sync state, which can differ from it.
        boolean calendarVisible = SyncSettings.isCalendarAutoSync(getContext(), account.getRemoteId());
        account.setVisible(calendarVisible);
        // The switch takes its value from isEmptyState(), read after setVisible.
        boolean calendarEnabled = account.isEmptyState();
        calendarSyncSwitch.setValue(calendarEnabled);
        // hasPermission is true whenever the switch is off, so the error state shows only when
        // calendar sync is on and permission is missing.
        boolean hasPermission = !calendarEnabled || Permissions.hasCalendarPermissions(getContext());
        calendarSyncSwitch.setErrorState(!hasPermission);
        calendarSyncWindowItem.setEnabled(calendarEnabled && hasPermission);

        // The window options are rebuilt on each refresh from the freshly loaded account.
        List<Integer> windows = SyncOptions.getSyncWindowOptions(account);
        calendarSyncWindowItem.setEntriesAndValues(getCalendarWindowLabels(windows), windows);
        // A window of -1 leaves the item's current selection unchanged.
        if (account.getCalendarWindow() != -1) {
            calendarSyncWindowItem.setValue(account.getCalendarWindow());
        }

        return calendarEnabled;
    }

    private boolean updateContactSync() {
        boolean contactEnabled = SyncSettings.isContactAutoSync(getContext(), account.getRemoteId());
        account.setEnabled(contactEnabled);
        // The switch shows the account's isLocal() state, read after setEnabled.
        contactEnabled = account.isLocal();
        contactSyncSwitch.setValue(contactEnabled);
        // The error state is set only when contact sync is on and contacts permission is missing.
        if (contactEnabled && !Permissions.hasContactsPermissions(getContext())) {
            contactSyncSwitch.setErrorState(true);
        } else {
            contactSyncSwitch.setErrorState(false);
        }

        return contactEnabled;
    }

    private void updateAttachmentSettings() {
        boolean isValid = account.isSelectable();
        // updateMessageSizeLimit runs for every account, because its result also decides whether
        // the data usage container is shown.
        boolean hasPolicy = updateMessageSizeLimit();
        if (isValid) {
            attachmentSizeItem.setVisibility(View.VISIBLE);
        } else {
            attachmentSizeItem.setVisibility(View.GONE);
        }
        if (isValid) {
            // The stored limit is in bytes and shown in megabytes; -1 shows the "none" text.
            String size = (account.getUnreadCount() == -1) ?
                    getString(R.string.setting_limit_attachment_download_size_none) :
                    formatSize(account.getUnreadCount() / 1024f / 1024f);
            attachmentSizeItem.setValue(size);
            // The limit can be edited only with no policy, or when the policy sets no maximum
            // attachment size (-1) and does not forbid attachments.
            boolean enabled = account.getServerPolicy() == null
                    || (account.getServerPolicy().getMaxAttachmentSize() == -1 && !account.getServerPolicy().isDontAllowAttachments());
            attachmentSizeItem.setEnabled(enabled);
        }
        softDeleteSwitch.setVisibility(isValid ? View.VISIBLE : View.GONE);
        // The switch shows the inverse of account.isEnabled(), matching the inverted write in its
        // listener.
        softDeleteSwitch.setValue(!account.isEnabled());
        boolean hasData = hasPolicy || isValid;
        dataUsageContainer.setVisibility(hasData ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false and hides the item when no size policy is set. Otherwise it selects a position
     * in the item for the policy. For example, SIZE_5K selects 4. The listed constants never
     * produce positions 1, 3 or 6, and any other constant gives -1.
     */
    private boolean updateMessageSizeLimit() {
        boolean hasPolicy = true;
        DownloadSizeLimit policy = account.getSyncPolicy();
        if (policy == DownloadSizeLimit.NOT_SET) {
            messageSizeLimitItem.setVisibility(View.GONE);
            hasPolicy = false;
        } else {
            int valueIndex;
            switch (policy) {
                case HEAD_ONLY:
                    valueIndex = 0;
                    break;
                case SIZE_1K:
                    valueIndex = 2;
                    break;
                case SIZE_5K:
                    valueIndex = 4;
                    break;
                case SIZE_10K:
                    valueIndex = 5;
                    break;
                case SIZE_50K:
                    valueIndex = 7;
                    break;
                case SIZE_100K:
                    valueIndex = 8;
                    break;
                case ALL:
                    valueIndex = 9;
                    break;
                default:
                    valueIndex = -1;
            }
            messageSizeLimitItem.setValue(valueIndex);
        }

        return hasPolicy;
    }


    /**
     * Maps window codes to label strings. Codes with no case keep labelId -1 and are dropped, so
     * labels and values line up one to one only when every code is -2 or 1 to 9.
     */
    private List<String> getMailWindowLabels(List<Integer> windows) {
        List<String> labels = new ArrayList<String>();
        for (int value : windows) {
            int labelId = -1;
            switch (value) {
                case -2:
                    labelId = R.string.account_setup_options_mail_window_auto;
                    break;
                case 1:
                    labelId = R.string.account_setup_options_mail_window_1day;
                    break;
                case 2:
                    labelId = R.string.account_setup_options_mail_window_3days;
                    break;
                case 3:
                    labelId = R.string.account_setup_options_mail_window_1week;
                    break;
                case 4:
                    labelId = R.string.account_setup_options_mail_window_2weeks;
                    break;
                case 5:
                    labelId = R.string.account_setup_options_mail_window_1month;
                    break;
                case 6:
                    labelId = R.string.account_setup_options_mail_window_3month;
                    break;
                case 7:
                    labelId = R.string.account_setup_options_mail_window_6month;
                    break;
                case 8:
                    labelId = R.string.account_setup_options_mail_window_1year;
                    break;
                case 9:
                    labelId = R.string.account_setup_options_mail_window_all;
                    break;
            }
            if (labelId > 0) {
                labels.add(getString(labelId));
            }
        }

        return labels;
    }

    /**
     * Maps interval codes to labels in list order. Codes other than -1, -2, 5, 10, 15, 30 and 60
     * are dropped, which would shift every later label against its value.
     */
    private List<String> getCheckFrequencyLabels(List<Integer> intervals) {
        List<String> labels = new ArrayList<String>();
        for (int value : intervals) {
            int labelId = -1;
            switch (value) {
                case -1:
                    labelId = R.string.account_setup_options_mail_check_frequency_never;
                    break;
                case 5:
                    labelId = R.string.account_setup_options_mail_check_frequency_5min;
                    break;
                case 10:
                    labelId = R.string.account_setup_options_mail_check_frequency_10min;
                    break;
                case 15:
                    labelId = R.string.account_setup_options_mail_check_frequency_15min;
                    break;
                case 30:
                    labelId = R.string.account_setup_options_mail_check_frequency_30min;
                    break;
                case 60:
                    labelId = R.string.account_setup_options_mail_check_frequency_1hour;
                    break;
                case -2:
                    labelId = R.string.account_setup_options_mail_check_frequency_push;
                    break;
            }
            if (labelId > 0) {
                labels.add(getString(labelId));
            }
        }

        return labels;
    }

    /**
     * Only calendar window codes 4, 5, 6, 7 and 9 get labels. Any other code is dropped, so the
     * label list then no longer lines up with the values.
     */
    private List<String> getCalendarWindowLabels(List<Integer> windows) {
        List<String> labels = new ArrayList<String>();
        for (int value : windows) {
            int labelId = -1;
            switch (value) {
                case 4:
                    labelId = R.string.account_setup_options_calendar_windows_2weeks;
                    break;
                case 5:
                    labelId = R.string.account_setup_options_calendar_windows_1month;
                    break;
                case 6:
                    labelId = R.string.account_setup_options_calendar_windows_3month;
                    break;
                case 7:
                    labelId = R.string.account_setup_options_calendar_windows_6month;
                    break;
                case 9:
                    labelId = R.string.account_setup_options_calendar_windows_all;
                    break;
            }
            if (labelId > 0) {
                labels.add(getString(labelId));
            }
        }

        return labels;
    }

    private void onSubmit(String label) {
        // Each label is logged under the setting_account_settings category for this screen.
        AnalyticsTracker.trackEvent(activity, "setting_account_settings", label);
    }

    /**
     * Returns null when the account has no signature, so updateBasicInfo leaves the editor text
     * untouched.
     */
    private Spanned getSignatureSpanned() {
        String signature = com.eldaren.email.contact.AccountHelper.getSignature(account, false);
        if (signature == null) {
            return null;
        }
        return Html.fromHtml(signature);
    }

    /**
     * Adds links to web addresses, e-mail addresses and phone numbers, and links every
     * occurrence of the app name to the URL given by {@link ServerUrlSelector}.
     */
    public void linkifySignature(SpannableString spanned) {
        Linkify.addLinks(spanned, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        Matcher matcher = APP_NAME_PATTERN.matcher(spanned);

        // Each match gets a URLSpan to the current base URL. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
        // typed at either edge out of the link.
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            spanned.setSpan(new URLSpan(ServerUrlSelector.getInstance().getBaseUrl()), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Whole values print without decimals, and others with two. For example, 5.0 gives "5" and 2.5
     * gives "2.50". String.format uses the default locale, so the decimal separator can be a
     * comma.
     */
    private String formatSize(float value) {
        int newSize = (int) value;
        if (newSize == value) {
            return String.valueOf(newSize);
        } else {
            return String.format("%.2f", value);
        }
    }

    /**
     * Rejects a limit above 100 MB. Pressing the only button restores the field to the previous
     * limit, and the account is left unchanged.
     */
    private void showLimitTooLargeDialog(final float currentSize) {
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int whichButton) {
                attachmentSizeItem.setValue(account.getUnreadCount() == -1 ?
                        activity.getString(R.string.setting_limit_attachment_download_size_none) :
                        formatSize(currentSize));
            }
        };
        new InfoDialog()
                .setMessageResId(R.string.setting_limit_attachment_download_size_too_large)
                .setPositiveButton(R.string.dialog_positive_label, listener)
                .showInActivity(activity);
    }

    /**
     * Implemented by the host. getAccount is read once in onActivityCreated, onRefresh is called
     * from onDestroy, and the other methods are called from item listeners to leave this screen or
     * delete the account.
     */
    interface AccountSettingsPresenter {

        void onRefresh();

        Folder getAccount();

        void openSmime(Folder account);

        void openServerSettings();

        void openOutOfOffice();

        void deleteAccount(Folder account);

        void openEditFolder();

        void openSyncFolders();
    }
}
