/*
 * Base activity that routes touch and back-press input through a GestureManager before the normal
 * view handling, and exposes that manager through the EffectContext gesture methods. Touches the
 * manager consumes are withheld from the views, which get a single cancel instead. Subclasses
 * customise menus and back handling only through the prepareMenu and isBackPressBlocked hooks,
 * because the framework overrides are final.
 */
package com.eldaren.email.ui.context;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.gesture.AbsGesture;
import com.eldaren.email.ui.gesture.GestureManager;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.util.List;

public abstract class EffectActivity extends ImageCacheActivity implements IActivityContext.EffectContext {
    /**
     * Holds the registered gestures; it sees every touch before the view hierarchy does.
     */
    private GestureManager gestureManager;
    /**
     * True once a cancel has been sent for the current run of consumed events, so views get
     * exactly one ACTION_CANCEL per run.
     */
    private boolean cancelSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the manager is already non-null for any gesture or
        // touch call made during the superclass's creation.
        gestureManager = new GestureManager();
        super.onCreate(savedInstanceState);
    }

    private void log(String msg) {
        if (LogUtils.DEBUG) {
            msg = toString() + " --> " + msg;
            LogUtils.debug(LogUtils.LogCategory.APP, msg);
        }
    }

    protected boolean dispatchGestureTouch(MotionEvent ev) {
        return gestureManager.dispatchTouchEvent(ev);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        log(String.format("dispatchTouchEvent >>> action:%d, x:%f, y:%f", ev.getAction(), ev.getX(), ev.getY()));

        // While dialogs are present nothing is dispatched, not even to the gesture manager, and
        // false is returned.
        if (!hasDialogs()) {

            // Record status bar and action bar heights once, on the first touch
            if (UIEnvironmentUtils.getStatusBarHeight() == -1 && getWindow() != null && getWindow().getDecorView() != null) {
                // A status bar height of -1 marks the heights as not yet recorded; the top of the
                // visible display frame is taken as the status bar height.
                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                UIEnvironmentUtils.setStatusBarHeight(frame.top);
                UIEnvironmentUtils.setActionBarHeight(getSupportActionBar().getHeight());
            }

            // Example: the manager consumes a move, so a copy set to ACTION_CANCEL, keeping the
            // pointer index in the high bits, reaches the views once, and later consumed events
            // return true without reaching them; when the manager next declines, cancelSent resets
            // and normal dispatch resumes.
            if (dispatchGestureTouch(ev)) {
                if (!cancelSent) {
                    cancelSent = true;
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    super.dispatchTouchEvent(cancelEvent);
                    // The copy came from MotionEvent.obtain, so it is returned to the pool after
                    // dispatch.
                    cancelEvent.recycle();
                }
                return true;
            } else {
                cancelSent = false;
                return super.dispatchTouchEvent(ev);
            }
        }
        return false;
    }

    protected boolean isBackPressBlocked() {
        return false;
    }

    @Override
    public final void onBackPressed() {
        // The gesture manager handles back first; only if it declines and the subclass does not
        // block does the default back action run.
        if (!gestureManager.onBackPressed() && !isBackPressBlocked()) {
            super.onBackPressed();
        }
    }

    protected boolean prepareMenu(Menu menu) {
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // The superclass result is discarded; prepareMenu alone decides whether the menu is shown.
        super.onPrepareOptionsMenu(menu);
        log("onPrepareOptionsMenu");
        return prepareMenu(menu);
    }


    @Override
    public void removeGesture(AbsGesture gesture) {
        gestureManager.unregister(gesture);
    }

    @Override
    public void addGesture(AbsGesture gesture) {
        gestureManager.register(gesture);
    }

    @Override
    public void clearGestures() {
        gestureManager.refresh();
    }

    @Override
    public void setGesturesActive(List<AbsGesture> gestures) {
        // A null or empty list is a no-op. Each listed gesture is set enabled.
        if(gestures == null || gestures.size() == 0) {
            return;
        }
        for (final AbsGesture gesture : gestures) {
            gesture.setEnabled(true);
        }
    }
}
