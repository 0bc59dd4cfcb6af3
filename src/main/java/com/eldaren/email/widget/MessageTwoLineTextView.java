/*
 * Shows text over up to two TextViews, with an optional To or Cc label. The first line has no
 * width until it is measured, so setText defers the split to a pre-draw callback. That callback
 * measures how many characters fit on the first line, puts them there and the rest on the second,
 * and moves the break back before an ASCII word so the word is not cut. Text size, color and style
 * are applied to both lines together.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.ui.reader.widget.ReaderTextSizer;

public class MessageTwoLineTextView extends LinearLayout {
    private TextView labelView;
    private TextView firstLineView;
    private TextView secondLineView;

    public MessageTwoLineTextView(Context c) {
        this(c, null);
    }

    public MessageTwoLineTextView(Context c, AttributeSet attributeSet) {
        this(c, attributeSet, 0);
    }

    public MessageTwoLineTextView(Context c, AttributeSet attributeSet, int defaultStyle) {
        super(c, attributeSet, defaultStyle);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(c).inflate(R.layout.message_twoline_text_view, this);

        // Child lookups are skipped in the layout editor, so the fields stay null there.
        if (!isInEditMode()) {
            labelView = (TextView) ViewUtils.findChildView(this, R.id.label);
            firstLineView = (TextView) ViewUtils.findChildView(this, R.id.first_line_text);
            secondLineView = (TextView) ViewUtils.findChildView(this, R.id.second_line_text);
        }
    }

    public void showToLabel() {
        labelView.setBackgroundResource(R.drawable.message_list_item_to_background);
        labelView.setText(R.string.message_header_to);
        labelView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    public void showCcLabel() {
        labelView.setBackgroundResource(R.drawable.message_list_item_cc_background);
        labelView.setText(R.string.message_header_cc);
        labelView.setTextColor(ContextCompat.getColor(getContext(), R.color.recipient_gray));
    }

    public void setLabelVisible(boolean visible) {
        ViewUtils.setVisibilityIfChanged(labelView, ViewUtils.visibilityOf(visible));
    }

    public void setTextColor(int color) {
        firstLineView.setTextColor(color);
        secondLineView.setTextColor(color);
    }

    public void applyTextStyle() {
        ReaderTextSizer textSizer = ReaderTextSizer.getInstance();
        textSizer.applyTimeSize(firstLineView);
        textSizer.applyTimeSize(secondLineView);
    }

    public void setTextSize(int sizeInPx) {
        firstLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeInPx);
        secondLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeInPx);
    }

    public String getText() {
        // Concatenates both lines; after a split this gives back the full text.
        return firstLineView.getText().toString() + secondLineView.getText().toString();
    }

    public void setText(CharSequence text) {
        // The second line is made visible on every call, even when the text fits on one line.
        ViewUtils.setVisibilityIfChanged(secondLineView, ViewUtils.visibilityOf(true));

        if (text == null) {
            text = "";
        }
        final CharSequence t = text;
        // Runs before the next draw, once firstLineView has been measured. Removing the listener
        // first means each call splits only once.
        ViewUtils.runOnPreDraw(firstLineView, new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                firstLineView.getViewTreeObserver().removeOnPreDrawListener(this);
                CharSequence part1, part2;
                int fittingLength = measureFittingLength(firstLineView, t);
                // Everything fits: the whole text goes on line one and the second line is cleared.
                if (fittingLength == t.length()) {
                    firstLineView.setText(t);
                    secondLineView.setText("");
                } else {
                    // The break moves only when the cut falls between two ASCII letters and more
                    // than two characters fit.
                    if (fittingLength > 2 && isAsciiLetter(t.charAt(fittingLength - 1)) &&
                            fittingLength < t.length() && isAsciiLetter(t.charAt(fittingLength))) {
                        // Example: "Hello World" with 8 fitting characters would cut "Hello
                        // Wo|rld". The scan from index 6 stops at the space at 5, breakPointer
                        // becomes 6, and the lines are "Hello " and "World".
                        int breakPointer = fittingLength - 2;
                        while (breakPointer >= 0 && isAsciiLetter(t.charAt(breakPointer))) {
                            breakPointer--;
                        }
                        // If letters run back to index 0, the text is one long word, so it is cut
                        // at the fitting length instead.
                        if (++breakPointer != 0) {// if breakPointer is 0, break directly.
                            part1 = t.subSequence(0, breakPointer);
                            part2 = t.subSequence(breakPointer, t.length());
                        } else {
                            part1 = t.subSequence(0, fittingLength);
                            part2 = t.subSequence(fittingLength, t.length());
                        }
                    } else {
                        part1 = t.subSequence(0, fittingLength);
                        part2 = t.subSequence(fittingLength, t.length());
                    }
                    firstLineView.setText(part1);
                    secondLineView.setText(part2);
                }

                return true;
            }
        });
        // Sets the full text now so the view has content to lay out; the pre-draw callback then
        // replaces it with the split.
        firstLineView.setText(text);
    }

    private int measureFittingLength(TextView view, CharSequence text) {
        // Returns 0 for null or empty text.
        int length = 0;
        if (!TextUtils.isEmpty(text)) {
            final TextPaint paint = view.getPaint();
            final int viewWidth = view.getMeasuredWidth();
            float currentWidth = 0;
            for (; length < text.length(); length++) {
                // Adds widths one character at a time and returns the count before the first that
                // overflows: with width 100 and 12 px characters, the ninth brings the total to
                // 108, so 8 is returned.
                currentWidth += paint.measureText(text, length, length + 1);
                if (currentWidth > viewWidth) {
                    return length;
                }
            }
        }

        return length;
    }

    /**
     * Only a-z and A-Z count; digits and non-ASCII letters stop the word scan and allow a break
     * there.
     */
    private boolean isAsciiLetter(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }
}
