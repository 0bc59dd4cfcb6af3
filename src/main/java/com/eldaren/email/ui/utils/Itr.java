/*
 * Iterator over a PairList that walks its underlying pair list and hands out only the first value
 * of each pair. It keeps no position itself; every call goes to a ListIterator held in delegate.
 */
package com.eldaren.email.ui.utils;

import java.util.Iterator;
import java.util.ListIterator;

class Itr implements Iterator {
    final PairList list;
    /**
     * Not set here; the subclass constructor must assign it before any method is called, or the
     * calls fail with NullPointerException.
     */
    ListIterator delegate;

    Itr(PairList list) {
        this.list = list;
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object next() {
        MutablePair pair = (MutablePair) delegate.next();
        return pair.getFirst();
    }

    @Override
    public void remove() {
        delegate.remove();
    }
}
