/*
 * Holds one signature row's selected flag and text, where the text is the result of
 * HtmlUtils.fromHtml on the given HTML. Each setter calls notifyPropertyChanged with a fixed id so
 * bound views refresh.
 */
package com.eldaren.email.ui.signature;

import com.eldaren.email.platform.html.HtmlUtils;
import com.eldaren.email.ui.base.AttachListeners;

public class SignatureItem extends AttachListeners {
    private boolean selected;
    private CharSequence text;

    SignatureItem(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        notifyPropertyChanged(7);
    }

    public CharSequence getText() {
        return text;
    }

    public void setText(String text) {
        this.text = HtmlUtils.fromHtml(text);
        notifyPropertyChanged(9);
    }
}
