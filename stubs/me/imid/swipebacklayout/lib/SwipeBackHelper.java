// Stand-in for the SwipeBackLayout library's activity helper (me.imid.swipebacklayout), not served by any registry: only the members the app calls.
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Puts a {@link SwipeBackLayout} between an activity's decor view and its content. */
public class SwipeBackHelper {
    private final Activity activity;
    private final SwipeBackLayout layout;

    private SwipeBackHelper(Activity activity, SwipeBackLayout.Callback callback) {
        this.activity = activity;
        this.layout = new SwipeBackLayout(activity, activity, callback);
    }

    public static SwipeBackHelper attach(Activity activity, SwipeBackLayout.Callback callback) {
        return new SwipeBackHelper(activity, callback);
    }

    /** Called from the activity's onPostCreate, once its content view is set. */
    public void onPostCreate() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (decor.getChildCount() == 0 || decor.getChildAt(0) == layout) {
            return;
        }
        View content = decor.getChildAt(0);
        decor.removeView(content);
        layout.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setContentView(content);
        decor.addView(layout, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
