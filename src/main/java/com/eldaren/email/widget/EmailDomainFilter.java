/*
 * Builds address suggestions as the user types. The part after the first '@' is matched as a
 * prefix against two string-array resources, and each match gives the typed user part plus that
 * domain. The results carry the list of matches and their count. publishResults is left to
 * subclasses, which can also use anyMatch to test a list with their own comparator.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;

import cn.eldaren.himail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class EmailDomainFilter extends Filter {
    private List<String> domainList;
    private List<String> commonDomainList;

    public EmailDomainFilter(Context context) {
        String[] emailDomains = context.getResources().getStringArray(R.array.email_domain);
        // Arrays.asList gives a fixed-size list backed by the resource array.
        domainList = Arrays.asList(emailDomains);
        String[] commonDomains = context.getResources().getStringArray(R.array.email_common_domain);
        // Copies the common domains in order and drops duplicates within that array.
        commonDomainList = new ArrayList<String>(commonDomains.length);
        for (String s : commonDomains) {
            if (!commonDomainList.contains(s)) {
                commonDomainList.add(s);
            }
        }
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        final FilterResults result;
        if (TextUtils.isEmpty(constraint)) {
            // An empty constraint gives results with no values list and a count of zero.
            result = new FilterResults();
        } else {
            String emailAddress = constraint.toString();
            List<String> values = new ArrayList<String>();

            int atIndex = emailAddress.indexOf('@');
            // Input without an '@' gives an empty list of suggestions.
            if (atIndex >= 0) {
                String emailUser = emailAddress.substring(0, atIndex + 1);
                // Only the domain part is lowercased; the user part keeps its case, and the
                // entries are compared as stored.
                String emailDomain = emailAddress.substring(atIndex + 1).toLowerCase();
                for (String emailDomainFilter : domainList) {
                    if (emailDomainFilter.startsWith(emailDomain)) {
                        values.add(emailUser + emailDomainFilter);
                    }
                }
                // Right after the '@' the domain is empty, which every entry starts with, so the
                // whole first list is offered but the common list is skipped. A domain in both
                // lists can appear twice.
                if (emailDomain.length() > 0) {
                    for (String emailDomainFilter : commonDomainList) {
                        if (emailDomainFilter.startsWith(emailDomain)) {
                            values.add(emailUser + emailDomainFilter);
                        }
                    }
                }
            }

            result = new FilterResults();
            result.values = values;
            result.count = values.size();
        }
        return result;
    }

    /**
     * Returns false when the data or the comparator is null, and stops at the first match.
     */
    protected <T> boolean anyMatch(List<T> data, String string, IEmailComparator<T> thisComparator) {
        boolean found = false;
        if (data != null && thisComparator != null) {
            for (T d : data) {
                if (thisComparator.matches(d, string)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public interface IEmailComparator<T> {
        boolean matches(T object, String tip);
    }
}
