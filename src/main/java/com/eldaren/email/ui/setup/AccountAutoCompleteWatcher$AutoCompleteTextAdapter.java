/*
 * Supplies the dropdown rows for address suggestions by using ArrayAdapter's default binding into
 * the email_address_dropdown_item layout. It starts empty, and the watcher refills it on each text
 * change.
 */
package com.eldaren.email.ui.setup;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.eldaren.himail.R;

class AccountAutoCompleteWatcher$AutoCompleteTextAdapter extends ArrayAdapter<String> {
	final AccountAutoCompleteWatcher watcher;

	public AccountAutoCompleteWatcher$AutoCompleteTextAdapter(
			AccountAutoCompleteWatcher watcher) {
		super(watcher.context, R.layout.email_address_dropdown_item);
		this.watcher = watcher;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// This runs only on API level 16 exactly: a row that is a TextView gets end ellipsizing,
		// so a long address is cut off with "…". Other versions keep the layout's own setting.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
			if (view instanceof TextView) {
				TextView tv = (TextView) view;
				tv.setEllipsize(TextUtils.TruncateAt.END);
			}
		}
		return view;
	}
}
