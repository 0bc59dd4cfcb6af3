/*
 * Builds the app's settings screen: a list of mail accounts with an add-account row, fixed setting
 * items, and a debug section shown only when LogUtils.isRelease is false. Nearly every tap is
 * logged to UmengStatistics and then handed to the host, a JadeSettingsDelegate, which does the
 * real navigation. onCreateView wires the fixed items once. onResume rebuilds the account list and
 * debug bindings each time the screen returns, so account changes made elsewhere show up. Two
 * preference flags, the To/Cc icon and the job watcher, are read from and written straight to the
 * shared Preferences singleton.
 */
package com.eldaren.email.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.filter.UploadFromAndSubjectTask;
import com.eldaren.email.log.LocalFileLogger;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.watcher.JobWatcher;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.ActionItem;
import com.eldaren.email.widget.OnSettingItemChangedListener;
import com.eldaren.email.widget.SwitchItem;
import com.eldaren.email.widget.webimage.WebImageView;

import java.io.File;
import java.util.List;

/**
 * Fragment whose host must implement JadeSettingsDelegate; it also serves as the click listener
 * for the add-account row.
 */
public class JadeSettingsFragment extends BaseFragment<JadeSettingsFragment.JadeSettingsDelegate> implements
        View.OnClickListener {
    /**
     * Preferences singleton, fetched once when the fragment is built; switch changes are written
     * straight to it.
     */
    Preferences preferences = Preferences.getInstance();
    SwitchItem debugSwitch;
    private Button exportLogButton;
    private Button uploadButton;
    private Button trafficStatsButton;
    private Button himailTestButton;
    private Button calendarSyncButton;
    private LinearLayout accountContainer;
    private LinearLayout debugContainer;
    /**
     * Replaced with a freshly inflated view on every account reload, so any listener has to be
     * bound after populateAccountList runs.
     */
    private LinearLayout addAccountView;

    public JadeSettingsFragment() {
        className = "SET";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag Android does not call onPrepareOptionsMenu for the fragment, and the
        // action bar title would never be set.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.settings_jadeemail, container, false);
        final Toolbar toolbar = UiUtilities.findView(root, R.id.toolbar);
        // The toolbar must become the support action bar before onPrepareOptionsMenu reads
        // activity.getSupportActionBar(); otherwise that call could return a different bar or
        // null.
        activity.setSupportActionBar(toolbar);

        accountContainer = UiUtilities.findView(root, R.id.settings_account_container);

        ActionItem notification = UiUtilities.findView(root, R.id.settings_notification);
        ActionItem network = UiUtilities.findView(root, R.id.settings_network);
        ActionItem clearAttachment = UiUtilities.findView(root, R.id.settings_attachment);
        final SwitchItem showToCcIcon = UiUtilities.findView(root, R.id.settings_show_tocc_icon);
        ActionItem feedback = UiUtilities.findView(root, R.id.settings_feedback);
        ActionItem about = UiUtilities.findView(root, R.id.settings_about);
        ActionItem share   = UiUtilities.findView(root, R.id.settings_share);
        debugContainer = UiUtilities.findView(root, R.id.setting_debug_container);
        exportLogButton = UiUtilities.findView(root, R.id.setting_debug_log);
        uploadButton = UiUtilities.findView(root, R.id.setting_debug_upload_emails);
        debugSwitch = UiUtilities.findView(root, R.id.setting_job_watcher_switch);
        trafficStatsButton = UiUtilities.findView(root, R.id.setting_debug_traffic_stats);
        himailTestButton = UiUtilities.findView(root, R.id.setting_debug_himail_test);
        calendarSyncButton = UiUtilities.findView(root, R.id.setting_debug_calendar_sync);
        // Every action item follows one pattern: log the action under "setting_ops", then delegate
        // to the host. The boolean from the item is ignored for these.
        notification.setOnSettingItemChangeListener(new OnSettingItemChangedListener() {
            @Override
            public void onSettingChanged(boolean newValue) {
                logLifecycle("notification");
                host.onNotificationClicked();
            }
        });

        network.setOnSettingItemChangeListener(new OnSettingItemChangedListener() {
            @Override
            public void onSettingChanged(boolean newValue) {
                logLifecycle("network");
                host.onNetworkClicked();
            }
        });

        clearAttachment.setOnSettingItemChangeListener(new OnSettingItemChangedListener() {
            @Override
            public void onSettingChanged(boolean newValue) {
                logLifecycle("clear_attachment");
                host.onClearAttachmentClicked();
            }
        });

        // The switch starts from the stored value, and each change stores the switch's current
        // value, not the callback argument.
        showToCcIcon.setValue(preferences.isShowToCcIconEnabled());
        showToCcIcon.setOnSettingItemChangeListener(new OnSettingItemChangedListener() {
            @Override
            public void onSettingChanged(boolean newValue) {
                preferences.setShowToCcIconEnabled(showToCcIcon.getValue());
            }
        });

        feedback.setOnSettingItemChangeListener(new OnSettingItemChangedListener() {
            @Override
            public void onSettingChanged(boolean newValue) {
                logLifecycle("feedback");
                UmengStatistics.trackEventMap(activity, "setting_feedback");
                host.onFeedbackClicked();
            }
        });

        about.setOnSettingItemChangeListener(new OnSettingItemChangedListener() {
            @Override
            public void onSettingChanged(boolean newValue) {
                logLifecycle("about");
                host.onAboutClicked();
            }
        });
        share.setOnSettingItemChangeListener(new OnSettingItemChangedListener() {
            @Override
            public void onSettingChanged(boolean newValue) {
                logLifecycle("share_to_others");
                host.onShareClicked();
            }
        });
        // The share item is shown or hidden by a boolean resource, so builds can differ without a
        // code change.
        UiUtilities.setVisibility(share, UiUtilities.toVisibility(getResources().getBoolean(R.bool.shareInstallableApp)));

        return root;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Forces the options menu to be prepared again now that the toolbar is installed, which
        // applies the title below.
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume rather than once, so the account rows reflect accounts added or
        // removed while the screen was away.
        updateDebugSection();
        UmengStatistics.onPageStart(getActivity(), "Settings");
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengStatistics.onPageStop(getActivity(), "Settings");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The action bar is reset first and the title set after it, so the reset cannot clear the
        // title.
        UiUtilities.resetActionBar(activity.getSupportActionBar(), menu);
        final android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(R.string.title_setting_fragment);
    }

    /**
     * Order matters: loadAccounts creates a new addAccountView, and only then can the click
     * listener be attached to it. In release builds the debug buttons are hidden and never bound.
     */
    private void updateDebugSection() {
        loadAccounts();
        addAccountView.setOnClickListener(this);
        if (LogUtils.isRelease) {
            debugContainer.setVisibility(View.GONE);
        } else {
            debugContainer.setVisibility(View.VISIBLE);
            bindDebugButtons();
        }
    }

    /**
     * An empty list still tells the host through onNoAccounts, but population continues, so the
     * add-account row is still shown.
     */
    private void loadAccounts() {
        accountContainer.removeAllViews();
        List<IAccount> list = UnitedAccount.getInstance().getAccountList();
        if (list.isEmpty()) {
            host.onNoAccounts();
        }

        populateAccountList(list);
    }

    /**
     * The adapter is never attached to a list view; it is only used to inflate one row per
     * account, added directly to the container. For 2 accounts the container ends up with 3
     * children: two account rows followed by the add-account row.
     */
    private void populateAccountList(List<IAccount> accounts) {
        final ListItemAdapter adapter = new ListItemAdapter(activity,accounts);
        int count = adapter.getCount();
        accountContainer.removeAllViews();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // Passing null as convertView makes each call inflate a fresh row, since nothing
                // is recycled here.
                View convertView = adapter.getView(i, null, accountContainer);
                accountContainer.addView(convertView);
            }
        }
        addAccountView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.item_setting_common, accountContainer, false);
        accountContainer.addView(addAccountView);
    }


    private void bindDebugButtons() {

        exportLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotates the log first so the file reported below is the current one; if
                // currentLogFile returns null, no toast is shown.
                LocalFileLogger.getInstance().rotate();
                File f = LocalFileLogger.getInstance().currentLogFile();
                // The success toast names the current log file.
                if (f != null) {
                    ToastManager.showIconToast(R.drawable.toast_icon_checked,
                            "导出Log文件成功，请在SD卡根目录下查找" + f.getName());
                }
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends every message gathered across all accounts to an upload task that runs on
                // the application context, so the task does not hold a reference to the activity.
                List list = UnitedAccount.getInstance().getMessages();
                UploadFromAndSubjectTask task = new UploadFromAndSubjectTask(getActivity()
                        .getApplicationContext(), false, list);
                task.executeTask(true);

            }
        });

        // The debug switch is re-read from preferences on each resume, so it matches the stored
        // value even if the value changed elsewhere.
        boolean isShow = preferences.isJobWatcherEnabled();
        debugSwitch.setValue(isShow);
        debugSwitch.setOnSettingItemChangeListener(new OnSettingItemChangedListener() {
            @Override
            public void onSettingChanged(boolean newValue) {
                // Stores the new flag first, then shows or hides the JobWatcher singleton to match
                // it right away.
                preferences.setJobWatcherEnabled(debugSwitch.getValue());

                JobWatcher watcher = JobWatcher.getInstance();
                if (debugSwitch.getValue()) {
                    watcher.show();
                } else {
                    watcher.hide();
                }
            }
        });

        trafficStatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target activity is looked up by name at runtime rather than referenced as a
                // class. If it is missing, ClassNotFoundException is printed and nothing starts.
                // The two buttons below use the same approach.
                try {
                    Intent intent = new Intent(getActivity(), Class.forName("com.eldaren.email" +
                            ".ui.statistics.TrafficStatsActivity"));
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        himailTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(getActivity(), Class.forName("com.eldaren.email" +
                            ".ui.TestHimailActivity"));
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        calendarSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(getActivity(), Class.forName("com.eldaren.email" +
                            ".ui.calendar.CalendarSyncActivity"));
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Handles only the add-account id; clicks on any other view that reaches this listener are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.accountSetting_add_account:
                logLifecycle("add_account");
                UmengStatistics.trackEventMap(activity, "setting_add_account");
                host.onAddAccountClicked();
                break;
        }
    }


    /**
     * ArrayAdapter over the account list that uses item_jadeaccountsetting rows, with
     * account_setting_item_label as the text view filled by the base class.
     */
    class ListItemAdapter extends ArrayAdapter<IAccount> {
        public ListItemAdapter(Context context, List<IAccount> accounts) {
            super(context, R.layout.item_jadeaccountsetting, R.id.account_setting_item_label,
                    accounts);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The base class inflates the row and puts the item's toString in the label; the next
            // lines then replace that text with the account description and set the icon from the
            // sync state.
            View v = super.getView(position, convertView, parent);
            final WebImageView spec = UiUtilities.findView(v, R.id.account_setting_item_icon);
            final TextView view = UiUtilities.findView(v, R.id.account_setting_item_label);
            spec.setImageNameWrapper(getItem(position).getSyncState());
            view.setText(getItem(position).getDescription());
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logLifecycle("account_settings");
                    // getItem is called when the tap happens, using the captured position, and
                    // that account is passed to the host.
                    host.onAccountSettingsClicked(getItem(position));
                }
            });
            return v;
        }
    }

    /**
     * Every settings action is logged as a single "setting_ops" event, with the action name as its
     * value.
     */
    private void logLifecycle(String action) {
        UmengStatistics.trackEventMap(activity, "setting_ops", action);
    }

    /**
     * Callbacks the hosting activity must provide; the fragment only logs taps and forwards them
     * through these methods.
     */
    public interface JadeSettingsDelegate {
        void onAccountSettingsClicked(IAccount account);
        void onAddAccountClicked();
        void onNoAccounts();
        void onNotificationClicked();
        void onNetworkClicked();
        void onClearAttachmentClicked();
        void onFeedbackClicked();
        void onAboutClicked();
        void onShareClicked();
    }
}
