/*
 * Base activity for screens with a drawer controller and a lazily created audio player. loadData
 * builds the DrawerController and registers a listener that tracks drawerOpen and, on open and
 * close, refreshes the options menu and drawer locks; the drawer methods here use that controller,
 * so they need loadData to have run. Back presses close the end drawer before falling through to
 * normal handling.
 */
package com.eldaren.email.ui;

import android.view.Gravity;

import com.eldaren.email.audio.AudioPlayer;
import com.eldaren.email.ui.cache.AttachmentBitmapWorker;
import com.eldaren.email.ui.cache.ScaledBitmapWorker;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.drawer.DrawerController;
import com.eldaren.email.ui.message.ActivityContexts;
import com.eldaren.email.ui.message.ImageCacheActivity;
import com.eldaren.email.widget.CustomOverflowMenu;

public abstract class BaseDrawerActivity extends ImageCacheActivity implements ActivityContexts.AudioPlayerContext,
        ActivityContexts.EmailActivityContext {
    protected DrawerController drawer;

    protected boolean drawerOpen = false;
    private AudioPlayer syncHelper;
    /**
     * onDrawerSwitch also sets drawerOpen; only the close callback clears it, after which the
     * onDrawerClosed hook runs.
     */
    private DrawerController.DrawerStateListener drawerListener = new DrawerController.DrawerStateListener() {
        @Override
        public void onDrawerSwitch(int drawerGravity) {
            drawerOpen = true;
        }

        @Override
        public void onDrawerOpened(int gravity) {
            drawerOpen = true;
            supportInvalidateOptionsMenu();
            refreshEditMode();
        }

        @Override
        public void onDrawerClosedSide(int gravity) {
            drawerOpen = false;
            supportInvalidateOptionsMenu();
            refreshEditMode();
            onDrawerClosed(gravity);
        }

        @Override
        public void onDrawerSlideStart(int edgeGravity) {

        }
    };

    @Override
    protected void loadData() {
        super.loadData();
        drawer = new DrawerController(this);
        drawer.findRightFragment();
        drawer.setDrawerStateListener(drawerListener);
    }

    protected void onDrawerClosed(int gravity) {
    }

    @Override
    protected void onStop() {
        // Stops playback when the activity stops but keeps the player, so getAudioPlayer later
        // returns the same instance.
        releaseSync();
        super.onStop();
    }

    @Override
    protected AttachmentBitmapWorker createImageCache() {
        return new ScaledBitmapWorker(this);
    }

    protected void releaseSync() {
        if (syncHelper != null) {
            syncHelper.stop();
        }
    }

    @Override
    protected void onRestoreState() {
        super.onRestoreState();
        refreshEditMode();
    }

    @Override
    public AudioPlayer getAudioPlayer() {
        if (syncHelper == null) {
            syncHelper = new AudioPlayer(this);
        }
        return syncHelper;
    }

    protected boolean closeDrawer() {
        boolean closed = false;
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
            closed = true;
        }
        return closed;
    }

    @Override
    public void onBackPressed() {
        if (!closeDrawer()) {
            super.onBackPressed();
        }
    }

    @Override
    public DrawerController getDrawer() {
        return drawer;
    }

    @Override
    public CustomOverflowMenu getOverflowMenu() {
        return overflowMenu;
    }

    /**
     * Null here, so isEditMode stays false unless a subclass returns an adapter.
     */
    @Override
    public BaseEmailAdapter getSelectionState() {
        return null;
    }

    @Override
    public boolean isEditMode() {
        return getSelectionState()!=null && getSelectionState().isSelectionMode();
    }

    /**
     * Passes true to setDrawerLocked for the end drawer while it is open, and for the start drawer
     * only when the end drawer is closed and no selection is active; e.g. with the end drawer open
     * the start drawer gets false.
     */
    @Override
    public void refreshEditMode() {
        drawer.setDrawerLocked(Gravity.END, drawer.isDrawerOpen(Gravity.END));
        drawer.setDrawerLocked(Gravity.START, !drawer.isDrawerOpen(Gravity.END)
                && !isEditMode());
    }
}
