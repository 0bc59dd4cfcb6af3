/*
 * Runnable that EmailActivity.onReaderClosed runs on the UI thread with the reader's last
 * position. It detaches the reader if it is attached. When the reader is still showing and the
 * activity is visible, it scrolls the list and reapplies the drawer indicators from drawerOpen. It
 * always ends by posting an adapter refresh.
 */
package com.eldaren.email.ui.context;

class EmailActivity$2 implements Runnable {
    final EmailActivity activity;
    final int position;
    EmailActivity$2(EmailActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        boolean isShowing = activity.isReaderActive();
        if(activity.isFragmentAttached(activity.readerFragment)) {
            activity.initToolbarArea();
        }
        if(isShowing && activity.visible) {
            activity.getAdapter().scrollToPosition(position);
            activity.drawer.setDrawerIndicatorEnabled(activity.drawerOpen);
            activity.drawer.setIndicatorEnabled(activity.drawerOpen);
            activity.invalidateOptionsMenu();
            activity.onInitCompleted();
        }

        activity.handler.post(new EmailActivity$2$1(this));
    }
}
