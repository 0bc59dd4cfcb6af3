/*
 * Row view that shows one search suggestion in its child TextView with id suggestion, which it
 * looks up once the layout is inflated.
 */
package com.eldaren.email.ui.search.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;

public class SearchSuggestItemView extends LinearLayout {
    private TextView suggestionView;

    public SearchSuggestItemView(Context context) {
        this(context, null);
    }

    public SearchSuggestItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchSuggestItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Done here because child views exist only after inflation; calling setSuggestion before
        // this point would hit a null suggestionView.
        suggestionView = (TextView) ViewUtils.findChildView(this, R.id.suggestion);
    }

    public void setSuggestion(final String suggestion){
        suggestionView.setText(suggestion);
    }
}
