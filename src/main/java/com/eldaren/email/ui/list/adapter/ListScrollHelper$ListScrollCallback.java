/*
 * Receives the list position resolved after a delayed scroll check.
 */
package com.eldaren.email.ui.list.adapter;

interface ListScrollHelper$ListScrollCallback {
    void onPositionResolved(int position);
}
