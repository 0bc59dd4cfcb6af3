/*
 * Stands for a run of collapsed messages in a conversation as one tappable row. onItem stores the
 * block and draws it: a show-all label, followed by a count when the block's visible count is
 * positive, and a border from the block's state. A tap replaces the label with an expanding
 * message and posts the expansion to the delegate on the view's handler, so it runs after the
 * current event.
 */
package com.eldaren.email.ui.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.reader.block.BaseItem;
import com.eldaren.email.ui.reader.block.SuperCollapsedBlock;

public class SuperCollapsedBlockView extends LinearLayout implements
        View.OnClickListener, TypedItemCallback<SuperCollapsedBlock> {
    public interface SuperCollapsedBlockDelegate {
        void onBlockExpand(SuperCollapsedBlock block);
    }

    private SuperCollapsedBlock item;
    private TextView collapsedText;
    private BorderView borderView;
    private SuperCollapsedBlockDelegate delegate;

    public SuperCollapsedBlockView(Context context) {
        this(context, null);
    }

    public SuperCollapsedBlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setActivated(false);
        setOnClickListener(this);
    }

    public void setSuperCollapsedBlockViewDelegate(
        SuperCollapsedBlockDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) {
            return;
        }
        collapsedText = ViewUtils.findChildView(this,
                R.id.super_collapsed_text);
        borderView = ViewUtils.findChildView(this, R.id.border);
        ReaderTextSizer sizer = ReaderTextSizer.getInstance();
        sizer.applySmallPadding(collapsedText);
        sizer.applyDetailSize(collapsedText);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (isInEditMode()) {
            return;
        }
        ((BaseItem)item).setPosition(getHeight());
    }

    @Override
    public void onItemChanged() {
        String text = getResources().getString(R.string.show_all_messages);
        int unCount = item.getVisibleCount();
        // The count suffix is appended only for a positive visible count; zero leaves the plain
        // label.
        if (unCount > 0) {
            text += getResources().getString(
                    R.string.message_unread_count,unCount);
        }
        collapsedText.setText(text);
        borderView.setBorderState(item.getState());
    }

    @Override
    public void onClick(View v) {
        // The label changes at once even without a delegate; the expand call is posted to a later
        // message-loop turn, after this tap returns.
        TextView text = (TextView) findViewById(R.id.super_collapsed_text);
        text.setText(R.string.expanding_conversation);
        if (delegate != null) {
            getHandler().post(new Runnable() {
                public void run() {
                    AnalyticsTracker.trackEvent(getContext(), "reader_expand_collapse_header", "expand_super_collapsed");
                    delegate.onBlockExpand(item);
                }
            });
        }
    }

	@Override
	public void onItem(SuperCollapsedBlock item) {
        this.item = item;
        onItemChanged();
	}
}
