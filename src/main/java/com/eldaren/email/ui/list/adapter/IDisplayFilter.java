/*
 * Predicate deciding whether a single entity passes a display filter.
 */
package com.eldaren.email.ui.list.adapter;

import com.eldaren.email.api.model.IEntityBase;

public interface IDisplayFilter {
    boolean accept(IEntityBase item);
}
