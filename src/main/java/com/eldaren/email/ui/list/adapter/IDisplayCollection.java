/*
 * Lookup contract over an ordered group of entities: access by position, by id and by index of an
 * object, plus counts, all ids and clearing.
 */
package com.eldaren.email.ui.list.adapter;

import com.eldaren.email.api.model.IEntityBase;

import java.util.List;
import java.util.Set;

public interface IDisplayCollection<T extends IEntityBase> {
    int indexOf(T object);

    T getItem(int position);

    T getItemById(Long itemId);

    Set<Long> getAllIds();

    int lastIndexOf(T object);

    List<Integer> getPositions();

    int getCount();

    int findPosition(T item);

    void clear();
}
