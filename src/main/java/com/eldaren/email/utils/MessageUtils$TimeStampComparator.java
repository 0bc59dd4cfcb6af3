/*
 * Compares two Long keys, ascending or descending as fixed at construction, and returns only -1, 0
 * or 1.
 */
package com.eldaren.email.utils;

import android.support.annotation.NonNull;

import java.util.Comparator;

public class MessageUtils$TimeStampComparator implements Comparator {
    private final boolean ascending;

    MessageUtils$TimeStampComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(@NonNull Object lhs, @NonNull Object rhs) {
        return this.compareTimes((Long) lhs, (Long) rhs);
    }

    public int compareTimes(@NonNull Long lhs, @NonNull Long rhs) {
        int resultl;
        // Explicit comparisons avoid the int overflow that subtracting longs would cause. Example:
        // lhs 5, rhs 3, ascending false gives -1, so 5 sorts first. A null key throws on unboxing.
        if (lhs.longValue() > rhs.longValue()) {
            resultl = ascending ? 1 : -1;
        } else {
            if (lhs.longValue() < rhs.longValue()) {
                resultl = ascending ? -1 : 1;
            } else {
                resultl = 0;
            }
        }
        return resultl;
    }
}
