/*
 * Ties the start-side navigation drawer to the effect system: onKeyUp with START starts the effect
 * and onPositionChanged with START stops it, each time invalidating the options menu. While
 * running with the drawer open, the action bar is reduced to an empty title. When active, the home
 * button goes to the drawer, and a start request while the drawer is visible closes it instead.
 */
package com.eldaren.email.ui.list.effect;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import com.eldaren.email.ui.list.drawer.EmailDrawer;

public class NavigateDrawerEffect extends AbstractEffect {
    private Activity hostActivity;
    private EmailDrawer drawer;
    
    public NavigateDrawerEffect(Activity activity, EmailDrawer drawer) {
        this.hostActivity = activity;
        this.drawer = drawer;
    }
    
    @Override
    public void setActive(boolean active) {
        // Enables or disables the start drawer before the base class records the new active flag.
        if(drawer != null) {
            drawer.setDrawerEnabled(Gravity.START, active);
        }
        super.setActive(active);
    }
        
    @Override
    public void init() {
        effectType = 895;
    }

    @Override
    public int getConflictMask() {
        return 128;
    }
    
    @Override
    public boolean canStart() {
        boolean handled = false;
        // When active with the drawer visible, the call closes the drawer and reports true without
        // asking the base class.
        if(isActive() && drawer.isDrawerVisible(Gravity.START)) {
            closeDrawer();
            handled = true;
        }else {
            handled = super.canStart();
        }
        return handled;
    }
    
    @Override
    public void onKeyUp(int gravity) {
        super.onKeyUp(gravity);
        if(Gravity.START == gravity) {
            // Invalidating makes the system call onCreateMenu again so the action bar matches the
            // running state.
            getCallback().startEffect(this);
            hostActivity.invalidateOptionsMenu();
        }
    }
    
    @Override
    public void onPositionChanged(int gravity) {
        super.onPositionChanged(gravity);
        if(Gravity.START == gravity) {
            getCallback().stopEffect(this);
            hostActivity.invalidateOptionsMenu();
        }
    }
    
    @Override
    public boolean onKeyDown(int gravity) {
        // Read as (START and not running) or super: a START key-down is claimed while idle,
        // otherwise the base class decides.
        return Gravity.START == gravity && !isRunning() || super.onKeyDown(gravity);
    }
      
    @Override
    public boolean onCreateMenu(Menu menu) {
        boolean handled = false;
        // Standard navigation, empty title, and no custom view or logo while the drawer is open.
        if (isRunning() && drawer.isDrawerOpen(Gravity.START)) {
            ActionBar actionBar = hostActivity.getActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle("");
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            handled = true;
        }else {
            handled = super.onCreateMenu(menu);
        }
        return handled;
    }
    
    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        // Only the home item while active goes to the drawer; everything else falls back to the
        // base class.
        return isActive() && android.R.id.home == item.getItemId() ? drawer.onOptionsItemSelected(item) : super.onMenuItemSelected(item);
    }
    
    @Override
    public void onFinish() {
        super.onFinish();
        // An open drawer is closed when inactive, or marked running again through onKeyUp when
        // active.
        if(drawer.isDrawerOpen(Gravity.START)) {
            if(!isActive()) {
                drawer.closeDrawer(Gravity.START);
            } else {
                if(!isRunning()) {
                    getCallback().startEffect(this);
                }
                onKeyUp(Gravity.START);
            }
        }
    }
    
    private void closeDrawer() {
        drawer.closeDrawer(Gravity.START);
    }

}
