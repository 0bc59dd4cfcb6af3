/*
 * Colors the status bar and toggles its visibility for an activity. On Lollipop or later it sets
 * the window's status bar color directly. On KitKat it makes the bar translucent and inserts a
 * placeholder View with id status_bar_view, sized to the system status bar height. The placeholder
 * goes last in the decor view, or first in a CoordinatorLayout or in each DrawerLayout child.
 * Later calls find the placeholder by id and position and recolor it, show it or hide it.
 * setTranslucent only toggles placeholders that setStatusBarColor has already added.
 */
package com.eldaren.email.contact;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.eldaren.email.accountsetup.AppRuntime;

import cn.eldaren.himail.R;

public class StatusBarHelper {

    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();

        if(window == null) return;

        final View contentView = getContentView(activity);
        if(AppRuntime.isLollipopOrLater()) {
            // For a DrawerLayout or CoordinatorLayout root, the window bar is made transparent and
            // the color argument is not used.
            if ((contentView instanceof DrawerLayout) || (contentView instanceof CoordinatorLayout)) {
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                window.setStatusBarColor(color);
            }
        } else if(AppRuntime.isKitKatOrLater()){
            // A translucent status bar lets content extend under the bar, which is why a colored
            // placeholder of status bar height is added.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if(contentView instanceof CoordinatorLayout) {
                applyColorToGroup(activity, (ViewGroup) contentView, color);
            } else if(contentView instanceof DrawerLayout) {
                DrawerLayout drawerLayout = (DrawerLayout) contentView;
                // fitsSystemWindows is cleared on the drawer and each child gets its own
                // placeholder; every child must be a ViewGroup, as the cast requires.
                drawerLayout.setFitsSystemWindows(false);
                int count = drawerLayout.getChildCount();
                for(int i = 0; i < count; i ++) {
                    applyColorToGroup(activity, (ViewGroup) drawerLayout.getChildAt(i), color);
                }
            } else {
                applyColorToDecorView(activity, color);
            }
        }
    }

    public static void setTranslucent(Activity activity, boolean status) {
        Window window = activity.getWindow();
        if(window == null) return;

        // status true shows the bar by clearing FLAG_FULLSCREEN; false hides it by setting
        // FLAG_FULLSCREEN.
        if(status) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Placeholders are only ever added on KitKat, so only there do they need to follow the
        // fullscreen flag.
        if(AppRuntime.isKitKatOrLater() && !AppRuntime.isLollipopOrLater()) {
            final View contentView = getContentView(activity);
            if(contentView instanceof CoordinatorLayout) {
                setGroupStatusBarVisible(activity, (ViewGroup) contentView, status);
            } else if(contentView instanceof DrawerLayout) {
                DrawerLayout drawerLayout = (DrawerLayout) contentView;
                drawerLayout.setFitsSystemWindows(!status);

                int count = drawerLayout.getChildCount();
                for(int i = 0; i < count; i ++) {
                    setGroupStatusBarVisible(activity, (ViewGroup) drawerLayout.getChildAt(i), status);
                }
            } else {
                setDecorStatusBarVisible(activity, status);
            }
        }
    }

    private static boolean isStatusBarVisible(Activity activity) {
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }

    private static View getContentView(Activity activity) {
        // Returns the first child of android.R.id.content, which is the layout root set with
        // setContentView, or null if the content frame is missing.
        ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
        if(decorView == null) {
            return null;
        } else {
            return decorView.getChildAt(0);
        }
    }

    private static void applyColorToDecorView(Activity activity, int color) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        if (decorView != null) {
            int childCount = decorView.getChildCount();
            // The placeholder is looked for only as the decor view's last child; if another view
            // was appended after it, a new placeholder is added.
            if (childCount > 0 && decorView.getChildAt(childCount - 1).getId() == R.id.status_bar_view) {
                decorView.getChildAt(childCount - 1).setBackgroundColor(color);
            } else {
                View statusView = createStatusBarView(activity, color);
                decorView.addView(statusView);
                statusView.setVisibility(isStatusBarVisible(activity) ? View.VISIBLE : View.GONE);
            }

            View rootView = getContentView(activity);
            if (rootView instanceof ViewGroup) {
                // fitsSystemWindows with clipToPadding pads the root's content by the status bar
                // inset, so the placeholder does not cover it.
                rootView.setFitsSystemWindows(true);
                ((ViewGroup) rootView).setClipToPadding(true);
            }
        }
    }

    private static void applyColorToGroup(Activity activity, ViewGroup group, int color) {
        // Inside a group the placeholder must be child 0, which is why it is inserted at index 0.
        if(group.getChildCount() > 0 && R.id.status_bar_view == group.getChildAt(0).getId()) {
            group.getChildAt(0).setBackgroundColor(color);
        } else {
            View statusBarView = createStatusBarView(activity, color);
            group.addView(statusBarView, 0);
        }
        setGroupStatusBarVisible(activity, group, isStatusBarVisible(activity));

        group.setClipToPadding(true);
    }

    private static void setDecorStatusBarVisible(Activity activity, boolean status) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        if (decorView != null) {
            int childCount = decorView.getChildCount();
            if (childCount > 0 && decorView.getChildAt(childCount - 1).getId() == R.id.status_bar_view) {
                decorView.getChildAt(childCount - 1).setVisibility(status ? View.VISIBLE : View.GONE);
            }
        }
    }

    private static void setGroupStatusBarVisible(Activity activity, ViewGroup group, boolean status) {
        if(group.getChildCount() > 0 && R.id.status_bar_view == group.getChildAt(0).getId()) {
            group.getChildAt(0).setVisibility(status ? View.VISIBLE : View.GONE);
            // A LinearLayout already stacks child 1 below the placeholder, so only other groups
            // pad child 1 by the bar height. A 75 px bar gives top padding 75 when shown and 0
            // when hidden, and this call resets the child's other paddings to 0.
            if(!(group instanceof LinearLayout) && group.getChildAt(1) != null) {
                group.getChildAt(1).setPadding(0 , status ? getStatusBarHeight(activity) : 0, 0, 0);
            }
            group.setFitsSystemWindows(!status);
        }
    }

    private static View createStatusBarView(Activity activity, int color) {
        View statusView = new View(activity);
        statusView.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getStatusBarHeight(activity)));
        statusView.setBackgroundColor(color);
        statusView.setId(R.id.status_bar_view);

        return statusView;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform dimen status_bar_height by name; if it were not found, the id
        // would be 0 and getDimensionPixelSize would throw Resources.NotFoundException.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        return context.getResources().getDimensionPixelSize(resourceId);
    }
}
