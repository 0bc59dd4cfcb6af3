/*
 * Adapts a list of accounts for a spinner-style view. setAccounts snapshots each account's id,
 * description and sync state into ContactWrapper rows, which the count, item and id methods index
 * by position. The collapsed view shows one line, the account's sync state looked up afresh on
 * every bind. The drop-down rows show the snapshotted description and sync state.
 */
package com.eldaren.email.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.UnitedAccount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactAdapter extends BaseAdapter {
  private LayoutInflater inflater;
  private List<ContactWrapper> contacts = new ArrayList<ContactWrapper>();

  public ContactAdapter(Context context) {
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public void setAccounts(Collection<? extends IAccount> accounts) {
    // Replaces the list rather than clearing it, so each call yields one row per account in the
    // collection's iteration order; an empty collection leaves zero rows.
    contacts = new ArrayList<ContactWrapper>();
    for (IAccount account : accounts) {
      ContactWrapper wrapper = new ContactWrapper(this, account.getAccountId(),
          account.getDescription(), account.getSyncState());
      contacts.add(wrapper);
    }
  }

  @Override
  public int getCount() {
    return contacts.size();
  }

  @Override
  public Object getItem(int position) {
    return contacts.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Row ids are account ids, so a row for an account with id 42 reports id 42 at any position.
    return contacts.get(position).accountId;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView =
          inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
    }
    ContactWrapper wrapper = contacts.get(position);
    TextView title = (TextView) convertView.findViewById(android.R.id.text1);
    String stateText = "";
    // Reads the live state from the UnitedAccount singleton; if the account is no longer found,
    // falls back to the state captured by setAccounts, which appended to the empty string is just
    // that value.
    try {
      stateText = UnitedAccount.getInstance().getAccountById(wrapper.accountId).getSyncState();
    } catch (EntityNotFoundException e) {
      stateText += wrapper.subtitle;
    }
    title.setText(stateText);
    return convertView;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView =
          inflater.inflate(2130968631, parent, false);
    }
    TextView accountName = (TextView) convertView.findViewById(android.R.id.title);
    TextView accountAddress = (TextView) convertView.findViewById(android.R.id.text1);
    ContactWrapper wrapper = contacts.get(position);
    accountName.setText(wrapper.title);
    accountAddress.setText(wrapper.subtitle);
    return convertView;
  }
}
