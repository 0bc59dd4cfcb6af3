/*
 * Supplies the email field on the account setup screen with suggestions and renders each one as a
 * row. The constructor builds, once, a sorted and de-duplicated list of email addresses from
 * device account names. In non-release builds it also adds the keys of a downloads-folder test
 * file. The filter reads that list and also calls removeExistingAccounts. When test entries exist,
 * picking one fills in its password.
 */
package com.eldaren.email.ui.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.widget.PasswordEditView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;

public class AccountAutoCompleteAdapter extends ArrayAdapter<String> {
    /**
     * Package-visible so the filter can read it; built only in the constructor and never refreshed
     * afterwards.
     */
    List<String> accountSuggestions;
    private Filter filter;
    private AutoCompleteTextView autoCompleteView;
    PasswordEditView passwordView;
    /**
     * Also read by the filter, which passes it to its superclass constructor.
     */
    Context context;

    public AccountAutoCompleteAdapter(Context context, AutoCompleteTextView autoCompleteView, PasswordEditView passwordView) {
        super(context, R.layout.account_setup_auto_complete_item);
        this.context = context;
        this.autoCompleteView = autoCompleteView;
        this.passwordView = passwordView;
        // Must run after the fields above are set, because getTestAccountEmails installs a click
        // listener on autoCompleteView that uses passwordView.
        accountSuggestions = buildSuggestions();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Reuses a recycled row and inflates a new one only when none is given; the layout must
        // contain a TextView with id content.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.account_setup_auto_complete_item, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.content);
        // Force end ellipsizing on API 16 and 18
        if (android.os.Build.VERSION.SDK_INT == 16 || android.os.Build.VERSION.SDK_INT == 18) {
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }

        textView.setText(getItem(position));
        return convertView;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // Created lazily and then reused, so every call returns the same filter instance.
        if (filter == null) {
            filter = new AccountAutoCompleteAdapter$AccountAutoCompleteFilter(this);
        }
        return filter;
    }

    private List<String> buildSuggestions() {
        List<String> accounts = getAccountEmails();
        List<String> devTestAccounts = getTestAccountEmails();
        List<String> suggestions = new ArrayList<>();

        // Device accounts come first, then test accounts that are not already present; a duplicate
        // keeps its first occurrence.
        for (String account : accounts) {
            if (!suggestions.contains(account)) {
                suggestions.add(account);
            }
        }

        for (String account : devTestAccounts) {
            if (!suggestions.contains(account)) {
                suggestions.add(account);
            }
        }

        Collections.sort(suggestions, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return compareStrings(s1, s2);
            }

            public int compareStrings(String first, String second) {
                return first.compareTo(second);
            }

        });
        return suggestions;
    }


    private List<String> getAccountEmails() {
        Account[] accounts = AccountManager.get(context).getAccounts();
        List<String> emails = new ArrayList<>();
        for (Account account : accounts) {
            Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(account.name);
            if (matcher.find()) {
                String email = matcher.group();
                if (!emails.contains(email)) {
                    emails.add(email);
                }
            }
        }
        return emails;
    }

    private List<String> getTestAccountEmails() {
        List<String> devTestAccount = new ArrayList<>();
        if (!LogUtils.RELEASE_BUILD) {
            final Map<String, String> map = readTestAccountMap();
            // The map is null when the directory or the file is missing and empty when no line
            // holds an '='. The click listener is installed only for a non-empty map, and it
            // replaces any listener the view already had.
            if (map != null && map.size() > 0) {
                for (String key : map.keySet()) {
                    if (!devTestAccount.contains(key)) {
                        devTestAccount.add(key);
                    }
                }

                autoCompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The clicked text must exactly equal a key from the file to find a
                        // password, so device-account suggestions fill nothing.
                        String email = adapterView.getAdapter().getItem(i).toString();
                        if (Address.isValidAddress(email)) {
                            String password = map.get(email);
                            if (!TextUtils.isEmpty(password) && passwordView != null) {
                                passwordView.getEditText().setText(password);
                            }

                            // Focus moves to the password field even when no password was filled,
                            // but only while that field is visible.
                            if (passwordView != null && passwordView.getVisibility() == View.VISIBLE) {
                                passwordView.getEditText().requestFocus();
                            }
                        }
                    }
                });
            }
        }
        return devTestAccount;
    }


    // Reads "email=password" lines from a test file in the downloads directory
    private Map<String, String> readTestAccountMap() {
        Map<String, String> accountMap = null;
        if (!LogUtils.RELEASE_BUILD) {
            File sdcardDir = UIEnvironmentUtils.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (sdcardDir != null && sdcardDir.exists()) {
                // The file name is fixed and the file is read from the public downloads directory.
                File accountFile = new File(sdcardDir, "j9_test_account.txt");
                Scanner scanner = null;
                try {
                    scanner = new Scanner(accountFile);
                    String line;
                    accountMap = new HashMap<>();
                    while (scanner.hasNextLine()) {
                        line = scanner.nextLine();
                        if (!TextUtils.isEmpty(line)) {
                            String pair[] = line.split("=", 2);
                            if (pair.length == 2) {
                                accountMap.put(pair[0].trim(), pair[1].trim());
                            }
                        }
                    }

                    scanner.close();
                }
                catch (FileNotFoundException e) {
                    if (scanner != null) {
                        scanner.close();
                    }
                    // The finally block still runs after this return; closing an already closed
                    // Scanner has no effect.
                    return null;
                }
                finally {
                    if (scanner != null) {
                        scanner.close();
                    }
                }
            }
        }

        return accountMap;
    }


    /**
     * Removes from results each string returned by getSyncState for the accounts held by
     * UnitedAccount. List.remove drops only the first equal entry and ignores values not present.
     * A null account collection leaves results untouched.
     */
    final void removeExistingAccounts(List<String> results) {
        Collection<IAccount> accounts = UnitedAccount.getInstance().getAccounts();
        if (null != accounts) {
            for (IAccount account : accounts) {
                String userName = account.getSyncState();
                results.remove(userName);
            }
        }
    }
}
