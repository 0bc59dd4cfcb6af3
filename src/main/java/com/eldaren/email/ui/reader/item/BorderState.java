/*
 * The border states an item can be in; items begin as HIDE.
 */
package com.eldaren.email.ui.reader.item;

public enum BorderState{
   HIDE,
   FOLD,
   EXPAND
}
