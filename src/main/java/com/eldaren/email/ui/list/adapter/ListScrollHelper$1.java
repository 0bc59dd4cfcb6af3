/*
 * Delayed task that asks the helper for the first recorded id still present in the list and passes
 * its position, or -1, to the callback.
 */
package com.eldaren.email.ui.list.adapter;

class ListScrollHelper$1 implements Runnable {
    final ListScrollHelper helper;

    ListScrollHelper$1(ListScrollHelper helper) {
        this.helper = helper;
    }

    public void run() {
        int position = helper.findFirstValidPosition();
        if (helper.callback != null) {
            helper.callback.onPositionResolved(position);
        }
    }
}
