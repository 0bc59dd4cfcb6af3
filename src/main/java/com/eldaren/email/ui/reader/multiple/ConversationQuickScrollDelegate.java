/*
 * Adapts the shared quick-scroll gesture to the conversation list. The gesture is allowed only
 * when the fragment enables it, the adapter holds more than one message with no collapsed block,
 * and the list can scroll at least one way. Its start is reported as a statistics event, and the
 * delegate's sizes come from screen measures chosen by orientation.
 */
package com.eldaren.email.ui.reader.multiple;

import android.content.Context;
import android.content.res.Configuration;

import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.gesture.quickscroll.QuickScrollDelegate;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

class ConversationQuickScrollDelegate extends QuickScrollDelegate {
    private ConversationMultiView multiView;
    private ConversationMultiViewFragment fragment;

    ConversationQuickScrollDelegate(Context context, ConversationMultiView multiView, ConversationMultiViewFragment fragment) {
        super(context, multiView);
        this.multiView = multiView;
        this.fragment = fragment;
    }

    @Override
    public boolean canQuickScroll() {
        if(!fragment.isQuickScrollEnabled())
            return false;

        ConversationAdapter adapter = multiView.getAdapter();
        if(adapter == null
                || adapter.getMessages().size() <= 1
                || adapter.getHasCollapsedBlock()
                )
            return false;

        // 1 checks downward and -1 upward, so content that fits on screen disables the gesture.
        return multiView.canScrollVertically(1) || multiView.canScrollVertically(-1);
    }

    @Override
    public void onQuickScrollStarted() {
        UmengStatistics.trackEventMap(context,"read_quick_scroll");
    }

    @Override
    public int getViewHeight() {
        // In landscape the height comes from getScreenWidth, and getViewWidth does the reverse.
        return isPortrait() ? UIEnvironmentUtils.getScreenHeight() : UIEnvironmentUtils.getScreenWidth();
    }

    @Override
    public int getViewWidth() {
        return isPortrait() ? UIEnvironmentUtils.getScreenWidth() : UIEnvironmentUtils.getScreenHeight();
    }


    @Override
    public int getTopInset() {
        // The top inset counts only in portrait; landscape reports 0.
        return isPortrait() ? UIEnvironmentUtils.getTotalInset() : 0;
    }

    private boolean isPortrait() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
