/*
 * Contract for a view that shows one MessageDetails: setting and reading the message, reporting
 * whether it has loaded, toggling expansion, and taking a screenshot capture listener.
 */
package com.eldaren.email.ui.reader.widget;

import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.ui.textbinding.ScreenshotCapture;

public interface MessageViewCallback {
    public void setMessage(MessageDetails message);
    public void setListener(ScreenshotCapture.CaptureCallback listener);
    public boolean isLoaded();
    public MessageDetails getMessage();
    public void setExpanded(boolean expanded);
}
