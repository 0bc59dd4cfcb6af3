/*
 * Full ListIterator over a PairList, extending Itr with backward movement, indices and changes
 * made through the iterator. Moves go straight to the underlying pair list's own iterator, while
 * values added or set are first wrapped by the owner's toPair, so the list always holds pairs even
 * when changed mid-iteration.
 */
package com.eldaren.email.ui.utils;

import java.util.ListIterator;

class ListItr extends Itr implements ListIterator {
    final PairList owner;

    public ListItr(PairList list) {
        this(list, 0);
    }

    public ListItr(PairList list, int location) {
        super(list);
        this.owner = list;
        // Starts the underlying iterator at the given index of the pair list, so index rules and
        // concurrent-change checks are those of that list's iterator.
        this.delegate = list.pairs.listIterator(location);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void add(Object object) {
        // Inserts a new pair built by the owning list, so the second value is set the same way as
        // for PairList.add.
        delegate.add(owner.toPair(object));
    }

    @Override
    public boolean hasPrevious() {
        return delegate.hasPrevious();
    }

    @Override
    public int nextIndex() {
        return delegate.nextIndex();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object previous() {
        MutablePair pair = (MutablePair) delegate.previous();
        return pair.getFirst();
    }

    @Override
    public int previousIndex() {
        return delegate.previousIndex();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(Object object) {
        // Replaces the whole pair, not just its first value, so the second value is rebuilt by
        // toPair rather than kept from the old pair.
        delegate.set(owner.toPair(object));
    }
}
