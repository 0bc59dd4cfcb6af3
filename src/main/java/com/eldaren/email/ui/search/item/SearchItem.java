/*
 * Wraps a message as a list item whose sender name, preview and snippet are returned with the
 * first case-insensitive occurrence of the search query colored.
 */
package com.eldaren.email.ui.search.item;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.ui.list.item.DisplayItem;

public class SearchItem extends DisplayItem {
    public SearchItem(IBaseAccount account, IMessage message, String query, int highlightColor) {
        super(message, message, account, message.getMailbox());
        setHighlight(query, highlightColor);
    }

    public void setHighlight(String query, int color) {
        this.query = query;
        highlightColor = color;
    }

    @Override
    public CharSequence getSenderName() {
        return highlightMatches(super.getSenderName());
    }

    @Override
    public CharSequence getPreview() {
        return highlightMatches(super.getPreview());
    }

    @Override
    public CharSequence getSnippet() {
        return highlightMatches(super.getSnippet());
    }

    /**
     * Scans from the left and stops at the first match. For query "ab" and text "xAbc", i=0 fails
     * and i=1 matches, so characters 1 to 3 get the span. An empty query, empty text or no match
     * returns the text unchanged.
     */
    private CharSequence highlightMatches(CharSequence text) {
        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(text)) {
            String source = text.toString();
            int index = -1;
            for (int i = 0; index < 0 && i + query.length() <= source.length(); i++) {
                if (source.regionMatches(true, i, query, 0, query.length())) {
                    index = i;
                }
            }
            if (index >= 0) {
                int endIndex = index + query.length();
                SpannableString hightlightedText = new SpannableString(text);
                hightlightedText.setSpan(new ForegroundColorSpan(highlightColor), index, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return hightlightedText;
            }
        }
        return text;
    }

    /**
     * Static, so each setHighlight call changes the color for every SearchItem, not only this one.
     */
    private static int highlightColor;
    private String query;
}
