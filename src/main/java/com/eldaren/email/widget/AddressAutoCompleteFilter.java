/*
 * Suggests completed email addresses for an autocomplete field. Once the typed text contains '@',
 * everything after the first '@' is lowercased and matched as a prefix against two string-array
 * resources, and each match is appended to the untouched text up to and including that '@'. Common
 * suffixes are tried first, then configured domains, so suggestions keep that order. Subclasses
 * supply publishResults, which receives the list built here.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;

import cn.eldaren.himail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AddressAutoCompleteFilter extends Filter {

    private List<String> commonSuffixes;

    private List<String> configuredDomains;

    public AddressAutoCompleteFilter(Context context) {
        commonSuffixes = Arrays.asList(context.getResources().getStringArray(R.array.account_email_auto_complete_common));

        String[] domains = context.getResources().getStringArray(R.array.configured_domains);
        // Duplicates in the configured domain array are dropped here, keeping first-occurrence
        // order, so each configured domain is offered at most once.
        configuredDomains = new ArrayList<String>(domains.length);

        for (String domain : domains) {
            if (!configuredDomains.contains(domain)) {
                configuredDomains.add(domain);
            }
        }

    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

        FilterResults results;
        // An empty or null constraint yields results with count 0 and no values list, while text
        // without '@' yields an empty list.
        if (TextUtils.isEmpty(constraint)) {
            results = new FilterResults();
        } else {
            String text = constraint.toString();
            List<String> list = new ArrayList<String>();
            int index = text.indexOf('@');
            if (index >= 0) {
                String prefix = text.substring(0, index + 1);
                index = index + 1;
                String suffix = text.substring(index);
                suffix = suffix.toLowerCase();

                final String suffixResult = suffix;

                for (String commonSuffix : commonSuffixes) {
                    if (commonSuffix.startsWith(suffixResult)) {
                        list.add(prefix + commonSuffix);
                    }
                }

                // Just after '@' the empty suffix matches every common suffix, but configured
                // domains are offered only once at least one character follows.
                if (suffix.length() > 0) {
                    for (String domain : configuredDomains) {
                        if (domain.startsWith(suffixResult)) {
                            list.add(prefix + domain);
                        }
                    }
                }

            }

            results = new FilterResults();
            results.values = list;
            results.count = list.size();
        }
        return results;
    }

    /**
     * Returns true as soon as the matcher accepts one candidate; a null list or matcher gives
     * false.
     */
    protected <T> boolean anyMatch(List<T> candicates, String suffix, ItemMatcher<T> matcher) {
        boolean result = false;
        if (candicates != null && matcher != null) {
            for (T t : candicates) {
                if (matcher.matches(t, suffix)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public interface ItemMatcher<T> {
        public boolean matches(T object, String suffix);
    }
}
