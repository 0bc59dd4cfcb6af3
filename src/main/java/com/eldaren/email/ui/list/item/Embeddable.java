/*
 * Declares a member-free interface that serves only as a type tag.
 */
package com.eldaren.email.ui.list.item;

public interface Embeddable {
}
