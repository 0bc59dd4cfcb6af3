/*
 * Relays drawer events to the owning EmailActivity. Opening marks the drawer as dragged, and once
 * the drawer settles open or closed the options menu and drawer lock state are refreshed. Closing
 * also reports the gravity to onDrawerPositionChanged.
 */
package com.eldaren.email.ui.context;

import com.eldaren.email.ui.list.drawer.EmailDrawer$EmailDrawerCallback;

class EmailActivity$1 implements EmailDrawer$EmailDrawerCallback {
    final EmailActivity activity;

    EmailActivity$1(EmailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerSlide(int i) {
    }

    @Override
    public void onDrawerOpening(int i) {
        // Read by isDrawerBusy, so gestures are ignored until onDrawerOpened clears it.
        activity.drawerDragging = true;
    }

    @Override
    public void onDrawerOpened(int i) {
        activity.drawerDragging = false;
        activity.invalidateOptionsMenu();
        activity.updateDrawerState();
    }

    @Override
    public void onDrawerClosed(int i) {
        activity.invalidateOptionsMenu();
        activity.updateDrawerState();
        activity.onDrawerPositionChanged(i);
    }
}
