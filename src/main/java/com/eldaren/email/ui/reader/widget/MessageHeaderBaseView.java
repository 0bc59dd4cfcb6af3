/*
 * Base class for a message header whose reply, edit, delete and collapse buttons report clicks to
 * a delegate, with button visibility chosen by a numeric message state. The constructor looks up
 * the four buttons and registers this view as their click listener; onClick maps each button id to
 * one delegate call, and records an analytics event for some of them. setMessageHeaderDelegate
 * must be called before any click, because onClick calls the delegate without a null check.
 * Subclasses call updateButtonVisibility when the state changes and can use createShowAnimator to
 * fade the reply and collapse buttons in together.
 */
package com.eldaren.email.ui.reader.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.utils.common.BaseAnimatorListener;
import com.eldaren.email.utils.email.UiUtilities;

public abstract class MessageHeaderBaseView extends MessageHeaderAbsView implements View.OnClickListener{
    /**
     * Callbacks through which the header passes the user's requests to its owner;
     * getContextAccount is not called in this class.
     */
    interface IMessageHeaderViewDelegate{
        void onReplyRequested();
        void onToggleRequested();
        void onDeleteDraftRequested();
        void onEditDraftRequested();
        void onCollapseRequested();
        IBaseAccount getContextAccount();
    }

    protected ImageView replyButton;
    protected ImageView editButton;
    protected ImageView deleteButton;
    protected ImageView collapseButton;

    /**
     * Stays null until setMessageHeaderDelegate runs; every branch of onClick dereferences it.
     */
    protected IMessageHeaderViewDelegate delegate;

    public MessageHeaderBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The four buttons must already be in this view's hierarchy when the super constructor
        // returns, since each one is cast and given a listener straight away.
        replyButton = (ImageView) UiUtilities.findView(this, R.id.reply_button);
        editButton = (ImageView) UiUtilities.findView(this, R.id.edit_button);
        deleteButton = (ImageView) UiUtilities.findView(this, R.id.delete_button);
        collapseButton = (ImageView) UiUtilities.findView(this, R.id.collapse_button);

        replyButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        collapseButton.setOnClickListener(this);
    }

    public void setMessageHeaderDelegate(IMessageHeaderViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The collapse button is never touched here. States 2 and 5 hide all three other buttons,
     * state 1 shows edit and delete only, and any unlisted state hides reply but leaves edit and
     * delete as an earlier call set them.
     */
    protected void updateButtonVisibility(int messageState) {
        switch (messageState) {
            case 0:
            case 4:
                setEditDeleteButtonVisibility(View.GONE);

                // The reply button is only shown in state 0
                setReplyButtonVisibility(messageState != 0 ? View.GONE : View.VISIBLE);
                break;
            case 1:
                setEditDeleteButtonVisibility(View.VISIBLE);
                setReplyButtonVisibility(View.GONE);
                break;
            case 2:
            case 5:
                setEditDeleteButtonVisibility(View.GONE);
                setReplyButtonVisibility(View.GONE);
                break;
            default:
                setReplyButtonVisibility(View.GONE);
                break;

        }
    }

    private void setEditDeleteButtonVisibility(int visibility) {
        editButton.setVisibility(visibility);
        deleteButton.setVisibility(visibility);
    }

    private void setReplyButtonVisibility(int visibility) {
        replyButton.setVisibility(visibility);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.reply_button){
            delegate.onReplyRequested();
        }else if (id == R.id.collapse_button){
            delegate.onToggleRequested();
        }else if (id == R.id.delete_button){
            UmengStatistics.trackEvent(getContext(), "reader_one_mail_ops", "click_delete_draft");
            delegate.onDeleteDraftRequested();
            // Only the header view itself is disabled once the delete request has been passed on.
            setEnabled(false);
        }else if (id == R.id.edit_button){
            UmengStatistics.trackEvent(getContext(), "reader_one_mail_ops", "click_edit_draft");
            delegate.onEditDraftRequested();
        }else{
            UmengStatistics.trackEvent(getContext(), "reader_expand_collapse_header", "collapse_expanded_mail");
            delegate.onCollapseRequested();
        }
    }

    /**
     * The animator is returned unstarted. Both buttons are made INVISIBLE first, so that they do
     * not appear at full alpha before the animation begins.
     */
    public Animator createShowAnimator() {
        replyButton.setVisibility(View.INVISIBLE);
        collapseButton.setVisibility(View.INVISIBLE);

        // A single animator drives both buttons: it sets imageAlpha on the reply button, and the
        // update listener copies each value to the collapse button, so halfway through, both sit
        // near 127.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(replyButton, "imageAlpha", 0, 255);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                collapseButton.setImageAlpha(value);
            }
        });

        alphaAnimator.addListener(new BaseAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility is restored only when the animation actually starts, and by then the
                // alpha is already at or near 0.
                replyButton.setVisibility(View.VISIBLE);
                collapseButton.setVisibility(View.VISIBLE);
            }
        });

        return alphaAnimator;
    }
}
