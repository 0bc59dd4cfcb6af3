/*
 * Message body editor that adds three behaviours on top of SelectionEditText. Backspace right
 * after an image span selects the whole image instead of deleting a character. Typing '@' that
 * does not follow an ASCII letter or digit calls the delegate's onAtTyped. Deleting the space
 * right after a mailto link whose text starts with '@' removes the whole link, and the address is
 * submitted when the link carries one EmptyParcelable span. The delegate must be set before the
 * user types, since the watcher calls it directly.
 */
package com.eldaren.email.ui.writer.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.eldaren.email.ui.textbinding.SimpleTextWatcher;
import com.eldaren.email.widget.SelectionEditText;

public class BodyEditText extends SelectionEditText {
    EditorCallback delegate;

    public BodyEditText(Context context) {
        this(context, null);
    }

    @SuppressLint("SetTextI18n")
    public BodyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout preview shows sample text and attaches no watchers.
        if (isInEditMode()) {
            setText("I can eat glass, but it does not hurt me.\nThe quick brown fox jumps over the lazy dog.");
        } else {
            addTextChangedListener(new NumberedListWatcher(this));
            addTextChangedListener(new MailtoWatcher());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Applies only to a key-down backspace with a collapsed selection. Example: an image span
        // covers 5..6 and the cursor is at 6, so 5..6 gets selected and the key is consumed; the
        // next backspace deletes the selection through normal handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
            int selection = getSelectionStart();
            if (getSelectionEnd() == selection) {
                Editable editable = getText();
                ImageSpan[] spans = editable.getSpans(0, selection, ImageSpan.class);
                if (spans != null && spans.length > 0) {
                    ImageSpan target = spans[0];
                    int end = editable.getSpanEnd(target);
                    // Picks the span that ends furthest right among those touching the text before
                    // the cursor; only one ending exactly at the cursor is treated as the image
                    // being deleted.
                    for (int i = 1; i < spans.length; i++) {
                        int newEnd = editable.getSpanEnd(spans[i]);
                        if (newEnd > end) {
                            end = newEnd;
                            target = spans[i];
                        }
                    }
                    if (end == selection) {
                        int start = editable.getSpanStart(target);
                        setCursorVisible(false);
                        setSelection(start, end);
                        setCursorVisible(true);
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void setDelegate(EditorCallback delegate) {
        this.delegate = delegate;
    }

    public interface EditorCallback {
        void onAtTyped();

        void onSubmit(String recipient);
    }

    /**
     * beforeTextChanged records the link bounds and sets pendingRemoval, and afterTextChanged uses
     * them, so the two calls always happen in that order within one edit.
     */
    private class MailtoWatcher extends SimpleTextWatcher {
        boolean pendingRemoval = false;
        int spanStart, spanEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Matches the deletion of exactly one character, a space, that is not at the start of
            // the text.
            if (start > 0 && after == 0 && count == 1 && s.charAt(start) == ' ') {
                Editable editable = (Editable) s;
                // Looks for a single link covering the character just before the deleted space.
                URLSpan[] links = editable.getSpans(start - 1, start, URLSpan.class);
                if (links.length != 1 || !links[0].getURL().startsWith("mailto:")) {
                    return;
                }
                spanStart = editable.getSpanStart(links[0]);
                spanEnd = editable.getSpanEnd(links[0]);
                if (editable.charAt(spanStart) != '@') {
                    return;
                }
                pendingRemoval = true;
                EmptyParcelable[] emptySpans = editable.getSpans(spanStart, spanEnd, EmptyParcelable.class);
                // The EmptyParcelable span works as a marker; only a link with exactly one such
                // span is submitted, with the "mailto:" prefix stripped.
                if (emptySpans.length == 1) {
                    final String emailAddress = links[0].getURL().replace("mailto:", "");
                    delegate.onSubmit(emailAddress);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A single inserted '@'. At the start of the text it is treated as if a space came
            // before it.
            if (count == 1 && before == 0 && s.charAt(start) == '@') {
                char preChar = ' ';
                if (start >= 1) {
                    preChar = s.charAt(start - 1);
                }
                if (!Character.isDigit(preChar) && !isAsciiLetter(preChar)) {
                    delegate.onAtTyped();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (pendingRemoval) {
                pendingRemoval = false;
                // The link text is removed here, once the space deletion is done. The recorded
                // bounds still hold because the deleted space came after the link.
                s.replace(spanStart, spanEnd, "");
            }
        }

        private boolean isAsciiLetter(char ch) {
            return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
        }
    }
}
