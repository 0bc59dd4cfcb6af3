/*
 * List of values where each value is stored in a MutablePair beside a second value kept by
 * subclasses. Values added go through toPair, and only first values are returned by get,
 * iteration, search, subList and toArray, so callers see a plain List<F>. refreshAt and removeItem
 * rebuild a stored second value through computeSecond. Iterators come from ListItr and work
 * directly on the pair list, so changes made through them affect this list.
 */
package com.eldaren.email.ui.utils;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class PairList<F, S> implements List<F> {

    /**
     * Backing store; ListItr in this package reads it directly to build its iterator.
     */
    List<MutablePair<F, S>> pairs = new ArrayList<>();

    @Override
    public void add(int location, F datum) {
        pairs.add(location, toPair(datum));
    }

    @Override
    public boolean add(F datum) {
        return pairs.add(toPair(datum));
    }

    @Override
    public boolean addAll(int location, Collection<? extends F> collection) {
        return pairs.addAll(location, toPairs(collection));
    }

    @Override
    public boolean addAll(Collection<? extends F> collection) {
        return pairs.addAll(toPairs(collection));
    }

    private Collection<MutablePair<F, S>> toPairs(Collection<? extends F> collection) {
        Collection<MutablePair<F, S>> pairList = new ArrayList<>(collection.size());
        for (F each : collection) {
            pairList.add(toPair(each));
        }
        return pairList;
    }

    @Override
    public void clear() {
        pairs.clear();
    }

    /**
     * Compares with equals on each stored first value, so every stored first value must be
     * non-null; a null argument returns -1 without scanning.
     */
    @Override
    public int indexOf(Object location) {
        if (location != null) {
            for (int i = 0; i < pairs.size(); i++) {
                if (pairs.get(i).getFirst().equals(location)) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    @Override
    public boolean contains(Object datum) {
        return indexOf(datum) >= 0;
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> collection) {
        // An empty collection gives true; the loop stops at the first element that is not found.
        boolean result = true;
        for (Object each : collection) {
            if (!contains(each)) {
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    public F get(int location) {
        return pairs.get(location).getFirst();
    }

    /**
     * Returns the stored pair itself, so a setSecond call on it changes the list's content.
     */
    public MutablePair<F, S> getPair(int location) {
        return pairs.get(location);
    }

    @Override
    public boolean isEmpty() {
        return pairs.size() == 0;
    }

    @NonNull
    @Override
    public Iterator<F> iterator() {
        return new ListItr(this);
    }

    /**
     * Same rules as indexOf, but scans from the end to return the last match.
     */
    @Override
    public int lastIndexOf(Object object) {
        if (object != null) {
            for (int i = pairs.size() - 1; i >= 0; i--) {
                if (pairs.get(i).getFirst().equals(object)) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    @NonNull
    @Override
    public ListIterator<F> listIterator() {
        return new ListItr(this);
    }

    @NonNull
    @Override
    public ListIterator<F> listIterator(int location) {
        return new ListItr(this, location);
    }

    // Recomputes the second value of the pair holding the given item, if present.
    public void removeItem(F datum) {
        int position = indexOf(datum);
        if (position != -1) {
            refreshAt(position);
        }
    }

    /**
     * Keeps the first value and replaces only the second with computeSecond's result for it.
     */
    private void refreshAt(int position) {
        MutablePair<F, S> pair = pairs.get(position);
        pair.setSecond(computeSecond(pair.getFirst()));
    }

    @Override
    public F remove(int location) {
        MutablePair<F, S> pair = pairs.get(location);
        pairs.remove(location);
        return pair.getFirst();
    }

    /**
     * Removes only the first matching pair, searching from index 0; null is never found.
     */
    @Override
    public boolean remove(Object datum) {
        if (datum != null) {
            for (int i = 0; i < pairs.size(); i++) {
                if (pairs.get(i).getFirst().equals(datum)) {
                    pairs.remove(i);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Deprecated
    @Override
    public boolean removeAll(@NonNull Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public boolean retainAll(@NonNull Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public F set(int location, F object) {
        return null;
    }

    @Override
    public int size() {
        return pairs.size();
    }

    @NonNull
    @Override
    public List<F> subList(int start, int end) {
        // For example, start 3 and end 2 on a list of size 5 fails with IllegalArgumentException.
        checkSubListRange(start, end, pairs.size());
        // Builds a new ArrayList of first values, so changes to the result do not reach this list,
        // unlike a List view.
        List<F> dataList = new ArrayList<>(end - start);
        for (int i = start; i < end; i++) {
            dataList.add(pairs.get(i).getFirst());
        }
        return dataList;
    }

    /**
     * Subclasses supply how a second value is derived from a first value; refreshAt relies on it.
     */
    protected abstract S computeSecond(@NonNull F datum);

    protected @NonNull
    abstract MutablePair<F, S> toPair(@NonNull F datum);

    /**
     * Linear scan that returns the first index whose value the comparator ranks equal to or after
     * datum, skipping null firsts, or -1 if datum ranks after all. With firsts 1, 3, 5 in natural
     * order, datum 4 gives index 2 and datum 6 gives -1.
     */
    protected int indexOfSorted(F datum, Comparator<F> comparator) {
        int index = -1;
        for (int i = 0; i < pairs.size(); i++) {
            F first = pairs.get(i).getFirst();
            if (first != null && comparator.compare(datum, first) <= 0) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Checks are made in order, so a negative start is reported before an end past size or a start
     * beyond end.
     */
    static void checkSubListRange(int start, int end, int size) {
        if (start < 0) {
            throw new IndexOutOfBoundsException("fromIndex = " + start);
        }
        if (end > size) {
            throw new IndexOutOfBoundsException("toIndex = " + end);
        }
        if (start > end) {
            throw new IllegalArgumentException("fromIndex(" + start + ") > toIndex(" + end + ")");
        }
    }

    @NonNull
    @Override
    public Object[] toArray() {
        // Copies the first values in order into a new Object array; the pairs and second values
        // are not exposed.
        Object[] array = new Object[pairs.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = pairs.get(i).getFirst();
        }
        return array;
    }

    @Deprecated
    @NonNull
    @Override
    public <T> T[] toArray(@NonNull T[] array) {
        throw new UnsupportedOperationException();
    }
}
