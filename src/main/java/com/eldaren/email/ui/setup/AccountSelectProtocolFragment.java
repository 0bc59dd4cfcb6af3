/*
 * Offers EAS, IMAP and POP3 as three rows, each bound to a config from the host. A protocol whose
 * config getConfigByProtocol finds is marked available. A protocol without one gets the host's
 * default config instead, and is marked unavailable only when autoValidated is set. The caller
 * sets autoValidated before the view is built, and the flag survives recreation through the saved
 * state. A click passes the row's config and validation result back to the host, and onStop stops
 * all three rows.
 */
package com.eldaren.email.ui.setup;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.R;
import com.eldaren.email.api.model.ValidateResult;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.autoconfig.Config;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.setup.widget.SelectProtocolItemView;
import com.eldaren.email.utils.email.StatusBarUtil;
import com.eldaren.email.utils.email.UiUtilities;

public class AccountSelectProtocolFragment extends BaseFragment<AccountSelectProtocolFragment$AccountSelectProtocolDelegate> implements View.OnClickListener{
    private static final String BUNDLE_IS_AUTOVALIDATED = "BUNDLE_IS_AUTOVALIDATED";

    private SelectProtocolItemView easItem;
    private SelectProtocolItemView imapItem;
    private SelectProtocolItemView pop3Item;
    /**
     * Defaults to false. It is set through setAutoValidated and restored from the saved bundle in
     * onCreateView.
     */
    private boolean autoValidated = false;

    public AccountSelectProtocolFragment() {
        simpleName = "PRO";
    }

    public void setAutoValidated(boolean autoValidated) {
        this.autoValidated = autoValidated;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view =  inflater.inflate(R.layout.account_select_protocol, container, false);

        Toolbar toolbar =  UiUtilities.findView(view, R.id.toolbar);
        activity.setSupportActionBar(toolbar);

        easItem = UiUtilities.findView(view, R.id.eas_protocol);
        imapItem = UiUtilities.findView(view, R.id.imap_protocol);
        pop3Item = UiUtilities.findView(view, R.id.pop3_protocol);

        easItem.setOnClickListener(this);
        imapItem.setOnClickListener(this);
        pop3Item.setOnClickListener(this);

        // Restored before the rows are marked, because the unavailable marking below reads it.
        if(savedInstanceState != null) {
            autoValidated = savedInstanceState.getBoolean(BUNDLE_IS_AUTOVALIDATED, false);
        }

        Config easConfig = host.getConfigByProtocol(ProtocolType.EAS);
        Config imapConfig = host.getConfigByProtocol(ProtocolType.IMAP);
        Config pop3Config = host.getConfigByProtocol(ProtocolType.POP3);

        easItem.setConfig(easConfig);
        imapItem.setConfig(imapConfig);
        pop3Item.setConfig(pop3Config);

        // Example for EAS: if getConfigByProtocol returns null, the row first gets null and then
        // the host's default EAS config. It is marked unavailable only when autoValidated is true;
        // otherwise neither mark call is made. IMAP and POP3 below follow the same steps.
        if(easConfig == null) {
            easItem.setConfig(host.getDefaultConfig(ProtocolType.EAS));
            if(autoValidated) {
                easItem.markUnavailable();
            }
        } else {
            easItem.markAvailable();
        }

        if(imapConfig == null) {
            imapItem.setConfig(host.getDefaultConfig(ProtocolType.IMAP));
            if(autoValidated) {
                imapItem.markUnavailable();
            }
        } else {
            imapItem.markAvailable();
        }

        if(pop3Config == null) {
            pop3Item.setConfig(host.getDefaultConfig(ProtocolType.POP3));
            if(autoValidated) {
                pop3Item.markUnavailable();
            }
        } else {
            pop3Item.markAvailable();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UmengStatistics.onPageStart(this.getActivity(), "ProtocolSelector");
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengStatistics.onPageStop(this.getActivity(), "ProtocolSelector");
    }

    @Override
    public void onStart() {
        super.onStart();
        StatusBarUtil.setStatusBarColor(activity, ContextCompat.getColor(activity, R.color.primary_blue));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each of the three rows is stopped together with the fragment.
        easItem.stop();
        imapItem.stop();
        pop3Item.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_IS_AUTOVALIDATED, autoValidated);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        ActionBar ab = activity.getSupportActionBar();
        UiUtilities.resetActionBar(ab, menu);
        // The title is set only when an action bar is present.
        if (ab != null) {
            ab.setTitle(R.string.account_select_protocol);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from views other than the protocol rows are ignored.
        if (!(v instanceof SelectProtocolItemView)) {
            return;
        }

        Config config = ((SelectProtocolItemView) v).getConfig();
        ValidateResult result = ((SelectProtocolItemView) v).getValidateResult();
        // The label is the protocol's enum name, or unknown when the row's config is null.
        UmengStatistics.trackEvent(activity, "setup_select_protocol",
                config == null ? "unknown" : config.getProtocolType().name());
        // The config, even when null, goes to the host unchanged together with the row's
        // validation result.
        host.validateConfig(config, result);
    }
}
