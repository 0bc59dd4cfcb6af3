/*
 * Filter behind recipient autocomplete, run by the Filter framework with performFiltering on a
 * worker thread and publishResults on the UI thread. A trimmed prefix gathers entries from three
 * sources in order. First come contacts from searchContacts whose address does not match the
 * resource-loaded pattern. Next come the adapter's own contacts that match the prefix. Last are
 * the address completions produced by EmailDomainFilter. The second and third sources skip any
 * address already collected, compared case-insensitively. The merged list replaces the adapter's
 * entries when published.
 */
package com.eldaren.email.ui.writer;

import android.text.TextUtils;
import android.text.util.Rfc822Token;

import com.eldaren.email.api.model.IContact;
import com.eldaren.email.utils.email.ContactUtils;
import com.eldaren.email.widget.EmailDomainFilter;
import com.eldaren.email.widget.EmailDomainFilter.IEmailComparator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class BaseRecipientAdapter$DefaultFilter extends EmailDomainFilter {
    final BaseRecipientAdapter adapter;
    private final Pattern pattern;
    private IEmailComparator<RecipientEntry> comparator = new IEmailComparator<RecipientEntry>() {
        @Override
        public boolean matches(RecipientEntry arg, String candidate) {
            return arg.getAddress().equalsIgnoreCase(candidate);
        }
    };

    public BaseRecipientAdapter$DefaultFilter(BaseRecipientAdapter adapter) {
        super(adapter.context);
        String regex = adapter.context.getResources().getString(2131296927);
        this.pattern = Pattern.compile(regex);
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        CharSequence prefix = null;
        if(constraint != null){
            prefix = constraint.toString().trim();
        }
        FilterResults filterResults;
        // A null or all-whitespace constraint yields an empty FilterResults whose values are null,
        // so publishResults leaves the previous entries in place.
        if (TextUtils.isEmpty(prefix)) {
            adapter.clearFilteredEntries();
            filterResults = new FilterResults();
        } else {
            List<IContact> contacts = adapter.searchContacts(prefix);
            List<RecipientEntry> entries = new ArrayList<RecipientEntry>();
            Iterator contactIterator = contacts.iterator();

            while(contactIterator.hasNext()) {
                IContact c = (IContact)contactIterator.next();
                // Contacts whose address matches the pattern anywhere, as find() is used, are
                // dropped; no duplicate check is made within this first source.
                if (!matchesPattern(c.getAddress())) {
                    adapter.addEntry(ContactUtils.getContactDisplayName(c), c.getAddress(), entries);
                }
            }

            if(adapter.contacts != null){
                Iterator temporaryIterator = adapter.contacts.iterator();

                while(temporaryIterator.hasNext()) {
                    IContact c = (IContact)temporaryIterator.next();
                    if(c.matches(prefix) && !this.anyMatch(entries, c.getAddress(), comparator)) {
                        adapter.addTemporaryEntry(new BaseRecipientAdapter$TemporaryEntry(c), entries);
                    }
                }
            }

            // The superclass result is read as a list of address strings; each new one becomes an
            // entry whose name and address are both the address.
            filterResults = super.performFiltering(prefix);
            Iterator addresses = ((List)filterResults.values).iterator();

            String address = null;
            while(addresses.hasNext()) {
                 address = (String)addresses.next();
                if (!this.anyMatch(entries, address, comparator)) {
                    adapter.addEntry(address, address, entries);
                }
            }

            filterResults.values = entries;
            filterResults.count = entries.size();
        }

        return filterResults;
    }

    private boolean matchesPattern(String address) {
        return pattern.matcher(address).find();
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Stores the constraint so setContacts can rerun the same query when the contact list
        // changes later.
        adapter.constraint = constraint;
        adapter.clearFilteredEntries();
        if(results.values != null) {
            List<RecipientEntry> entries = (List<RecipientEntry>)results.values;
            adapter.setRecipientEntries(entries);
        }
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        String displayName = ((RecipientEntry)resultValue).getDisplayName();
        String emailAddress = ((RecipientEntry)resultValue).getAddress();
        return !TextUtils.isEmpty(displayName) && !TextUtils.equals(displayName, emailAddress)?(new Rfc822Token(displayName, emailAddress, (String)null)).toString():emailAddress;
    }
}
