/*
 * Offers email address suggestions for a login AutoCompleteTextView. The constructor gathers
 * addresses once: first from the device accounts, then, when Logger2.disabled is false, from an
 * address=password file in the public downloads directory. It removes duplicates and sorts the
 * result. As the user types, AddressFilter keeps the stored addresses that start with the typed
 * text, adds the parent filter's suggestions that are not already present (ignoring case), and
 * drops addresses that MailStore already holds. Choosing an address that came from the file fills
 * in its password.
 */
package com.eldaren.email.ui.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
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

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.widget.AddressAutoCompleteFilter;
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

public class EmailAddressAdapter extends ArrayAdapter<String> {
    /**
     * Kept for inflating rows in getView and for the account manager query.
     */
    private Context context;
    /**
     * Used only to attach the item-click listener that fills in test passwords.
     */
    private AutoCompleteTextView accountField;
    private PasswordEditView passwordField;
    private Filter filter;
    /**
     * Built once in the constructor, de-duplicated and sorted; filtering reads it but never
     * changes it.
     */
    private List<String> addresses;

    /**
     * The fields must be assigned before loadAddressSuggestions runs, because loading the test
     * accounts registers a listener on accountField and captures passwordField; the account query
     * and file read happen on the caller's thread.
     */
    public EmailAddressAdapter(Context context, AutoCompleteTextView accountField, PasswordEditView passwordField){
        super(context, R.layout.email_address_dropdown_item);
        this.context = context;
        this.accountField = accountField;
        this.passwordField = passwordField;
        addresses = loadAddressSuggestions();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused when the list hands back a view, so inflation happens only for new rows.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.email_address_dropdown_item, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.email);
        // End ellipsizing is set only on API levels 16 and 18; other levels keep the layout's own
        // setting.
        if(Build.VERSION.SDK_INT == 16 || Build.VERSION.SDK_INT == 18){
            text.setEllipsize(TextUtils.TruncateAt.END);
        }
        text.setText(getItem(position));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Created on first request, so every query goes through the same filter instance.
        if(filter == null){
            filter = new AddressFilter();
        }
        return filter;
    }

    private class AddressFilter extends AddressAutoCompleteFilter {
        /**
         * Treats two addresses as equal when they differ only in case; used to avoid adding a
         * parent suggestion that is already listed.
         */
        private ItemMatcher<String> ignoreCaseMatcher = new ItemMatcher<String>() {
            @Override
            public boolean matches(String address, String pattern) {
                return address.equalsIgnoreCase(pattern);
            }
        };

        public AddressFilter(){
            super(context);
        }

        @Override protected FilterResults performFiltering(CharSequence pattern) {
            String text = pattern != null ? pattern.toString().trim() : null;
            FilterResults results;
            if(TextUtils.isEmpty(text)){
                results = new FilterResults();
            }else{
                String lowText = text.toLowerCase();
                List<String> filteredItems = new ArrayList<String>();
                for(String address : EmailAddressAdapter.this.addresses){
                    if(address.toLowerCase().startsWith(lowText)){
                        filteredItems.add(address);
                    }
                }
                // The parent filter gets the trimmed text, and its values are read as a
                // List<String>.
                results = super.performFiltering(text);
                List<String> autoComplete = (List<String>)results.values;
                for(String address : autoComplete){
                    if(!anyMatch(filteredItems, address, ignoreCaseMatcher)){
                        filteredItems.add(address);
                    }
                }
                // Known accounts are removed after merging, so entries from both sources are
                // filtered. Removing the typed text (exact case) stops a fully typed address from
                // being offered back to itself.
                removeExistingAddresses(filteredItems);
                filteredItems.remove(text);
                results.values = filteredItems;
                results.count = filteredItems.size();
            }
            return results;
        }

        @Override protected void publishResults(CharSequence constraint, FilterResults results) {
            if(results.values != null) {
                // Turning off auto-notify stops clear and addAll from each redrawing the list; the
                // single notifyDataSetChanged call redraws once and, in ArrayAdapter, turns
                // auto-notify back on.
                EmailAddressAdapter.this.setNotifyOnChange(false);
                EmailAddressAdapter.this.clear();
                EmailAddressAdapter.this.addAll((List<String>) results.values);
                EmailAddressAdapter.this.notifyDataSetChanged();
            }
        }
    }

    private List<String> loadAddressSuggestions(){
        List<String> accountAddresses = loadAccountEmails();
        List<String> testAccountAddresses = loadTestAccountAddresses();
        List<String> addresses = new ArrayList<String>();
        for(String accountEmail : accountAddresses){
            if(!addresses.contains(accountEmail)){
                addresses.add(accountEmail);
            }
        }
        for(String testEmail : testAccountAddresses){
            if(!addresses.contains(testEmail)){
                addresses.add(testEmail);
            }
        }
        Collections.sort(addresses, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareAddresses((String) o1, (String) o2);
            }

            public int compareAddresses(String address1, String address2){
                return address1.compareTo(address2);
            }
        });
        return addresses;
    }

    private List<String> loadAccountEmails() {
        Account[] accounts = AccountManager.get(context).getAccounts();
        List<String> addresses = new ArrayList<String>();
        for (Account account : accounts) {
            Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(account.name);
            if (matcher.find()) {
                String email = matcher.group();
                if (!addresses.contains(email)) {
                    addresses.add(email);
                }
            }
        }
        return addresses;
    }

    /**
     * Returns an empty list when Logger2.disabled is true or the file is missing or empty.
     * Otherwise it also installs the item-click listener, which replaces any listener already set
     * on accountField.
     */
    private List<String> loadTestAccountAddresses(){
        final List<String> addresses = new ArrayList<String>();
        if(!Logger2.disabled) {
            final Map<String, String> testAccounts = readTestAccountFile();
            if(testAccounts != null && testAccounts.size() > 0){
                for(String address : testAccounts.keySet()){
                    if(!addresses.contains(address)){
                        addresses.add(address);
                    }
                }
                // Picking a test account fills in its password
                accountField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The chosen text is looked up by exact key. Addresses not in the file
                        // give no password, but focus still moves to a visible password field.
                        String item = parent.getAdapter().getItem(position).toString();
                        if (EmailAddress.isValid(item)) {
                            String testPassword = testAccounts.get(item);
                            if(!TextUtils.isEmpty(testPassword) && passwordField != null) {
                                passwordField.getEditText().setText(testPassword);
                            }
                            if (passwordField != null && passwordField.getVisibility() == View.VISIBLE) {
                                passwordField.getEditText().requestFocus();
                            }
                        }
                    }
                });
            }
        }
        return addresses;
    }

    // Reads "address=password" lines from the test account file in the downloads directory.
    private Map<String, String> readTestAccountFile(){
        if(!Logger2.disabled) {
            File downloadDir = AppRuntime.getExternalStoragePublicDir(Environment.DIRECTORY_DOWNLOADS);
            if(downloadDir == null || !downloadDir.exists()){
                return null;
            }
            File testAccountFile = new File(downloadDir, "j9_test_account.txt");
            Scanner scanner = null;
            try {
                scanner = new Scanner(testAccountFile);
                Map<String, String> accounts = new HashMap<String, String>();
                while (scanner.hasNextLine()) {
                    String accountLine = scanner.nextLine();
                    if(!TextUtils.isEmpty(accountLine)){
                        String[] words = accountLine.split("=", 2);
                        if(words.length == 2){
                            accounts.put(words[0].trim(), words[1].trim());
                        }
                    }
                }
                return accounts;
            } catch (FileNotFoundException e) {
                // No test account file
            } finally {
                // Runs on both the success and the not-found paths, so the scanner is closed
                // whenever it was opened.
                if (scanner != null) {
                    scanner.close();
                }
            }
        }
        return null;
    }

    /**
     * Removes each folder's remote id from the list; List.remove drops only the first exact-case
     * match.
     */
    private void removeExistingAddresses(List<String> addresses){
        Collection<? extends Folder> folders = MailStore.getInstance().getAccounts();
        if(folders != null){
            for(Folder folder : folders){
                addresses.remove(folder.getRemoteId());
            }
        }
    }
}
