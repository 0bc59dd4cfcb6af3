/*
 * Pull-to-refresh view delegate that allows a pull only on a message-list screen showing the
 * all-messages list, when that screen has a folder and MessageStates says the folder should be
 * displayed.
 */
package com.eldaren.email.ui.list.view;

import android.support.annotation.Keep;
import android.view.MotionEvent;
import android.view.View;

import com.eldaren.email.d.sort.MessageStates;
import com.eldaren.email.ui.list.ListType;
import com.eldaren.email.ui.message.ActivityContexts;
import com.eldaren.email.ui.message.ContextLookup;

import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

@Keep
public class EmptyViewDelegate implements ViewDelegate {
    @Override
    public boolean isReadyForPull(View view, float x, float y) {
        // The checks short-circuit from left to right. findFolder therefore runs only after the
        // context and list-type checks pass, and it is then called twice.
        return (view.getContext() instanceof ActivityContexts.MessageListContext)
                && (ContextLookup.findListType(view.getContext()) == ListType.ALL_LIST)
                && ContextLookup.findFolder(view.getContext()) != null && MessageStates.shouldDisplay
                (ContextLookup.findFolder(view.getContext()));

    }

    /**
     * Gestures are ignored here; isReadyForPull alone decides whether a pull may start.
     */
    @Override
    public void detectViewDelegateGesture(View view, MotionEvent motionEvent) {
    }

}
