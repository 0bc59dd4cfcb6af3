/*
 * Filters the account email suggestions as the user types. It keeps stored suggestions whose
 * lowercase form starts with the lowercased input, then appends the superclass's domain-completion
 * results that are not already present, ignoring case. It then removes strings tied to accounts
 * held by UnitedAccount and the exact typed text. publishResults replaces the adapter's contents
 * with the resulting list.
 */
package com.eldaren.email.ui.setup;

import android.text.TextUtils;

import com.eldaren.email.widget.EmailDomainFilter;
import com.eldaren.email.widget.EmailDomainFilter.IEmailComparator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class AccountAutoCompleteAdapter$AccountAutoCompleteFilter extends EmailDomainFilter {
    final AccountAutoCompleteAdapter adapter;
    /**
     * Case-insensitive equality, so a superclass result that differs only in case from a prefix
     * match is not added a second time.
     */
    private IEmailComparator<String> emailComparator = new IEmailComparator<String>() {
        @Override
        public boolean matches(String pattern, String s) {
            return pattern.equalsIgnoreCase(s);
        }
    };

    public AccountAutoCompleteAdapter$AccountAutoCompleteFilter(AccountAutoCompleteAdapter adapter) {
        super(adapter.context);
        this.adapter = adapter;
    }


    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // A null constraint becomes null, so isEmpty treats it like blank input. The empty
        // FilterResults then has null values, which publishResults ignores, so the shown list
        // stays unchanged.
        String str_constraint = constraint != null? constraint.toString().trim():null;
        FilterResults filterResults;
        if (TextUtils.isEmpty(str_constraint)) {
            filterResults = new FilterResults();
        }
        else {
            String lowerConstraint = str_constraint.toLowerCase();
            List<String> rightMatchConstraint = new ArrayList();
            Iterator suggestionIterator = this.adapter.accountSuggestions.iterator();

            String otherMatchConstraint;
            while (suggestionIterator.hasNext()) {
                String emailFilterResult = (String) suggestionIterator.next();
                otherMatchConstraint = emailFilterResult.toLowerCase();
                if (otherMatchConstraint.startsWith(lowerConstraint)) {
                    rightMatchConstraint.add(emailFilterResult);
                }
            }

            // The superclass receives the trimmed text in its original case, and its values are
            // cast to a List below.
            filterResults = super.performFiltering(str_constraint);
            Iterator resultIterator = ((List) filterResults.values).iterator();

            while (resultIterator.hasNext()) {
                otherMatchConstraint = (String) resultIterator.next();
                if (!this.anyMatch(rightMatchConstraint, otherMatchConstraint, this.emailComparator)) {
                    rightMatchConstraint.add(otherMatchConstraint);
                }
            }

            this.adapter.removeExistingAccounts(rightMatchConstraint);
            // Drops a suggestion identical to the input; this match is case-sensitive.
            rightMatchConstraint.remove(str_constraint);
            filterResults.values = rightMatchConstraint;
            filterResults.count = rightMatchConstraint.size();
        }

        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        if (results.values != null) {
            // Turns off automatic notification so that clear and addAll do not each refresh the
            // view; the single notify below does it once.
            this.adapter.setNotifyOnChange(false);
            this.adapter.clear();
            this.adapter.addAll((List) results.values);
            this.adapter.notifyDataSetChanged();
        }

    }
}
