/*
 * Controls the activity's DrawerLayout: a start drawer holds the account tree fragment and an end
 * drawer holds the move-target tree fragment. The constructor finds the layout and locks both
 * drawers closed. It also installs an ActionBarDrawerToggle subclass that turns drawer events into
 * tracking calls, EmailDrawerCallback calls and indicator changes. setAccountAdapter and
 * setMoveAdapter look each fragment up on first use and hand it an adapter; the callback and the
 * move fragment must be in place before drawers move. A DrawerCloseThrottle lets a caller run work
 * once a drawer has finished closing.
 */
package com.eldaren.email.ui.list.drawer;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.eldaren.email.R;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.EmailActivity;

public class EmailDrawer {
    EmailActivity activity;
    EmailDrawerCallback callback;
    private DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    HomeDrawerFragment homeFragment;
    TransferMenuTreeFragment transferFragment;
    /**
     * Becomes true once the account fragment is found; until then the toggle does not treat any
     * event as coming from the account drawer.
     */
    boolean leftDrawerEnabled = false;
    /**
     * Indicator preference stored by setDrawerIndicatorEnabled; it is applied only when the end
     * drawer closes.
     */
    boolean drawerIndicatorEnabled = true;
    /**
     * Pending action for the next close event; onDrawerClosed runs it once and then clears it.
     */
    DrawerCloseThrottle closeThrottle;

    public EmailDrawer(EmailActivity activity) {
        this.activity = activity;
        initDrawer();
    }

    public void setCallback(EmailDrawerCallback callback) {
        this.callback = callback;
    }

    private void initDrawer() {
        // The activity's content view must already hold drawer_layout when this object is built,
        // because it is looked up here.
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerLayout.setScrimColor(ContextCompat.getColor(activity, R.color.list_background_message_renew));
        createToggle();
        // syncState is posted so it runs after layout, when DrawerLayout knows whether a drawer is
        // open and the toggle icon can match it.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.setFocusableInTouchMode(false);
        // Both drawers start locked closed; setLockMode unlocks a side.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
    }

    private void createToggle() {
        drawerToggle = new ActionBarDrawerToggleImpl(this, activity, drawerLayout, R.string.drawer_open1,
                R.string.drawer_close1);
    }

    public void setIndicatorEnabled(boolean enabled) {
        drawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    public void setAccountAdapter(AccountMenuAdapter accountAdapter) {
        if (homeFragment == null) {
            // Looked up only once; the first call also lets the toggle handle events from the
            // account drawer.
            homeFragment = (HomeDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.account_tree_fragment);
            leftDrawerEnabled = true;
        }
        homeFragment.setAdapter(accountAdapter, this);
    }

    public void setMoveAdapter(MoveMenuAdapter moveAdapter) {
        if (transferFragment == null) {
            transferFragment = (TransferMenuTreeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.transfer_tree_fragment);
        }
        transferFragment.setAdapter(moveAdapter);
    }

    public void setLockMode(int drawerGravity, boolean unlocked) {
        if (unlocked) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, drawerGravity);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerGravity);
        }
    }

    public void closeDrawerAnimated(int gravity) {
        closeDrawer(gravity, true);
    }

    public void closeDrawer(int gravity, boolean animated) {
        if (isDrawerOpen(gravity)) {
            drawerLayout.closeDrawer(gravity, animated);
        }
    }

    public void openDrawer(int gravity) {
        if (!isDrawerOpen(gravity)) {
            // The callback is not null-checked here, unlike in the toggle, so setCallback has to
            // run first. Opening one side closes the other first, so at most one drawer ends up
            // open.
            callback.onDrawerOpening(gravity);
            if (gravity == Gravity.START) {
                closeDrawerAnimated(Gravity.END);
            } else if (gravity == Gravity.END) {
                closeDrawerAnimated(Gravity.START);
            }
            drawerLayout.openDrawer(gravity);
        }
    }

    public boolean isDrawerOpen(int drawerGravity) {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerGravity);
    }

    public boolean isDrawerVisible(int drawerGravity) {
        return drawerLayout != null && drawerLayout.isDrawerVisible(drawerGravity);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The tracking call runs for every item passed in, before the toggle decides whether the
        // item is its own.
        UmengStatistics.trackEventMap(activity, "toggle_open_drawer");
        return drawerToggle.onOptionsItemSelected(item);
    }

    public void closeDrawerWithThrottle(int gravity, DrawerCloseThrottle closeThrottle) {
        // The check is for visibility, not for fully open, so a drawer still sliding waits for its
        // close event instead of running the throttle at once.
        if (!isDrawerVisible(gravity)) {
            // Already closed: no close event will come, so run the throttle now.
            setCloseThrottle(null);
            if (closeThrottle != null) {
                closeThrottle.onDrawerCloseComplete(findDrawerView(gravity));
            }
            return;
        }
        // The stored throttle replaces any earlier one that has not yet run.
        setCloseThrottle(closeThrottle);
        drawerLayout.closeDrawer(gravity);
    }

    private View findDrawerView(int gravity) {
        int direction = ViewCompat.getLayoutDirection(drawerLayout);
        // Resolves START or END to an absolute side for the current layout direction, e.g. START
        // in a right-to-left layout becomes RIGHT. It then returns the first child whose own
        // gravity resolves to that side, or null if none does.
        int side = GravityCompat.getAbsoluteGravity(gravity, direction) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < drawerLayout.getChildCount(); i++) {
            View child = drawerLayout.getChildAt(i);
            int childGravity = ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity;
            if ((GravityCompat.getAbsoluteGravity(childGravity, direction) & Gravity.HORIZONTAL_GRAVITY_MASK) == side) {
                return child;
            }
        }
        return null;
    }

    public void setCloseThrottle(DrawerCloseThrottle closeThrottle) {
        this.closeThrottle = closeThrottle;
    }

    public boolean isDrawerIndicatorEnabled() {
        return drawerIndicatorEnabled;
    }

    public void setDrawerIndicatorEnabled(boolean drawerIndicatorEnabled) {
        this.drawerIndicatorEnabled = drawerIndicatorEnabled;
    }

    public void computeDrawerScroll() {
        drawerLayout.computeScroll();
    }

    public interface DrawerCloseThrottle {
        void onDrawerCloseComplete(View view);
    }

    public interface EmailDrawerCallback {
        void onDrawerOpening(int gravity);
        void onDrawerOpened(int gravity);
        void onDrawerClosed(int gravity);
        void onDrawerSlide(int gravity);
    }

    /**
     * Routes DrawerLayout events by comparing the drawer view's id with the ids of the two
     * fragments.
     */
    static class ActionBarDrawerToggleImpl extends ActionBarDrawerToggle {
        final EmailDrawer drawer;
        /**
         * Guards that make each drawer report its slide only once per gesture; open and close
         * reset them.
         */
        private boolean leftDrawerOpened;
        private boolean rightDrawerOpened;

        public ActionBarDrawerToggleImpl(EmailDrawer drawer, Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            // Animation is on and ic_drawer is the drawer image; the two strings are the
            // accessibility descriptions.
            super(activity, drawerLayout, true, R.drawable.ic_drawer, openDrawerContentDescRes, closeDrawerContentDescRes);
            leftDrawerOpened = false;
            rightDrawerOpened = false;
            this.drawer = drawer;
        }

        // Drawer slide
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            super.onDrawerSlide(drawerView, slideOffset);
            int drawerViewId = drawerView.getId();
            // Account-drawer events are recognised only after setAccountAdapter; the else branch
            // reads transferFragment, so setMoveAdapter must also have run.
            if (drawer.leftDrawerEnabled && drawerViewId == drawer.homeFragment.getId()) {
                if (drawer.homeFragment.isAdded() && !leftDrawerOpened) {
                    UmengStatistics.trackEventMap(drawer.activity, "left_drawer_slide");
                    leftDrawerOpened = true;
                    if (drawer.callback != null) {
                        drawer.callback.onDrawerSlide(Gravity.START);
                    }
                }
            } else if (drawerViewId == drawer.transferFragment.getId() && drawer.transferFragment.isAdded() && !rightDrawerOpened) {
                rightDrawerOpened = true;
                UmengStatistics.trackEventMap(drawer.activity, "right_drawer_slide");
                if (drawer.callback != null) {
                    drawer.callback.onDrawerSlide(Gravity.END);
                }
            }
        }

        // Drawer opened
        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            int drawerViewId = drawerView.getId();
            if (drawer.leftDrawerEnabled && drawerViewId == drawer.homeFragment.getId()) {
                if (drawer.homeFragment.isAdded()) {
                    UmengStatistics.trackEventMap(drawer.activity, "left_drawer_open");
                    drawer.activity.addTrackEvent("{DO}");
                    leftDrawerOpened = false;
                    drawer.homeFragment.onDrawerOpened();
                    if (drawer.callback != null) {
                        drawer.callback.onDrawerOpened(Gravity.START);
                    }
                    // Opening the account drawer forces the indicator on, while opening the move
                    // drawer below forces it off.
                    drawer.setIndicatorEnabled(true);
                }
            } else if (drawerViewId == drawer.transferFragment.getId() && drawer.transferFragment.isAdded()) {
                UmengStatistics.trackEventMap(drawer.activity, "right_drawer_open");
                drawer.activity.addTrackEvent("{MO}");
                rightDrawerOpened = false;
                if (drawer.callback != null) {
                    drawer.callback.onDrawerOpened(Gravity.END);
                }
                drawer.setIndicatorEnabled(false);
            }
        }

        // Drawer closed
        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            int drawerViewId = drawerView.getId();
            if (drawer.leftDrawerEnabled && drawerViewId == drawer.homeFragment.getId()) {
                if (drawer.homeFragment.isAdded()) {
                    UmengStatistics.trackEventMap(drawer.activity, "left_drawer_close");
                    drawer.activity.addTrackEvent("{DC}");
                    leftDrawerOpened = false;
                    drawer.homeFragment.setDrawerOpen(false);
                    if (drawer.callback != null) {
                        drawer.callback.onDrawerClosed(Gravity.START);
                    }
                    // The throttle runs after the callback and is cleared, so it fires only once.
                    if (drawer.closeThrottle != null) {
                        drawer.closeThrottle.onDrawerCloseComplete(drawerView);
                        drawer.closeThrottle = null;
                    }
                    drawer.setIndicatorEnabled(true);
                }
            } else if (drawerViewId == drawer.transferFragment.getId() && drawer.transferFragment.isAdded()) {
                UmengStatistics.trackEventMap(drawer.activity, "right_drawer_close");
                drawer.activity.addTrackEvent("{MC}");
                rightDrawerOpened = false;
                if (drawer.callback != null) {
                    drawer.callback.onDrawerClosed(Gravity.END);
                }
                if (drawer.closeThrottle != null) {
                    drawer.closeThrottle.onDrawerCloseComplete(drawerView);
                    drawer.closeThrottle = null;
                }
                // The move drawer restores the stored preference, whereas closing the account
                // drawer always turns the indicator on.
                drawer.setIndicatorEnabled(drawer.drawerIndicatorEnabled);
            }
        }
    }
}
