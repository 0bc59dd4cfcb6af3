/*
 * Owns the activity's DrawerLayout. The start drawer hosts HomeDrawerFragment, and the end drawer
 * hosts either TransferMenuFragment or ActionListFragment, swapped in by fragment transactions.
 * Both drawers start locked closed; callers unlock them with setDrawerLocked(), and the show
 * methods open the end drawer after closing the other side. A private ActionBarDrawerToggle
 * subclass receives the drawer callbacks, logs analytics events, and forwards them to an optional
 * DrawerStateListener and a one-shot DrawerCloseListener. It also turns the toolbar toggle on or
 * off. Start-drawer callbacks do nothing until initHomeFragment() has run.
 */
package com.eldaren.email.ui.list.drawer;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.transition.Fade;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.transition.BoundsTransformSet;

public class DrawerController {
    private DrawerLayout drawerLayout;
    private ActionListFragment actionListFragment;
    private TransferMenuFragment rightFragment;
    private HomeDrawerFragment homeFragment;
    private ActionBarDrawerToggle toggle;
    private BaseActivity activity;
    /**
     * Guards every use of homeFragment inside DrawerToggle, and only initHomeFragment() sets it.
     */
    private boolean homeReady = false;

    /**
     * Decides whether the toolbar toggle is re-enabled when the end drawer closes.
     */
    private boolean rightLockOnClose = true;
    private DrawerStateListener stateListener;
    private DrawerCloseListener closeCallback;

    public DrawerController(BaseActivity activity) {
        this.activity = activity;
        setupDrawer();
    }

    public void setDrawerStateListener(DrawerStateListener l) {
        stateListener = l;
    }

    private void setupDrawer() {
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerLayout.setScrimColor(ContextCompat.getColor(activity, R.color.black_mask));

        setupToggle();
        // syncState() is posted, so it runs on a later pass of the UI thread, after setup has
        // returned.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                toggle.syncState();
            }
        });
        // Registering the toggle as the drawer listener routes every slide, open and close through
        // DrawerToggle.
        drawerLayout.addDrawerListener(toggle);
        drawerLayout.setFocusableInTouchMode(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
    }

    private void setupToggle() {
        toggle = new DrawerToggle(activity, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    }

    public void setToggleEnabled(boolean enabled) {
        toggle.setDrawerIndicatorEnabled(enabled);
    }

    public void initHomeFragment() {
        homeFragment = (HomeDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        homeReady = true;
    }

    /**
     * Remembers whichever of the two fragment types currently occupies the end container. Any
     * other fragment, or none, leaves both fields unchanged.
     */
    public void findRightFragment() {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.right_drawer);
        if (f instanceof TransferMenuFragment) {
            rightFragment = (TransferMenuFragment) f;
        } else if (f instanceof ActionListFragment) {
            actionListFragment = (ActionListFragment) f;
        }
    }

    /**
     * true unlocks the drawer on that side; false locks it closed.
     */
    public void setDrawerLocked(int gravity, boolean unlocked) {
        if (unlocked) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, gravity);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, gravity);
        }
    }

    public void closeDrawer(int gravity) {
        closeDrawer(gravity, true);
    }

    /**
     * Nothing happens when the drawer is not open. fromClick is passed as DrawerLayout's animate
     * flag, so false closes the drawer without animation.
     */
    public void closeDrawer(int gravity, boolean fromClick) {
        if (isDrawerOpen(gravity)) {
            drawerLayout.closeDrawer(gravity, fromClick);
        }
    }

    /**
     * Does nothing if this side is already open. Otherwise the state listener hears about the
     * switch first, then the opposite drawer is closed, then this side opens. stateListener must
     * already be set, because it is called without a null check.
     */
    private void openDrawerExclusively(final int gravity) {
        if (!isDrawerOpen(gravity)) {
            stateListener.onDrawerSwitch(gravity);
            if (gravity == Gravity.START) {
                closeDrawer(Gravity.END);
            } else if (gravity == Gravity.END) {
                closeDrawer(Gravity.START);
            }
            drawerLayout.openDrawer(gravity);
        }
    }

    public void showTransferMenu(Folder account, Account3 folder, TransferMenuFragment.TransferTargetListener l) {
        final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (rightFragment == null) {
            rightFragment = new TransferMenuFragment();
        }
        // The shared-element animation from the tapped action row runs only when three things
        // hold: the end drawer is already open with the action list, a row has been tapped, and
        // the device runs API 21 or later, where these transition APIs exist.
        if (isDrawerOpen(Gravity.END) && actionListFragment != null && actionListFragment.getSelectedView() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rightFragment.setSharedElementEnterTransition(new BoundsTransformSet().setDuration(150l));

            actionListFragment.setExitTransition(new Fade().setDuration(150l));
            actionListFragment.getSelectedView().setTranslationY(1f);
            // The tapped row is paired with the "transfermenu_list" transition name on the
            // incoming fragment.
            ft.addSharedElement(actionListFragment.getSelectedView(), "transfermenu_list");
        }
        // The source is set before the transaction commits; if the adapter does not exist yet, onActivityCreated()
        // applies it.
        rightFragment.setSource(account, folder, l);
        // A fragment that is already added only receives the new source; otherwise it replaces
        // whatever occupies the end container. The transaction is committed even when it holds no
        // operation.
        if (!rightFragment.isAdded()) {
            ft.replace(R.id.right_drawer, rightFragment);
        }
        ft.commit();
        openDrawerExclusively(Gravity.END);
    }

    public void showActionList(MessageDetails account, Account3 folder, ActionListFragment.ActionSelectListener l) {
        final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (actionListFragment == null) {
            actionListFragment = new ActionListFragment();
        }
        actionListFragment.setSource(account, folder, l);
        if (!actionListFragment.isAdded()) {
            ft.replace(R.id.right_drawer, actionListFragment);
        }
        ft.commit();

        openDrawerExclusively(Gravity.END);
    }

    public boolean isDrawerOpen(int gravity) {
        // Returns false instead of throwing when no layout was found.
        return drawerLayout != null && drawerLayout.isDrawerOpen(gravity);
    }

    public boolean isDrawerVisible(int gravity) {
        return drawerLayout != null && drawerLayout.isDrawerVisible(gravity);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The event is logged for every menu item passed in, before the toggle decides whether it
        // handles it.
        AnalyticsTracker.trackEventWithParams(activity, "toggle_open_drawer");
        return toggle.onOptionsItemSelected(item);
    }

    /**
     * Unlike closeDrawer(), this closes without checking whether the drawer is open. The callback
     * fires once from onDrawerClosed and is then cleared.
     */
    public void closeDrawerWithCallback(int gravity, DrawerCloseListener callback) {
        setCloseCallback(callback);
        drawerLayout.closeDrawer(gravity);
    }

    public void setCloseCallback(DrawerCloseListener callback) {
        closeCallback = callback;
    }

    public void setRightLockOnClose(boolean lock) {
        rightLockOnClose = lock;
    }

    private class DrawerToggle extends ActionBarDrawerToggle {

        /**
         * These flags make the slide-start event and listener call fire once per gesture. They are
         * reset when that drawer finishes opening or closing.
         */
        private boolean leftSlideStarted = false;
        private boolean rightSlideStarted = false;
        /**
         * The last offset seen for the start drawer only, used to detect leaving and returning to
         * the fully closed position.
         */
        private float lastOffset = 0f;

        public DrawerToggle(Activity activity, DrawerLayout drawerLayout, int openResId, int closeResId) {
            super(activity, drawerLayout, true, R.drawable.ic_drawer, openResId, closeResId);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            super.onDrawerSlide(drawerView, slideOffset);

            int id = drawerView.getId();
            if (homeReady && id == homeFragment.getId()) {
                if (homeFragment.isAdded()) {
                    if (!leftSlideStarted) {
                        AnalyticsTracker.trackEventWithParams(activity, "left_drawer_slide");
                        leftSlideStarted = true;
                        if (stateListener != null) {
                            stateListener.onDrawerSlideStart(Gravity.START);
                        }
                    }

                    // Example: an offset change from 0 to 0.1 refreshes the selection as the
                    // drawer starts to appear, and a change from 0.4 to 0 unregisters the menu
                    // once it is fully hidden again.
                    if (lastOffset == 0f && slideOffset > 0f) {
                        homeFragment.updateSelection();
                    } else if (lastOffset > 0f && slideOffset == 0f) {
                        homeFragment.unregisterMenu();
                    }

                    lastOffset = slideOffset;
                }
            } else if (id == R.id.right_drawer) {
                if (!rightSlideStarted) {
                    rightSlideStarted = true;
                    AnalyticsTracker.trackEventWithParams(activity, "right_drawer_slide");
                    if (stateListener != null) {
                        stateListener.onDrawerSlideStart(Gravity.END);
                    }
                }
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);

            int id = drawerView.getId();
            if (homeReady && id == homeFragment.getId()) {
                if (homeFragment.isAdded()) {
                    AnalyticsTracker.trackEventWithParams(activity, "left_drawer_open");
                    activity.pushTrack("{DO}");

                    leftSlideStarted = false;
                    if (stateListener != null) {
                        stateListener.onDrawerOpened(Gravity.START);
                    }
                    // Opening the start drawer re-enables the toolbar toggle, while opening the
                    // end drawer disables it.
                    setToggleEnabled(true);
                }
            } else if (id == R.id.right_drawer) {
                AnalyticsTracker.trackEventWithParams(activity, "right_drawer_open");
                activity.pushTrack("{MO}");
                rightSlideStarted = false;
                if (stateListener != null) {
                    stateListener.onDrawerOpened(Gravity.END);
                }
                setToggleEnabled(false);
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);

            int id = drawerView.getId();

            if (homeReady && id == homeFragment.getId()) {
                if (homeFragment.isAdded()) {
                    AnalyticsTracker.trackEventWithParams(activity, "left_drawer_close");
                    activity.pushTrack("{DC}");

                    leftSlideStarted = false;
                    homeFragment.setScrollbarEnabled(false);
                    if (stateListener != null) {
                        stateListener.onDrawerClosedSide(Gravity.START);
                    }

                    // The close callback is consumed by whichever drawer finishes closing first.
                    if (closeCallback != null) {
                        closeCallback.onDrawerClosed(drawerView);
                        closeCallback = null;
                    }
                    setToggleEnabled(true);
                }
            } else if (id == R.id.right_drawer) {
                AnalyticsTracker.trackEventWithParams(activity, "right_drawer_close");
                activity.pushTrack("{MC}");

                rightSlideStarted = false;
                if (stateListener != null) {
                    stateListener.onDrawerClosedSide(Gravity.END);
                }

                if (closeCallback != null) {
                    closeCallback.onDrawerClosed(drawerView);
                    closeCallback = null;
                }
                // With rightLockOnClose false, the toggle stays disabled after the end drawer
                // closes.
                setToggleEnabled(rightLockOnClose);
            }

        }
    }

    public interface DrawerCloseListener {
        void onDrawerClosed(final View drawerView);
    }

    public interface DrawerStateListener {
        void onDrawerSwitch(int gravity);

        void onDrawerOpened(int gravity);

        void onDrawerClosedSide(int gravity);

        void onDrawerSlideStart(int gravity);
    }

    /**
     * Forwards to DrawerLayout.computeScroll(), which advances any drawer settle animation in
     * progress.
     */
    public void computeDrawerScroll() {
        drawerLayout.computeScroll();
    }
}
