/*
 * Colours the status bar area of an activity and shows or hides it. On Lollipop and later the
 * window's own status bar colour is set. On KitKat the status bar is made translucent and a
 * status-bar-high view with the status_bar_mask id is inserted, then its colour, visibility and
 * the padding beside it are toggled. The placement depends on the layout root: a
 * CoordinatorLayout, or each DrawerLayout child, gets the mask as child 0, and any other root gets
 * it appended last to the decor view. setTranslucent looks for masks only at those positions, so
 * it changes only masks created earlier by setStatusBarColor.
 */
package com.eldaren.email.utils.email;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.eldaren.email.R;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

public class StatusBarUtil {
    public static void setStatusBarColor(AppCompatActivity context, int statusBarColor) {
        Window window = context.getWindow();
        if (window == null) return;
        View child = getContentChild(context);
        if (UIEnvironmentUtils.supportsLollipop()) {
            // For drawer or coordinator roots the window bar is set transparent, and
            // statusBarColor is not applied here.
            if (child instanceof DrawerLayout ||
                    child instanceof CoordinatorLayout) {
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                window.setStatusBarColor(statusBarColor);
            }
        } else if (UIEnvironmentUtils.supportsKitKat()) {
            // The translucent flag lets content extend under the status bar, which the inserted
            // mask view then covers.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (child instanceof CoordinatorLayout) {
                setGroupColor(context, (ViewGroup) child, statusBarColor);
            } else if (child instanceof DrawerLayout) {
                DrawerLayout drawerLayout = (DrawerLayout) child;
                // The drawer stops fitting system windows because each child receives its own
                // mask. The cast below requires every drawer child to be a ViewGroup.
                drawerLayout.setFitsSystemWindows(false);
                final int childCount = drawerLayout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    setGroupColor(context, (ViewGroup) drawerLayout.getChildAt(i), statusBarColor);
                }
            } else {
                setDecorViewColor(context, statusBarColor);
            }
        }
    }

    public static void setTranslucent(AppCompatActivity context, boolean translucent) {
        Window window = context.getWindow();
        if (window == null) return;

        if (translucent) {
            // Translucent clears fullscreen so the bar shows. Otherwise fullscreen is forced and
            // the force-not-fullscreen flag is cleared.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Mask views exist only on the KitKat path, so only there do they need adjusting.
        if (UIEnvironmentUtils.supportsKitKat() && !UIEnvironmentUtils.supportsLollipop()) {
            View child = getContentChild(context);
            if (child instanceof CoordinatorLayout) {
                setGroupTranslucent(context, (ViewGroup) child, translucent);
            } else if (child instanceof DrawerLayout) {
                DrawerLayout drawerLayout = (DrawerLayout) child;
                drawerLayout.setFitsSystemWindows(!translucent);
                final int childCount = drawerLayout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    setGroupTranslucent(context, (ViewGroup) drawerLayout.getChildAt(i), translucent);
                }
            } else {
                setDecorViewVisible(context, translucent);
            }
        }
    }

    private static boolean isNotFullscreen(AppCompatActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }

    private static View getContentChild(AppCompatActivity activity) {
        // This is the root of the activity's own layout, or null when the content frame is absent
        // or empty.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        return content == null ? null : content.getChildAt(0);
    }

    private static void setDecorViewColor(AppCompatActivity activity, int color) {
        ViewGroup decorViewGroup = (ViewGroup) activity.getWindow().getDecorView();

        if (decorViewGroup == null) {
            return;
        }

        int count = decorViewGroup.getChildCount();
        // The mask is recognised only as the last decor child. Recolouring an existing one keeps
        // repeated calls from stacking views.
        if (count > 0 && decorViewGroup.getChildAt(count - 1).getId() == R.id.status_bar_mask) {
            decorViewGroup.getChildAt(count - 1).setBackgroundColor(color);
        } else {
            View statusBarView = createStatusBarView(activity, color);
            decorViewGroup.addView(statusBarView);
            // A new mask starts hidden while the window is fullscreen.
            statusBarView.setVisibility(isNotFullscreen(activity) ? View.VISIBLE : View.GONE);
        }
        View rootView = getContentChild(activity);
        if (rootView instanceof ViewGroup) {
            // The root fits system windows and clips to padding, so its content sits below the
            // mask.
            rootView.setFitsSystemWindows(true);
            ((ViewGroup) rootView).setClipToPadding(true);
        }
    }

    private static void setGroupColor(AppCompatActivity activity, ViewGroup group, int color) {
        // The mask is recognised only at index 0. A new one is inserted there, pushing existing
        // content to index 1.
        if (group.getChildCount() > 0 && R.id.status_bar_mask == group.getChildAt(0).getId()) {
            group.getChildAt(0).setBackgroundColor(color);
        } else {
            View statusBarView = createStatusBarView(activity, color);
            group.addView(statusBarView, 0);
        }
        // The not-fullscreen state is passed as the translucent flag, so the mask and padding show
        // unless the window is fullscreen.
        setGroupTranslucent(activity, group, isNotFullscreen(activity));
        group.setClipToPadding(true);
    }

    private static void setDecorViewVisible(AppCompatActivity activity, boolean visible) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (decor == null) {
            return;
        }

        final int count = decor.getChildCount();
        if (count > 0 && decor.getChildAt(count - 1).getId() == R.id.status_bar_mask) {
            decor.getChildAt(count - 1).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private static void setGroupTranslucent(AppCompatActivity activity, ViewGroup group, boolean translucent) {
        // Groups without a mask at index 0 are left untouched.
        if (group.getChildCount() > 0 && R.id.status_bar_mask == group.getChildAt(0).getId()) {
            group.getChildAt(0).setVisibility(translucent ? View.VISIBLE : View.GONE);
            // A LinearLayout already stacks the mask above child 1. Other groups overlap their
            // children, so child 1 gets top padding equal to the bar height, and this also resets
            // its other padding to 0.
            if (!(group instanceof LinearLayout) && group.getChildAt(1) != null) {
                int height = translucent ? getStatusBarHeight(activity) : 0;
                group.getChildAt(1).setPadding(0, height, 0, 0);
            }
            // The group applies the system inset itself only while the mask is hidden.
            group.setFitsSystemWindows(!translucent);
        }
    }

    private static View createStatusBarView(AppCompatActivity activity, int color) {
        // 绘制一个和状态栏一样高的矩形
        View statusBarView = new View(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getStatusBarHeight(activity));
        statusBarView.setLayoutParams(layoutParams);
        statusBarView.setBackgroundColor(color);
        // Later calls find the mask through this id.
        statusBarView.setId(R.id.status_bar_mask);
        return statusBarView;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // The bar height comes from the platform dimen with this name, looked up at runtime.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }
}
