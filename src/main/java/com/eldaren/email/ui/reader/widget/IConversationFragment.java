/*
 * Contract a conversation page offers its host: its entity, a screenshot callback hook, showing a
 * given message on the UI thread, expanding or collapsing all messages, and whether the page is
 * active.
 */
package com.eldaren.email.ui.reader.widget;

import com.eldaren.email.ui.utils.Screenshot;
import android.support.annotation.UiThread;

import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.ui.utils.Screenshot.IScreenshotCallback;

public interface IConversationFragment {
    IEntityBase getEntity();

    void setScreenshotCallback(Screenshot.IScreenshotCallback callback);

    @UiThread
    void showMessage(IMessage message);

    void setAllExpanded(boolean allExpanded);

    boolean isFragmentActive();
}
