/*
 * Shows the settings screen: a list of mail accounts with an optional add-account row, a fixed set
 * of setting entries, and debug buttons outside release builds. Each entry logs a "setting_ops"
 * analytics event through onSubmit and then hands navigation to the host activity through
 * SettingsCallback. Views are wired once in onCreateView. onResume calls updateViews to rebuild
 * the account rows and recompute which items are visible, so changes made on other screens show on
 * return.
 */
package com.eldaren.email.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.filter.ProposeUploadTask;
import com.eldaren.email.flags.FeatureRegistry;
import com.eldaren.email.log.LocalFileLogger;
import com.eldaren.email.log.LogConfig;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.setting.ActionItem;
import com.eldaren.email.widget.setting.NoOpSettingListener;
import com.eldaren.email.widget.webimage.WebImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The host is a SettingsCallback, and the fragment itself is the click listener for the
 * add-account row.
 */
public class SettingsFragment extends BaseFragment<SettingsFragment.SettingsCallback>
        implements View.OnClickListener {
    /**
     * Holds the account rows followed by the add-account row, and is rebuilt on each updateViews.
     */
    private LinearLayout accountListPanel;
    /**
     * Inflated again on every rebuild, so it refers to the row from the latest one.
     */
    private LinearLayout addAccountView;
    private ActionItem uniteInboxItem;
    private ActionItem shareItem;
    private LinearLayout debugContainer;
    private Button debugOptionsButton;
    private Button saveLogButton;
    private Button uploadButton;
    private Button trafficStatsButton;
    private Button testEntryButton;
    private Button calendarManagerButton;

    public SettingsFragment() {
        className = "SET";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        super.onCreateView(inflater, container, savedInstance);

        View v = inflater.inflate(R.layout.jade_settings_fragment, container, false);
        Toolbar toolbar = (Toolbar) ViewUtils.findChildView(v, R.id.toolbar_view);
        // The toolbar becomes the activity's support action bar, which onPrepareOptionsMenu later
        // titles.
        activity.setSupportActionBar(toolbar);

        accountListPanel = (LinearLayout) ViewUtils.findChildView(v, R.id.account_list_panel);
        ActionItem swipeSetting = (ActionItem) ViewUtils
                .findChildView(v, R.id.settings_swipe_settings);
        ActionItem notification = (ActionItem) ViewUtils
                .findChildView(v, R.id.settings_notification);
        ActionItem clearAttachment = (ActionItem) ViewUtils
                .findChildView(v, R.id.settings_clear_attachment);
        ActionItem network = (ActionItem) ViewUtils.findChildView(v, R.id.settings_network);

        ActionItem subscribeSetting = (ActionItem) ViewUtils
                .findChildView(v, R.id.setting_subscribe);
        uniteInboxItem = (ActionItem) ViewUtils.findChildView(v, R.id.setting_united_inbox);
        ActionItem feedbackItem = (ActionItem) ViewUtils.findChildView(v, R.id.settings_feedback);
        ActionItem aboutItem = (ActionItem) ViewUtils.findChildView(v, R.id.settings_about);
        shareItem = (ActionItem) ViewUtils.findChildView(v, R.id.settings_share);

        debugContainer = (LinearLayout) ViewUtils.findChildView(v, R.id.debug_container);
        debugOptionsButton = (Button) ViewUtils.findChildView(v, R.id.debug_options);
        saveLogButton = (Button) ViewUtils.findChildView(v, R.id.save_logfile_tosdcard);
        uploadButton = (Button) ViewUtils.findChildView(v, R.id.upload);
        trafficStatsButton = (Button) ViewUtils.findChildView(v, R.id.traffic_stats);
        testEntryButton = (Button) ViewUtils.findChildView(v, R.id.test_entry);
        calendarManagerButton = (Button) ViewUtils.findChildView(v, R.id.calendar_manager);

        // Every entry listener follows the same pattern: log the operation name, then call the
        // matching host method.
        swipeSetting.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                onSubmit("swipe_settings");
                host.onSwipeSettings();
            }
        });

        notification.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                onSubmit("notification");
                host.onNotification();
            }
        });

        network.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                onSubmit("network");
                host.onNetwork();
            }
        });

        clearAttachment.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                onSubmit("clear_attachment");
                host.onClearAttachment();
            }
        });

        subscribeSetting.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                onSubmit("subscribe");
                host.onSubscribe();
            }
        });

        uniteInboxItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                onSubmit("united_inbox");
                host.onUniteInbox();
            }
        });

        feedbackItem.setOnSettingItemChangeListener(new NoOpSettingListener() {

            @Override
            public void onChanged(View view) {
                onSubmit("feedback");
                // Feedback sends one more analytics event besides the "setting_ops" one.
                AnalyticsTracker.trackEventWithParams(activity, "setting_feedback");
                host.onFeedback();
            }
        });

        aboutItem.setOnSettingItemChangeListener(new NoOpSettingListener() {

            @Override
            public void onChanged(View view) {
                onSubmit("about");
                host.onAbout();
            }
        });

        shareItem.setOnSettingItemChangeListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                onSubmit("share_to_others");
                host.onShare();
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Recreates the options menu, so onPrepareOptionsMenu sets the title on the toolbar
        // installed in onCreateView.
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Implemented by the host. Each method is one navigation request made by this screen, and
     * onAccountsEmpty is called when the account list loads with no accounts.
     */
    public interface SettingsCallback {
        void onSwipeSettings();

        void onClearAttachment();

        void onAccountSelected(Folder folder);

        void onAddAccount();

        void onNotification();

        void onNetwork();

        void onSubscribe();

        void onUniteInbox();

        void onFeedback();

        void onShare();

        void onAbout();

        void onAccountsEmpty();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every call to onResume(), so the account list and visibility rules reflect accounts
        // added or removed elsewhere.
        updateViews();
        AnalyticsTracker.onPageStart(getActivity(), "Settings");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getActivity(), "Settings");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ViewUtils.resetActionBar(activity.getSupportActionBar(), menu);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(R.string.settings_activity_title);
    }

    /**
     * Used only to build rows for the account panel, not attached to a list view. getView lets the
     * base adapter inflate the row and fill account_name. It then overwrites that text with the
     * display name, loads the icon by remote id, and binds a click that reports the account at
     * that position.
     */
    private class AccountListAdapter extends ArrayAdapter<Folder> {

        public AccountListAdapter(Context context, List<Folder> accounts) {
            super(context, R.layout.setting_account_list_item, R.id.account_name, accounts);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            WebImageView accountIcon = (WebImageView) ViewUtils
                    .findChildView(v, R.id.account_icon);
            TextView accountName = (TextView) ViewUtils.findChildView(v, R.id.account_name);
            accountIcon.setImageNameWrapper(getItem(position).getRemoteId());
            accountName.setText(getItem(position).getDisplayName());
            // position is captured as final, so each row reports its own account.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubmit("account_settings");
                    host.onAccountSelected(getItem(position));
                }
            });
            return v;
        }
    }

    /**
     * Order matters: loadAccountList replaces addAccountView with a fresh row, so the click
     * listener has to be set after it, and on the first resume the field is null until then. The
     * united inbox item shows only when the platform supports it and more than one account exists;
     * with exactly one account it stays hidden.
     */
    void updateViews() {
        loadAccountList();
        addAccountView.setOnClickListener(this);
        if (PlatformServices.getInstance().supportsUniteInbox()
                && MailStore.getInstance().getAccountCount() > 1) {
            uniteInboxItem.setVisibility(View.VISIBLE);
        } else {
            uniteInboxItem.setVisibility(View.GONE);
        }
        shareItem.setVisibility(View.VISIBLE);

        // Debug buttons are shown and bound only when the build is not a release one.
        if (!LogConfig.isRelease) {
            debugContainer.setVisibility(View.VISIBLE);
            bindDebugActions();
        } else {
            debugContainer.setVisibility(View.GONE);
        }
    }

    private void loadAccountList() {
        accountListPanel.removeAllViews();
        List<Folder> accounts = new ArrayList<Folder>(MailStore.getInstance().getSortedAccounts());
        // The host is told about an empty list, but the panel is still rebuilt so the add-account
        // row can appear.
        if (accounts.isEmpty()){
            host.onAccountsEmpty();
        }

        addAccountViews(accounts);
    }

    private void addAccountViews(List<Folder> accounts) {
        AccountListAdapter adapter = new AccountListAdapter(activity, accounts);
        int count = adapter.getCount();
        // Cleared again so the panel holds only the rows added below.
        accountListPanel.removeAllViews();

        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // A null convertView makes the adapter inflate a new row for each account.
                View itemView = adapter.getView(i, null, accountListPanel);
                accountListPanel.addView(itemView);
            }
        }

        addAccountView = (LinearLayout) LayoutInflater.from(activity).inflate(
                R.layout.account_setting_add_new, accountListPanel, false);
        // The row is always inflated, so updateViews can set its listener, but it is added only
        // when the feature set allows adding accounts.
        if (FeatureRegistry.getFeatureSet().allowsAddAccount()) {
            accountListPanel.addView(addAccountView);
        }
    }

    private void bindDebugActions() {
        // Debug screens are looked up by class name at run time, so a missing activity class only
        // raises a ClassNotFoundException, which is caught.
        debugOptionsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(getActivity(), Class
                            .forName("com.eldaren.email.option.DebugOptionsActivity")));
                } catch (ClassNotFoundException e) {
                    // The debug options activity may be absent
                }
            }
        });

        saveLogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current log is rotated before a new log file is requested. The success
                // toast, naming that file, shows only when newLogFile returns one.
                LocalFileLogger.getInstance().rotate();
                File newlog = LocalFileLogger.getInstance().newLogFile();
                if (newlog != null) {
                    ToastManager.showWithIcon(R.drawable.ic_toast_succeed, "导出Log文件成功，请在SD卡根目录下查找"+ newlog.getName());
                }
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Copies all messages into a new list for the upload task, which is given the
                // application context rather than the activity.
                List<MessageItem> msgItems = new ArrayList<MessageItem>(MailStore.getInstance().getAllMessages());
                new ProposeUploadTask(getActivity().getApplicationContext(), false, msgItems)
                        .executeWith(true, new Void[0]);
            }
        });

        trafficStatsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(getActivity(), Class
                            .forName("com.eldaren.email.ui.statistics.TrafficStatsActivity")));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        testEntryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(getActivity(),
                            Class.forName("com.eldaren.email.ui.TestHimailActivity")));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        calendarManagerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(getActivity(), Class
                            .forName("com.eldaren.email.ui.calendar.CalendarSyncActivity")));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_account) {
            onSubmit("add_account");
            AnalyticsTracker.trackEventWithParams(activity, "setting_add_account");
            host.onAddAccount();
        }
    }
    
    /**
     * Single point for the "setting_ops" analytics event; the operation string names the entry
     * that was used.
     */
    private void onSubmit(String operation) {
        AnalyticsTracker.trackEvent(activity, "setting_ops", operation);
    }
}
