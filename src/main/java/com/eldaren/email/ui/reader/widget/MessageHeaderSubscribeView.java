/*
 * Shows either a subscribed message's subject or a state message, split across two text views so
 * that the text wraps at a word boundary. setMultiLineText puts the full text in primaryView, then
 * on the next pre-draw measures how much of it fits on one line. If all of it fits, the overflow
 * view is hidden; otherwise the overflow view's own pre-draw listener puts the leading part that
 * fits its width into overflowView and the rest into primaryView. Both listeners read the shared
 * text field, and the second is only registered by the first.
 */
package com.eldaren.email.ui.reader.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.ResizableTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class MessageHeaderSubscribeView extends MessageHeaderBaseView{

    /**
     * Receives the leading part of the text, and is hidden when primaryView can hold all of it.
     */
    ResizableTextView overflowView;
    ResizableTextView primaryView;

    public MessageHeaderSubscribeView(Context context) {
        this(context, null);
    }

    public MessageHeaderSubscribeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageHeaderSubscribeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        overflowView = (ResizableTextView) UiUtilities.findView(this, R.id.subscribe_subject_overflow);
        primaryView = (ResizableTextView) UiUtilities.findView(this, R.id.subscribe_subject_primary);
        setOnClickListener(this);
    }

    @Override
    protected int getViewId() {
        return R.layout.reader_message_header_subscribe;
    }

    @Override
    public void bindMessage(IMessage message) {
        // When setMessageIfChanged reports no change, only the state-based refresh runs; a new
        // message resets the subject, forces a refresh and reformats the date from this.message.
        if (!setMessageIfChanged(message)){
            refreshIfStateChanged();
        }else{
            text = message.getSubject();
            forceRefresh();
            dateView.setText(UiUtilities.formatDateRange(getContext(), this.message.getTimestamp(), true));
        }
    }

    @Override
    public void refreshViews() {
        updateButtonVisibility(messageState);

        // States 0 and 4 show the subject
        if (messageState == 0
                || messageState == 4){
            // getSubject must not return null here, because trim is called on it before the
            // emptiness test.
            if (TextUtils.isEmpty(message.getSubject().trim())){
                setMultiLineText(getContext().getResources().getText(R.string.reader_message_no_subject));
            }else{
                setMultiLineText(message.getSubject());
            }
            setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
        }else{
            if (messageState == 1){
                setMultiLineText(getContext().getResources().getText(R.string.reader_message_state_privacy));
                setTextColor(ContextCompat.getColor(getContext(), R.color.error_color));
            }else if (messageState == 2){
                setMultiLineText(getContext().getResources().getText(R.string.reader_message_state_failed));
                setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text));
            }else if (messageState == 5){
                // Any state other than 0, 1, 2, 4 or 5 leaves the text and colour from the
                // previous refresh unchanged.
                DateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm", UIEnvironmentUtils.getLocale());
                setMultiLineText(String.format(getResources().getString(R.string.reader_sent_failed_at), dateFormat.format(message.getDateSent())));
                setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text));
            }
        }
    }

    public void setTextColor(int color){
        overflowView.setTextColor(color);
        primaryView.setTextColor(color);
    }
    /**
     * Shared by setMultiLineText and preDrawListener; the listener splits whatever value this
     * holds when it runs.
     */
    CharSequence text;
    public void setText(CharSequence text){
        this.text = text;
        setMultiLineText(text);
    }

    /**
     * A null argument becomes an empty string, so the measurement listener always has text to work
     * with.
     */
    private void setMultiLineText(CharSequence text){

        if(text == null){
            text = "";
        }

        final CharSequence finalText = text;
        this.text = finalText;

        // The listener is registered before setText, so the draw that follows the text change
        // triggers the measurement.
        UiUtilities.addPreDrawListenerWhileAttached(primaryView, new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                // The listener removes itself first, so it runs once for each call to
                // setMultiLineText.
                primaryView.getViewTreeObserver().removeOnPreDrawListener(this);

                int fittedCharacters = measureFittingLength(primaryView, finalText);
                if (fittedCharacters == finalText.length()){
                    overflowView.setText("");
                    overflowView.setVisibility(GONE);
                }else{
                    overflowView.setVisibility(VISIBLE);
                    UiUtilities.addPreDrawListenerWhileAttached(overflowView, preDrawListener);
                }

                overflowView.invalidate();

                return true;
            }
        });

        primaryView.setText(text);
    }

    /**
     * Adds up per-character widths until the total passes the view's measured width, and returns
     * the number of characters before the one that crossed it. For example, with a width of 100
     * and 30 per character, the total reaches 120 at the fourth character, so 3 is returned. Empty
     * text gives 0, text that fits entirely gives its full length, and at least 1 is returned even
     * if the first character alone is too wide.
     */
    private int measureFittingLength(TextView textView, CharSequence text) {
        if (TextUtils.isEmpty(text)){
            return 0;
        }

        int length = 1;
        TextPaint textPaint = textView.getPaint();

        int maxWidth = textView.getMeasuredWidth();
        float width = textPaint.measureText(text, 0, 1);
        for(; length < text.length(); ++length) {
            width += textPaint.measureText(text, length, length + 1);
            if (width > maxWidth) {
                return length;
            }
        }

        return length;
    }

    ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            overflowView.getViewTreeObserver().removeOnPreDrawListener(this);
            int first = measureFittingLength(overflowView, text);
            CharSequence overflowText = null;
            CharSequence primaryText = null;
            // The cut is moved back only when it falls between two ASCII letters. For "Hello
            // world" with first = 8, both 'o' and 'r' are letters, so the scan walks back from
            // index 6 to the space at 5 and lands on second = 6, giving "Hello " and "world".
            if (first > 2
                    && isAsciiLetter(text.charAt(first - 1))
                    && first < text.length()
                    && isAsciiLetter(text.charAt(first))){
                int second = first - 2;
                while(second >= 0){
                    if (!isAsciiLetter(text.charAt(second))){
                        break;
                    }
                    second--;
                }

                second++;

                // If the letter run reaches index 0, the prefix is one long word, so the cut stays
                // at first instead of leaving overflowView empty.
                if (second == 0){
                    overflowText = text.subSequence(0, first);
                    primaryText = text.subSequence(first, text.length());
                }else{
                    overflowText = text.subSequence(0, second);
                    primaryText = text.subSequence(second, text.length());
                }

            }else{
                overflowText = text.subSequence(0, first);
                primaryText = text.subSequence(first, text.length());
            }

            overflowView.setText(overflowText);
            primaryView.setText(primaryText);
            return true;
        }
    };

    /**
     * Only A–Z and a–z count, so digits, punctuation and non-Latin characters all allow a cut
     * beside them.
     */
    private boolean isAsciiLetter(char charactor) {
        return charactor >= 'a' && charactor <= 'z' || charactor >= 'A' && charactor <= 'Z';
    }
}
