/*
 * Shows a row each for Exchange, IMAP and POP3 and passes the configuration behind the tapped row
 * to the host. Each row shows the host's current config for that protocol as successful; when
 * there is none, it shows the host's default config and, if autoValidated is set, calls check() on
 * the row. The IMAP and POP3 rows are shown and filled only when MailStore supports those
 * protocols.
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

import cn.eldaren.himail.R;

import com.eldaren.email.account.Account2;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.StatusBarHelper;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.setup.widget.SelectProtocolItemView;

public class ProtocolSelectorFragment extends BaseFragment<ProtocolSelectorFragment.ProtocolSelectorCallbacks> implements View.OnClickListener {
    private SelectProtocolItemView exchangeItem;
    private SelectProtocolItemView imapItem;
    private SelectProtocolItemView popItem;
    /**
     * Survives recreation under BUNDLE_IS_AUTOVALIDATED. It must be set before onCreateView runs
     * to have any effect on the rows.
     */
    private boolean autoValidated = false;

    interface ProtocolSelectorCallbacks {
        Account2 getDefaultConfig(Protocol protocol);
        void onConfigSelected(Account2 config);
        Account2 getConfig(Protocol protocol);
    }

    public ProtocolSelectorFragment() {
        className = "PRO";
    }

    public void setAutoValidated(boolean validate) {
        autoValidated = validate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.setup_selectprotocol_fragment, container, false);
        Toolbar toolbar = ViewUtils.findChildView(view, R.id.toolbar_view);
        activity.setToolbar(toolbar);
        exchangeItem = ViewUtils.findChildView(view, R.id.exchange);
        imapItem = ViewUtils.findChildView(view, R.id.imap);
        popItem = ViewUtils.findChildView(view, R.id.pop);
        exchangeItem.setOnClickListener(this);

        // A saved value replaces whatever setAutoValidated set, and is used only when there is
        // saved state.
        if (savedInstanceState != null) {
            autoValidated = savedInstanceState.getBoolean("BUNDLE_IS_AUTOVALIDATED", false);
        }

        Account2 eas_presenter = host.getConfig(Protocol.EAS);
        // The possibly null current config is set first and replaced by the default when it is
        // null.
        exchangeItem.setConfig(eas_presenter);
        if (eas_presenter == null) {
            Account2 defaultConfig = host.getDefaultConfig(Protocol.EAS);
            exchangeItem.setConfig(defaultConfig);
            if (autoValidated) {
                exchangeItem.check();
            }
        } else {
            exchangeItem.showSuccess();
        }

        boolean supportsImapPop = MailStore.getInstance().supportsImapPop();

        // Hidden rows get no listener and no config. onDestroyView still calls cancel() on them.
        imapItem.setVisibility(supportsImapPop ? View.VISIBLE : View.GONE);
        if (supportsImapPop) {
            imapItem.setOnClickListener(this);
            Account2 imap_presenter = host.getConfig(Protocol.IMAP);
            imapItem.setConfig(imap_presenter);
            if (imap_presenter == null) {
                Account2 defaultConfig = host.getDefaultConfig(Protocol.IMAP);
                imapItem.setConfig(defaultConfig);
                if (autoValidated) {
                    imapItem.check();
                }
            } else {
                imapItem.showSuccess();
            }
        }

        popItem.setVisibility(supportsImapPop ? View.VISIBLE : View.GONE);
        if (supportsImapPop) {
            popItem.setOnClickListener(this);
            Account2 pop_presenter = host.getConfig(Protocol.POP3);
            popItem.setConfig(pop_presenter);
            if (pop_presenter == null) {
                Account2 defaultConfig = host.getDefaultConfig(Protocol.POP3);
                popItem.setConfig(defaultConfig);
                if (autoValidated) {
                    popItem.check();
                }
            } else {
                popItem.showSuccess();
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart(getActivity(), "ProtocolSelector");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getActivity(), "ProtocolSelector");
    }

    @Override
    public void onStart() {
        super.onStart();
        StatusBarHelper.setStatusBarColor(activity, ContextCompat.getColor(activity, R.color.primary_dark));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All three rows are cancelled, whether or not they were shown, when the view is torn
        // down.
        exchangeItem.cancel();
        imapItem.cancel();
        popItem.cancel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated fragment applies the same auto-check rule when it rebuilds its
        // rows.
        outState.putBoolean("BUNDLE_IS_AUTOVALIDATED", autoValidated);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ActionBar actionBar = activity.getSupportActionBar();
        ViewUtils.resetActionBar(actionBar, menu);
        if (actionBar != null) {
            actionBar.setTitle(R.string.account_setup_account_type_title);
        }
    }

    @Override
    public void onClick(View v) {
        // A row without a config is logged as "unknown", and the null is still passed to the host.
        if (v instanceof SelectProtocolItemView) {
            final Account2 config = ((SelectProtocolItemView) v).getConfig();
            AnalyticsTracker.trackEvent(activity, "setup_select_protocol", config == null ? "unknown" : config.getProtocol().name());
            host.onConfigSelected(config);
        }
    }
}
