/*
 * Pairs a sender address with a subject hash, both set once in the constructor. toString puts the
 * hash first and the address second, separated by a tab, so hash 5 with address x prints as "5", a
 * tab, then x.
 */
package com.eldaren.email.filter.analysis;

public class AnalysisExecutor$MessageCrumb {
    private String address;
    private int hash;

    AnalysisExecutor$MessageCrumb(final String address, final int hash) {
        this.address = address;
        this.hash = hash;
    }

    public String getAddress() {
        return address;
    }

    public int getHash() {
        return hash;
    }

    @Override
    public String toString() {
        return String.valueOf(hash) + "\t" + address;
    }
}
