/*
 * Lists the primary server configurations of the host's AccountGroup as rows that can be tapped,
 * followed by a fixed row for manual setup. The rows are made by ProviderAdapter.getView and added
 * to a LinearLayout instead of a ListView. A tap goes to onProviderSelected or onManualSelected.
 * The toolbar title is the group's name, or a default string when the name is empty.
 */
package com.eldaren.email.ui.setup;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.account.Account2;
import com.eldaren.email.account.AccountGroup;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.StatusBarHelper;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;

import java.util.List;

public class ServerConfigSelectorFragment extends BaseFragment<ServerConfigSelectorFragment.ServerConfigSelectorCallbacks> {

    public interface ServerConfigSelectorCallbacks {
        public void onProviderSelected(Account2 provider);
        public void onManualSelected();
        public AccountGroup getConfigGroup();
    }

    /**
     * Container that holds every provider row plus the trailing manual-setup row.
     */
    private LinearLayout providerListPanel;

    public ServerConfigSelectorFragment() {
        className = "CFG";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The rows are built here from the host's group, and the menu is then rebuilt so that
        // onCreateOptionsMenu can set the title from that group.
        populateProviders();
        activity.invalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.setup_selectprovider_fragment, container, false);
        Toolbar toolbar = ViewUtils.findChildView(view, R.id.toolbar_view);
        activity.setToolbar(toolbar);
        providerListPanel = ViewUtils.findChildView(view, R.id.provider_list_panel);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ViewUtils.resetActionBar(activity.getSupportActionBar(), menu);
        // The group's name becomes the title; an empty or null name falls back to the default
        // config title.
        String actionBarTitle = host.getConfigGroup().getName();
        if (TextUtils.isEmpty(actionBarTitle)) {
            actionBarTitle = getString(R.string.account_setup_account_config_title);
        }
        activity.getSupportActionBar().setTitle(actionBarTitle);
    }

    @Override
    public void onStart() {
        super.onStart();
        StatusBarHelper.setStatusBarColor(activity, ContextCompat.getColor(activity, R.color.primary_dark));
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart(getActivity(), "ServerConfigurationSelector");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getActivity(), "ServerConfigurationSelector");
    }

    private void populateProviders() {
        // Only the primary list is shown; entries in the secondary list get no rows.
        ArrayAdapter<Account2> mAdapter = new ProviderAdapter(activity, host.getConfigGroup().getPrimary());
        int layoutResId;
        int count = mAdapter.getCount();
        layoutResId = R.layout.setup_selectprovider_listitem;
        // Clearing first keeps the row count right if this runs again. Two primary configs always
        // give three children, the last one being the manual row.
        providerListPanel.removeAllViews();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // No view is recycled, so every row is inflated fresh by the adapter.
                View listItem = mAdapter.getView(i, null, providerListPanel);
                providerListPanel.addView(listItem);
            }
        }

        // The manual row uses the same layout as the provider rows, so it looks the same but
        // carries fixed text.
        LinearLayout listPanel = (LinearLayout) LayoutInflater.from(activity).inflate(layoutResId, providerListPanel, false);
        TextView provider_displayname = ViewUtils.findChildView(listPanel, R.id.provider_displayname);
        TextView provider_description = ViewUtils.findChildView(listPanel, R.id.provider_description);
        provider_displayname.setText(R.string.account_setup_provider_select_others);
        provider_description.setText(R.string.account_setup_provider_select_manual);
        listPanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsTracker.trackEvent(activity, "setup_select_config", "select_manual");
                host.onManualSelected();
            }
        });
        providerListPanel.addView(listPanel);
    }

    private class ProviderAdapter extends ArrayAdapter<Account2> {
        public ProviderAdapter(Context context, List<Account2> provider) {
            // ArrayAdapter would bind each item's toString() into provider_displayname; getView
            // overwrites that text.
            super(context, R.layout.setup_selectprovider_listitem, R.id.provider_displayname, provider);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Account2 provider = getItem(position);
            View view = super.getView(position, convertView, parent);
            TextView v1 = ViewUtils.findChildView(view, R.id.provider_displayname);
            TextView v2 = ViewUtils.findChildView(view, R.id.provider_description);
            // The display name shows the config's user id, and the description shows its token.
            v1.setText(provider.getUserId());
            v2.setText(provider.getToken());
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AnalyticsTracker.trackEvent(activity, "setup_select_config", "select_server_returned");
                    // The item is read again by position when the row is tapped, not taken from
                    // the captured provider.
                    host.onProviderSelected(getItem(position));
                }
            });
            return view;
        }
    }
}
