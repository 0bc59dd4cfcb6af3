/*
 * Runnable posted by EmailActivity$2 that tells the activity's adapter its data changed.
 */
package com.eldaren.email.ui.context;

class EmailActivity$2$1 implements Runnable {
    final EmailActivity$2 parent;

    EmailActivity$2$1(EmailActivity$2 parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.activity.getAdapter().notifyDataChanged();
    }
}
