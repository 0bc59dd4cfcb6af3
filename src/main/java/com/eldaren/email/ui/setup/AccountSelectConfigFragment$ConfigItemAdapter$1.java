/*
 * Click handler bound to one row of the config list. It logs the pick of a server-returned config
 * and passes the config at its stored position to the fragment's delegate.
 */
package com.eldaren.email.ui.setup;

import android.view.View;

import com.eldaren.email.ui.UmengStatistics;

class AccountSelectConfigFragment$ConfigItemAdapter$1 implements View.OnClickListener {
    final AccountSelectConfigFragment$ConfigItemAdapter adapter;
    final int position;

    AccountSelectConfigFragment$ConfigItemAdapter$1(AccountSelectConfigFragment$ConfigItemAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        UmengStatistics.trackEvent(adapter.fragment.activity, "setup_select_config", "select_server_returned");
        adapter.fragment.delegate.onConfigSelected(adapter.getItem(position));
    }
}
