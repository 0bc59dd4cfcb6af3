/*
 * Marker subtype of ItemListener that adds no members of its own.
 */
package com.eldaren.email.sync.model;

public interface SimpleItemListener extends ItemListener{
}
