/*
 * Builds one row view per config, filling in the title and subtitle and attaching a click listener
 * that reports that row's config to the delegate.
 */
package com.eldaren.email.ui.setup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.autoconfig.Config;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.List;

class AccountSelectConfigFragment$ConfigItemAdapter extends ArrayAdapter<Config> {
    final AccountSelectConfigFragment fragment;

    public AccountSelectConfigFragment$ConfigItemAdapter(AccountSelectConfigFragment fragment, Context context, List<Config> objects) {
        // The base getView inflates this row layout and puts the item's toString on the title
        // view, which getView below replaces with getTitle.
        super(context, R.layout.account_select_config_item, R.id.id_config_item_title, objects);
        this.fragment = fragment;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Config item = this.getItem(position);
        View itemView = super.getView(position, convertView, parent);
        TextView title = UiUtilities.findView(itemView, R.id.id_config_item_title);
        TextView subtitle = UiUtilities.findView(itemView, R.id.id_config_item_subtitle);
        title.setText(item.getTitle());
        subtitle.setText(item.getSubtitle());
        // populateConfigItems calls getView once per row with a null convertView, so each row view
        // gets its own listener holding that row's position.
        itemView.setOnClickListener(new AccountSelectConfigFragment$ConfigItemAdapter$1(this, position));
        return itemView;
    }
}
