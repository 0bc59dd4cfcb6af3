/*
 * Shows the conversation subject at the top of the reader as selectable text, sized and padded by
 * ReaderTextSizer when inflated. A ConversationHeaderItem bound through onItem supplies the
 * subject, which onItemChanged rereads. The view writes its laid-out height back into that item.
 */
package com.eldaren.email.ui.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.reader.block.BaseItem;
import com.eldaren.email.ui.reader.block.ConversationHeaderItem;

public class ConversationHeaderView extends LinearLayout implements TypedItemCallback<ConversationHeaderItem> {

    private TextView subjectView;
    private ConversationHeaderItem conversation;

    public ConversationHeaderView(Context context) {
        this(context, null);
    }

    public ConversationHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConversationHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (conversation != null) {
            ((BaseItem) conversation).setPosition(getHeight());
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        subjectView = (TextView) findViewById(R.id.conversation_subject);
        ReaderTextSizer sizer = ReaderTextSizer.getInstance();
        sizer.applyBodyPadding(this);
        sizer.applyBodyTextSize(subjectView);
        subjectView.setTextIsSelectable(true);
    }

    @Override
    public void onItem(ConversationHeaderItem item) {
        conversation = item;
        subjectView.setText(conversation.getSubject());
    }

    @Override
    public void onItemChanged() {
        // Requires an earlier onItem call; with no item bound, this dereferences null.
        subjectView.setText(conversation.getSubject());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claims every touch that reaches this view, so none is passed up to the parent's own
        // touch handling.
        return true;
    }

}
