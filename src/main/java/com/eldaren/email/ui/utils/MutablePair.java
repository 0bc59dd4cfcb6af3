/*
 * Two-value holder whose first value is fixed at construction and whose second value can be
 * replaced later. Equality and hash code cover both values, with null allowed in either.
 */
package com.eldaren.email.ui.utils;

import android.support.annotation.Nullable;

import com.google.common.base.Objects;

public class MutablePair<F, S> {
    private F first;
    private S second;

    public MutablePair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    public void setSecond(final S second) {
        this.second = second;
    }

    /**
     * Null-safe comparison through Guava Objects.equal, so two pairs holding (null, null) are
     * equal.
     */
    public boolean equals(@Nullable Object o) {
        if (o instanceof MutablePair) {
            MutablePair other = (MutablePair) o;
            return
                    Objects.equal(other.first, this.first)
                            && Objects.equal(other.second, this.second);
        }
        return false;
    }

    /**
     * XOR of the two hashes, null counting as 0; because setSecond changes the hash, a pair should
     * not be changed while it is a key in a hash-based collection.
     */
    public int hashCode() {
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    public static <A, B> MutablePair<A, B> of(A first, B second) {
        return new MutablePair<A, B>(first, second);
    }
}
