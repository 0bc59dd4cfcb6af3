/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package com.eldaren.email.ui.reader.widget;

public interface IMessageView {
}
