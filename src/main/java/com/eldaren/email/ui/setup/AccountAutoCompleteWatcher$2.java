/*
 * Sorts the suggestion list of known addresses by plain String.compareTo, which is case-sensitive
 * and compares UTF-16 code units, so "Zed@x" sorts before "amy@x"; a null entry throws.
 */
package com.eldaren.email.ui.setup;

import java.util.Comparator;

class AccountAutoCompleteWatcher$2 implements Comparator<String> {
    AccountAutoCompleteWatcher$2(AccountAutoCompleteWatcher watcher) {
        this.watcher = watcher;
    }

    final AccountAutoCompleteWatcher watcher;

    @Override
    public int compare(String lhs, String rhs) {
        return this.compareStrings(lhs, rhs);
    }

    public int compareStrings(String lhs, String rhs) {
        return lhs.compareTo(rhs);
    }
}
