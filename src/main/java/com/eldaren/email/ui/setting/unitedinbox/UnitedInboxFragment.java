/*
 * Settings page for the united inbox. It inflates its own layout, sets the toolbar title, hands
 * the toolbar to the host activity, and fills the list with a UnitedInboxAdapter.
 */
package com.eldaren.email.ui.setting.unitedinbox;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.attachment.ViewUtils;

public class UnitedInboxFragment extends BaseFragment<Object> {

    public static UnitedInboxFragment newInstance() {
        return new UnitedInboxFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by super is not used; this fragment inflates its own layout.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.united_inbox_setting_fragment,
                container, false);
        Toolbar toolbar = (Toolbar) ViewUtils.findChildView(view, R.id.toolbar_view);
        toolbar.setTitle(R.string.general_preference_united_inbox);
        // Relies on the activity field from BaseFragment already being set when the view is
        // created.
        activity.setToolbar(toolbar);
        ListView accountList = (ListView) ViewUtils.findChildView(view, R.id.account_list);
        // A new adapter is built each time the view is created, so the account list is read again
        // from MailStore.
        accountList.setAdapter(new UnitedInboxAdapter());
        return view;
    }
}
