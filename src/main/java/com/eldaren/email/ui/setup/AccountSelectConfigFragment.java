/*
 * Shows the server configurations from the host's config group as rows, ending with an
 * other-provider row for manual setup. onCreateView inflates the view and keeps the container, and
 * onActivityCreated fills the rows later. A click on a listed config reaches the host through
 * onConfigSelected, and the last row reaches it through onManualSetupSelected. The action bar
 * title is the group's display name, or a fixed string when that name is empty.
 */
package com.eldaren.email.ui.setup;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.utils.email.StatusBarUtil;
import com.eldaren.email.utils.email.UiUtilities;

public class AccountSelectConfigFragment extends BaseFragment<AccountSelectConfigFragment$AccountSelectConfigDelegate> {
    private LinearLayout configContainer;

    public AccountSelectConfigFragment() {
        this.simpleName = "CFG";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.populateConfigItems();
        // Rebuilds the options menu now that the view exists. This makes onCreateOptionsMenu run
        // and set the title on the toolbar installed in onCreateView.
        this.activity.invalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.account_select_config, container, false);
        Toolbar toolbar = UiUtilities.findView(view, R.id.toolbar);
        // The fragment's own toolbar becomes the activity's action bar here, and
        // onCreateOptionsMenu reads it back through getSupportActionBar.
        this.activity.setSupportActionBar(toolbar);
        this.configContainer = UiUtilities.findView(view, R.id.id_config_list);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        ActionBar actionBar = this.activity.getSupportActionBar();
        UiUtilities.resetActionBar(actionBar, menu);
        String title = this.host.getConfigGroup().getDisplayName();
        if(TextUtils.isEmpty(title)) {
            title = this.getString(R.string.account_select_server);
        }

        this.activity.getSupportActionBar().setTitle(title);
    }

    @Override
    public void onStart() {
        super.onStart();
        StatusBarUtil.setStatusBarColor(this.activity, ContextCompat.getColor(this.activity, R.color.primary_blue));
    }

    @Override
    public void onResume() {
        super.onResume();
        UmengStatistics.onPageStart(this.getActivity(), "ServerConfigurationSelector");
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengStatistics.onPageStop(this.getActivity(), "ServerConfigurationSelector");
    }

    private void populateConfigItems() {
        AccountSelectConfigFragment$ConfigItemAdapter adapter = new AccountSelectConfigFragment$ConfigItemAdapter(this, this.activity, this.host.getConfigGroup().getConfigs());
        int count = adapter.getCount();
        // The adapter never backs a list view; it only builds row views, which are added to the
        // container by hand. Rows from an earlier call are removed first, so a second call does
        // not duplicate them.
        this.configContainer.removeAllViews();
        // With no configs the loop is skipped, and the other-provider row is the only row shown.
        if(count > 0) {
            for(int i = 0; i < count; ++i) {
                View view = adapter.getView(i, null, this.configContainer);
                this.configContainer.addView(view);
            }
        }

        // Inflated with attachToRoot false so the container supplies the layout params, then added
        // explicitly as the last row.
        LinearLayout otherItem = (LinearLayout)LayoutInflater.from(this.activity).inflate(R.layout.account_select_config_item, this.configContainer, false);
        TextView subtitle = UiUtilities.findView(otherItem, R.id.id_config_item_title);
        TextView description = UiUtilities.findView(otherItem, R.id.id_config_item_subtitle);
        subtitle.setText(R.string.server_config_other_provider_title);
        description.setText(R.string.server_config_other_provider_description);
        otherItem.setOnClickListener(new AccountSelectConfigFragment$1(this));
        this.configContainer.addView(otherItem);
    }
}
