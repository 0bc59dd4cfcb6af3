/*
 * Wraps a message as an email-list row for search results, passing sender, subject and snippet
 * through highlightMatch so the first case-insensitive occurrence of the search keyword is
 * colored. The keyword belongs to each item, while the color sits in a static field shared by all
 * instances.
 */
package com.eldaren.email.ui.search.item;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.list.info.EmailListItem;

import org.apache.commons.lang3.StringUtils;

public class HighlightSearchItem extends EmailListItem {
    /**
     * Static, so each call to setHighlight on any instance changes the color that every item uses
     * from then on.
     */
    private static int highlightColor;
    private String keyword;

    public HighlightSearchItem(Container container, MessageItem message, String keyword, int highlightColor) {
        super(message, message, container, message.getMailbox());
        setHighlight(keyword, highlightColor);
    }

    public void setHighlight(String keyword, int highlightColor){
        this.keyword = keyword;
        HighlightSearchItem.highlightColor = highlightColor;
    }

    @Override
    public CharSequence getSenderName() {
        return highlightMatch(super.getSenderName());
    }

    @Override
    public CharSequence getSubjectText() {
        return highlightMatch(super.getSubjectText());
    }

    @Override
    public CharSequence getSnippetText(){
        return highlightMatch(super.getSnippetText());
    }


    /**
     * Returns text unchanged when the keyword or text is empty or there is no match; otherwise
     * returns a SpannableString that colors only the first match. Example: "Weekly Report" with
     * keyword "rep" gives start 7 and end 10.
     */
    private CharSequence highlightMatch(CharSequence text){
        if( !TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(text)){
            int start = StringUtils.indexOfIgnoreCase(text, keyword);
            if(start >= 0){
                int end = start + keyword.length();
                SpannableString result = new SpannableString(text);
                result.setSpan(new ForegroundColorSpan(highlightColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return result;
            }
        }
        return text;
    }
}
