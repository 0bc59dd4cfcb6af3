/*
 * Tells the pull-to-refresh library whether a pull may start on a view. It locates an
 * EmailLinearView at or just below that view. A pull is allowed only while that list is in check
 * mode and is either empty or scrolled to its very top.
 */
package com.eldaren.email.ui.list.view;

import android.support.annotation.Keep;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

@Keep
public class EmailLinearViewDelegate implements ViewDelegate {
    @Override
    public boolean isReadyForPull(View view, float x, float y) {
        // The list is either the view itself or one of its direct children.
        View target = view;
        // Each pass either stops at an EmailLinearView or moves to the first direct child that is
        // one. If none is found, target becomes null and the next pass ends the loop.
        while (true) {
            if (target instanceof EmailLinearView) {
                break;
            } else if (target instanceof ViewGroup) {
                View found = null;
                for (int i = 0; i < ((ViewGroup) target).getChildCount(); i++) {
                    if (((ViewGroup) target).getChildAt(i) instanceof EmailLinearView) {
                        found = ((ViewGroup) target).getChildAt(i);
                        break;
                    }
                }
                target = found;
            } else {
                target = null;
                break;
            }
        }
        if (target != null) {
            EmailLinearView emailLinearView = (EmailLinearView) target;
            if (emailLinearView.isCheckModeEnabled()) {
                int count = emailLinearView.getDataCount();
                View childAt;
                // The top is reached when position 0 is the first visible item and its view's top
                // edge is not above the list's top.
                if (count == 0)
                    return true;
                else if (emailLinearView.findFirstVisiblePosition() == 0 && (childAt = emailLinearView.getChildAt(0)) != null && childAt.getTop() >= 0)
                    return true;
            }
        }
        // The pull is refused outside check mode, when no list is found, or when the list is
        // scrolled down.
        return false;
    }
}
