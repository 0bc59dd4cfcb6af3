/*
 * Lets a caller step through two sorted sequences in one pass and see, for each position, whether
 * a value is on the first side only, the second only, or both. The constructor reads one element
 * ahead from each iterator into nextFirst and nextSecond, and each call to next compares those
 * two, emits a pair and advances only the sides it used. Both inputs must be sorted by the
 * comparator given here, or matching elements will not meet.
 */
package com.eldaren.email.platform.contacts;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks two iterators that are sorted by the same comparator side by side. Each step yields a
 * pair: both elements when they compare equal, otherwise the smaller one with null on the other
 * side. Every element of both inputs appears in exactly one pair.
 */
public class SortedMergeIterator<T> implements Iterator<SortedMergeIterator.MergedPair<T>>,
        Iterable<SortedMergeIterator.MergedPair<T>> {
    private final Iterator<T> first;
    private final Iterator<T> second;
    private final Comparator<? super T> comparator;
    /**
     * One-element lookahead per side; null marks that side as used up, so a null element inside an
     * input ends that side early.
     */
    private T nextFirst;
    private T nextSecond;

    public SortedMergeIterator(Iterator<T> first, Iterator<T> second, Comparator<? super T> comparator) {
        this.first = first;
        this.second = second;
        this.comparator = comparator;
        nextFirst = first.hasNext() ? first.next() : null;
        nextSecond = second.hasNext() ? second.next() : null;
    }

    @Override
    public Iterator<MergedPair<T>> iterator() {
        // Returns itself, so the merge can be walked only once.
        return this;
    }

    @Override
    public boolean hasNext() {
        return nextFirst != null || nextSecond != null;
    }

    @Override
    public MergedPair<T> next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        T a = null;
        T b = null;
        // Example with first [1, 3] and second [2, 3]: 1 < 2 gives (1, null), then 3 > 2 gives
        // (null, 2), then 3 == 3 gives (3, 3).
        if (nextFirst != null && nextSecond != null) {
            int result = comparator.compare(nextFirst, nextSecond);
            if (result == 0) {
                a = nextFirst;
                b = nextSecond;
            } else if (result < 0) {
                a = nextFirst;
            } else {
                b = nextSecond;
            }
        } else if (nextFirst != null) {
            a = nextFirst;
        } else {
            b = nextSecond;
        }
        // Only the sides that went into the pair are advanced; with first [1, 1] and second [1]
        // this gives (1, 1) and then (1, null).
        if (a != null) {
            nextFirst = first.hasNext() ? first.next() : null;
        }
        if (b != null) {
            nextSecond = second.hasNext() ? second.next() : null;
        }
        return new MergedPair<T>(a, b);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public static class MergedPair<T> {
        private final T first;
        private final T second;

        public MergedPair(T first, T second) {
            this.first = first;
            this.second = second;
        }

        public T getFirst() {
            return first;
        }

        public T getSecond() {
            return second;
        }
    }
}
