/*
 * Shows a header whose main text, the subject or a status label chosen by messageState, is spread
 * over two TextViews. setMultiLineText first puts the whole text on the second line and, at the
 * next pre-draw, measures how much of it fits there. If all of it fits, the first line is hidden;
 * otherwise preDrawListener cuts the text at the first line's width and gives the rest to the
 * second line. Both steps read the shared text field and need views that have already been
 * measured.
 */
package com.eldaren.email.ui.reader.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.sync.model.MessageItem;

import java.text.SimpleDateFormat;

public class MessageHeaderUnsubView extends MessageHeaderView3 {

    /**
     * Top line, filled only when the text does not fit on the second line alone.
     */
    private TextView firstLineView;
    private TextView secondLineView;

    public MessageHeaderUnsubView(Context context) {
        this(context, null);
    }

    public MessageHeaderUnsubView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageHeaderUnsubView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Views are looked up and sized only outside the layout editor, so both line fields stay
        // null there.
        if(!isInEditMode()) {
            firstLineView = (TextView) ViewUtils.findChildView(this, R.id.header_first_line);
            secondLineView = (TextView) ViewUtils.findChildView(this, R.id.header_second_line);
            setOnClickListener(this);
            setupLabels();
        }
    }

    private void setupLabels() {
        ReaderTextSizer textSizer = ReaderTextSizer.getInstance();
        textSizer.applyHeaderSize(firstLineView);
        textSizer.applyHeaderSize(secondLineView);
        textSizer.applyLabelSize((TextView) ViewUtils.findChildView(this, R.id.time_label));
        textSizer.applyLabelSize(timeView);
    }

    @Override
    protected int getViewId() {
        return R.layout.message_header_unsub_view;
    }

    @Override
    public void onBind(MessageItem message) {
        // A true result stores the subject, forces a state refresh and rewrites the time; false
        // only calls refreshState.
        if (bindMessage(message)) {
            // The subject is stored in text. preDrawListener splits the value that
            // setMultiLineText shows across both lines.
            text = message.getSubject();
            forceRefreshState();
            timeView.setText(ViewUtils.formatDate(getContext(), this.message.getTimestamp(), true));
        } else {
            refreshState();
        }
    }


    @Override
    public void onStateChanged() {
        updateButtonVisibility(messageState);
        // Received and state-4 messages show the subject, or the empty-subject string when it is
        // blank after trimming; states 1, 2 and 5 show status labels in accent colors, and any
        // other state keeps the previous text.
        if (messageState == 0 ||
                messageState == 4) {
            if (TextUtils.isEmpty(message.getSubject().trim())) {
                setMultiLineText(getContext().getResources().getText(
                        R.string.conversation_empty_subject));
            } else {
                setMultiLineText(message.getSubject());
            }
            setTextColor(ThemeColors.getPrimaryTextColor());
        } else if (messageState == 1) {
            setMultiLineText(getContext().getResources().getText(
                    R.string.message_header_draft));
            setTextColor(ContextCompat.getColor(getContext(), R.color.draft_orange));
        } else if (messageState == 2) {
            setMultiLineText(getContext().getResources().getText(
                    R.string.message_header_sending));
            setTextColor(ContextCompat.getColor(getContext(), R.color.text_highlight));
        } else if (messageState == 5) {
            // Same pattern as the collapsed header: two-digit year, month, day and 24-hour time in
            // the app locale, inserted into compose_scheduled_hint.
            SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm",
                    AppRuntime.getLocale());
            setMultiLineText(String.format(getResources().getString(R.string.compose_scheduled_hint),
                    format.format(message.getScheduledTime())));
            setTextColor(ContextCompat.getColor(getContext(), R.color.text_highlight));
        }
        updateImportance();
    }

    /**
     * One color goes to both lines, so split text keeps a single color.
     */
    public void setTextColor(int color) {
        firstLineView.setTextColor(color);
        secondLineView.setTextColor(color);
    }

    /**
     * The value the two-line split works on. setText updates it, and setMultiLineText sets it
     * before the split runs.
     */
    private CharSequence text;
    public void setText(CharSequence text) {
        this.text = text;
        setMultiLineText(text);
    }

    private void setMultiLineText(CharSequence text) {
        // Null becomes an empty string, for which measureFirstLineLength returns 0, equal to the
        // length, so the first line is hidden.
        if (text == null) {
            text = "";
        }
        final CharSequence value = text;
        // Registered before setText so it runs at the next pre-draw, after layout has measured the
        // second line; it removes itself so it runs once per call, and returns true so the frame
        // still draws.
        ViewUtils.runOnPreDraw(secondLineView, new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                secondLineView.getViewTreeObserver().removeOnPreDrawListener(this);
                int secondLineLength = value.length();
                // Measured against the second line's width: e.g. a 20-character text with all 20
                // characters fitting stays on one line and hides the first line.
                int firstLineLength = measureFirstLineLength(secondLineView, value);
                if (firstLineLength == secondLineLength) {
                    firstLineView.setText("");
                    firstLineView.setVisibility(GONE);
                } else {
                    firstLineView.setVisibility(VISIBLE);
                    // The value is stored before the split is scheduled, because preDrawListener
                    // reads this field, not the local; a later call replaces it.
                    MessageHeaderUnsubView.this.text = value;
                    ViewUtils.runOnPreDraw(firstLineView, preDrawListener);
                }

                firstLineView.invalidate();
                return true;
            }
        });
        secondLineView.setText(text);
    }


    // Splits the text over both lines, moving an ASCII word cut at the line end to the second line.
    private ViewTreeObserver.OnPreDrawListener preDrawListener =
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    firstLineView.getViewTreeObserver().removeOnPreDrawListener(this);
                    CharSequence firstText;
                    CharSequence secondText;
                    // The fit count is taken this time on the first line's own width.
                    int length = measureFirstLineLength(firstLineView, text);
                    // The plain cut is kept when it does not split an ASCII word: a fit of 2 or
                    // fewer characters, a non-letter just before or at the cut, or text that fits
                    // entirely.
                    if (length <= 2 ||
                            !isAsciiLetter(text.charAt(length - 1)) ||
                            length >= text.length() ||
                            !isAsciiLetter(text.charAt(length))) {

                        firstText = text.subSequence(0, length);
                        secondText = text.subSequence(length, text.length());
                    } else {
                        // The cut falls inside an ASCII word, so this scans back to the last
                        // non-letter and moves the whole word down; e.g. "Hello world" with 8
                        // fitting characters stops at the space at index 5 and splits into "Hello
                        // " and "world".
                        int ptx = length - 2;
                        while (ptx >= 0 && isAsciiLetter(text.charAt(ptx))) {
                            ptx--;
                        }
                        if (ptx + 1 != 0) {
                            firstText = text.subSequence(0, ptx + 1);
                            secondText = text.subSequence(ptx + 1, text.length());
                        } else {
                            firstText = text.subSequence(0, length);
                            secondText = text.subSequence(length, text.length());
                        }
                    }
                    firstLineView.setText(firstText);
                    secondLineView.setText(secondText);
                    return true;
                }
            };

    // Returns how many leading characters fit into the view's measured width.
    private int measureFirstLineLength(TextView secondLineView, CharSequence text) {
        // Null or empty text reports 0 fitting characters.
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        TextPaint paint = secondLineView.getPaint();
        int maxWidth = secondLineView.getMeasuredWidth();

        // Widths are summed one character at a time, and the first character counts even if it
        // alone is wider than the view; with 10-pixel characters and a 35-pixel width, the fourth
        // character makes 40 > 35 and 3 is returned.
        float width = paint.measureText(text, 0, 1);
        int length = 1;
        while (length < text.length()) {
            width += paint.measureText(text, length, length + 1);
            if (width > maxWidth) {
                return length;
            }
            ++length;
        }
        // Every character fitted, so the full length comes back, which callers read as needing no
        // split.
        return length;
    }

    /**
     * Only A-Z and a-z count as word characters; digits, accented letters and CJK characters never
     * trigger the word move.
     */
    private boolean isAsciiLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}
