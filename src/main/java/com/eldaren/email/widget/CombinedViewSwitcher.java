/*
 * Extends ViewSwitcher so that a ViewBinder fills in the incoming child just before it is shown.
 * It also reports its own class name to accessibility services in place of ViewSwitcher's.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ViewSwitcher;

public class CombinedViewSwitcher extends ViewSwitcher {
    private ViewBinder binder;

    public void setViewBinder(ViewBinder binder) {
        this.binder = binder;
    }

    @Override
    public void showNext() {
        // setViewBinder must be called before this, because the binder is used with no null check.
        View next = getNextView();
        // Binding happens before super.showNext so that the content is already in place when the
        // switch starts.
        binder.bindView(next);
        super.showNext();
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(CombinedViewSwitcher.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(CombinedViewSwitcher.class.getName());
    }

    /**
     * Passes a null context to ViewSwitcher.
     */
    protected CombinedViewSwitcher() {
        super(null);
    }

    public CombinedViewSwitcher(Context context) {
        super(context);
    }

    public CombinedViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface ViewBinder {
        void bindView(View view);
    }
}
