/*
 * Abstract header base that wires four action icons to a MessageHeaderDelegate, sets their
 * visibility from a numeric message state, and supplies a default fade-in animator. Subclasses
 * call updateButtonVisibility from their own state handling and may register the whole header as a
 * click target, because onClick sends any unmatched view id to onCollapse. The delegate must be
 * set before the first click, since onClick calls it without a null check.
 */
package com.eldaren.email.ui.reader.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import android.animation.AnimatorListenerAdapter;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.ui.AnalyticsTracker;

public abstract class MessageHeaderView3 extends MessageHeaderView2 implements View.OnClickListener {

    protected ImageView replyButton;
    protected ImageView editDraftButton;
    protected ImageView deleteDraftButton;
    protected ImageView detailsButton;

    /**
     * Receives every click; null until setMessageHeaderDelegate is called.
     */
    protected MessageHeaderDelegate delegate;

    /**
     * Callbacks for header actions; getContextAccount may return null, which
     * MessageHeaderDetailView handles by passing -1.
     */
    interface MessageHeaderDelegate {
        void onCollapse();
        void onOps();
        void onDetails();
        Container getContextAccount();
        void onDeleteDraft();
        void onEditDraft();
    }

    public MessageHeaderView3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Outside the layout editor the four icons are looked up and all send their clicks to this
        // view's onClick.
        if (!isInEditMode()) {
            replyButton = (ImageView) ViewUtils.findChildView(this, R.id.message_ops);
            editDraftButton = (ImageView) ViewUtils.findChildView(this, R.id.message_header_edit_draft);
            deleteDraftButton = (ImageView) ViewUtils.findChildView(this, R.id.message_header_delete_draft);
            detailsButton = (ImageView) ViewUtils.findChildView(this, R.id.details);

            replyButton.setOnClickListener(this);
            editDraftButton.setOnClickListener(this);
            deleteDraftButton.setOnClickListener(this);
            detailsButton.setOnClickListener(this);
        }
    }

    public void setMessageHeaderDelegate(MessageHeaderDelegate delegate) {
        this.delegate = delegate;
    }

    protected void updateButtonVisibility(int state) {
        // State 0 shows only reply, state 4 hides all three icons this method manages, state 1
        // shows edit and delete instead, and states 2 and 5 hide all three. Any other state hides
        // reply but leaves edit and delete as they were; the details icon is never touched here.
        switch (state) {
            case 0:
            case 4:
                setEditDeleteButtonVisibility(GONE);
                setReplyButtonVisibility(state == 0 ? VISIBLE : GONE);
                break;
            case 1:
                setEditDeleteButtonVisibility(VISIBLE);
                setReplyButtonVisibility(GONE);
                break;
            case 2:
                setEditDeleteButtonVisibility(GONE);
                setReplyButtonVisibility(GONE);
                break;
            case 5:
                setEditDeleteButtonVisibility(GONE);
                setReplyButtonVisibility(GONE);
                break;
            default:
                setReplyButtonVisibility(GONE);
                break;
        }
    }

    private void setEditDeleteButtonVisibility(int visibility) {
        editDraftButton.setVisibility(visibility);
        deleteDraftButton.setVisibility(visibility);
    }

    private void setReplyButtonVisibility(int visibility) {
        replyButton.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Dispatch by view id; anything other than the four icons, such as a header registered by
        // a subclass, collapses the message.
        if (id == R.id.message_ops) {
            delegate.onOps();
        } else if (id == R.id.details) {
            delegate.onDetails();
        } else if (id == R.id.message_header_delete_draft) {
            AnalyticsTracker.trackEvent(getContext(), "reader_one_mail_ops", "click_delete_draft");
            delegate.onDeleteDraft();
            // After the delete request is handed to the delegate, the whole header is disabled.
            setEnabled(false);
        } else if (id == R.id.message_header_edit_draft) {
            AnalyticsTracker.trackEvent(getContext(), "reader_one_mail_ops", "click_edit_draft");
            delegate.onEditDraft();
        } else {
            AnalyticsTracker.trackEvent(getContext(), "reader_expand_collapse_header", "collapse_expanded_mail");
            delegate.onCollapse();
        }
    }

    /**
     * Returns an animator that does wanted animation for MessageHeaderView3
     */
    public Animator createAnimator() {
        // Both icons go invisible as soon as the animator is built and become visible again only
        // in onAnimationStart, so the returned animator must be started.
        replyButton.setVisibility(INVISIBLE);
        detailsButton.setVisibility(INVISIBLE);

        // Animates the reply icon's imageAlpha from 0 to 255; the update listener copies each
        // value to the details icon so both fade together.
        ObjectAnimator animator = ObjectAnimator.ofInt(replyButton, "imageAlpha", 0, 255);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int id = (int) (Integer) animation.getAnimatedValue();
                detailsButton.setImageAlpha(id);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                replyButton.setVisibility(VISIBLE);
                detailsButton.setVisibility(VISIBLE);
            }
        });
        return animator;
    }
}
