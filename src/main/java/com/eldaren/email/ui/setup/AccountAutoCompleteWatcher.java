/*
 * Builds email-address suggestions for an auto-complete field as the user types. The constructor
 * loads the common and configured domain lists from resources and reads the device-account
 * addresses once. Each text change at or above the view's threshold rebuilds the adapter: known
 * addresses come first, then, once an '@' is present, the typed local part joined to every common
 * domain and to each configured domain that starts with the typed domain fragment. Addresses of
 * accounts already set up, and the exact typed text, are then removed. The nested listener and
 * adapter read context and passwordView, so those fields stay package-visible.
 */
package com.eldaren.email.ui.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import cn.eldaren.himail.R;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.widget.PasswordEditView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

@SuppressLint("DefaultLocale")
public class AccountAutoCompleteWatcher implements TextWatcher {
    private AutoCompleteTextView autoCompleteView;
    private AccountAutoCompleteWatcher$AutoCompleteTextAdapter adapter;
    private List<String> commonDomains;
    private List<String> accountAddresses;
    private String[] configuredDomains;
    Context context;
    PasswordEditView passwordView;

    public AccountAutoCompleteWatcher(final Context context, AutoCompleteTextView autoCompleteView, PasswordEditView passwordView) {
        this.context = context;
        this.autoCompleteView = autoCompleteView;
        // The listener reads passwordView only when an item is clicked, so assigning that field on
        // the next line is still in time.
        this.autoCompleteView.setOnItemClickListener(new AccountAutoCompleteWatcher$1(this));
        this.passwordView = passwordView;
        // context must already be assigned here, because the adapter constructor reads
        // watcher.context to get its layout.
        adapter = new AccountAutoCompleteWatcher$AutoCompleteTextAdapter(this);
        autoCompleteView.setAdapter(adapter);
        commonDomains = Arrays.asList(this.context.getResources().getStringArray(R.array.account_email_auto_complete_common));
        configuredDomains = getConfiguredDomains();
        // Device accounts are read only once, so an account added later appears only after a new
        // watcher is built.
        accountAddresses = getAccountAddresses();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text shorter than the threshold returns early and leaves the previous suggestions in the
        // adapter as they were.
        if (s.length() >= autoCompleteView.getThreshold()) {
            // Stops automatic change notifications, so the clear, add and remove calls below don't
            // each trigger a separate refresh.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            List<String> mails = new ArrayList<String>();
            mails.addAll(accountAddresses);
            String str = s.toString();
            // Only the first '@' counts. For "bob@gm", index is 3 and head is "bob@", so every
            // common domain gives "bob@<domain>".
            int index = str.indexOf('@');

            if (index >= 0) {
                String head = str.substring(0, index + 1);
                for (String domain : commonDomains) {
                    String address = head + domain;
                    if (!mails.contains(address)) {
                        mails.add(address);
                    }
                }
                // Only the domain fragment is lowercased; head keeps its case. The configured
                // domains are compared as stored.
                String key = str.substring(index + 1).toLowerCase();
                // When the text ends at '@', key is empty, so only the common domains are offered.
                if (key.length() > 0 && configuredDomains != null) {
                    for (String domain : configuredDomains) {
                        if (domain.startsWith(key)) {
                            String address = head + domain;
                            if (!mails.contains(address)) {
                                mails.add(address);
                            }
                        }
                    }
                }
            }
            adapter.addAll(mails);
            // Removes each configured account's description by exact, case-sensitive match. The
            // lists are deduplicated, so one removal per string is enough.
            removeExistingAccounts(adapter);
            // Drops a suggestion identical to what is already typed, so the dropdown doesn't offer
            // the current text back.
            adapter.remove(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void removeExistingAccounts(ArrayAdapter<String> adapter) {
        Collection<? extends IAccount> accounts = UnitedAccount.getInstance().getAccounts();
        if (accounts != null) {
            for (IAccount account : accounts) {
                adapter.remove(account.getDescription());
            }
        }
    }

    /**
     * Merges the two sources, keeping the first copy of each duplicate, then sorts the result
     * case-sensitively.
     */
    private List<String> getAccountAddresses() {
        List<String> accountManagerAddresses = getAccountManagerEmails();
        List<String> extraAddresses = getExtraAddresses();
        List<String> res = new ArrayList<String>();
        for (String address : accountManagerAddresses) {
            if (!res.contains(address)) {
                res.add(address);
            }
        }
        for (String address : extraAddresses) {
            if (!res.contains(address)) {
                res.add(address);
            }
        }

        Collections.sort(res, new AccountAutoCompleteWatcher$2(this));
        return res;
    }

    private List<String> getAccountManagerEmails() {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        List<String> emails = new ArrayList<String>();

        for (Account account : accounts) {
            String str = account.name;
            Matcher m = Patterns.EMAIL_ADDRESS.matcher(str);
            if (m.find()) {
                String address = m.group(0);
                if (!emails.contains(address)) {
                    emails.add(address);
                }
            }
        }
        return emails;
    }

    private List<String> getExtraAddresses() {
        return new ArrayList<String>();
    }

    private String[] getConfiguredDomains() {
        return context.getResources().getStringArray(R.array.configured_domains);
    }

}
