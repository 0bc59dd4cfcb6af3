/*
 * Renders one message of a conversation as a collapsed row: its header, a two-line snippet with an
 * optional to/cc label, a column of status icons and a border coloured by state. onItem binds a
 * MessageItem, registers this view as its listener and draws it without animation. Later changes
 * reported by the item come back through onItemChanged, which redraws with animation. refreshViews
 * decides which icons show, stacks their bottom margins and slides the snippet when the item's
 * expanded state no longer matches the icon column. A tap hands the bound item to a
 * MessageSnippetDelegate.
 */
package com.eldaren.email.ui.reader.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.device.AppSettings;
import android.animation.AnimatorListenerAdapter;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.reader.block.BaseItem;
import com.eldaren.email.ui.reader.block.MessageItem;
import com.eldaren.email.widget.MessageTwoLineTextView;

public class MessageSnippetView extends LinearLayout implements View.OnClickListener,
    MessageItem.MessageItemListener, TypedItemCallback<MessageItem>, MessageHeaderView2.HeaderDelegate {
    /**
     * Receives the bound item when the row is tapped; the row does nothing on a tap until a
     * delegate is set.
     */
    public interface MessageSnippetDelegate {
        void onItemClicked(MessageItem item);
    }

    /**
     * Bottom margins for the first and second visible icon, shared by every instance and read from
     * resources by a constructor running outside the layout editor; zero means not read yet.
     */
    private static int topFlagBottomMargin;
    private static int midFlagBottomMargin;
    protected View iconsContainer;
    private View snippetContainer;
    private View overallView;
    private MessageSnippetDelegate delegate;
    private MessageTwoLineTextView snippetText;
    private MessageHeaderSnippetView headerView;
    private MessageItem messageItem;
    private View flagsView;
    private ImageView unreadFlag;
    private ImageView starFlag;
    private ImageView encryptedFlag;
    private BorderView borderView;

    public MessageSnippetView(Context context) {
        this(context, null);
    }

    public MessageSnippetView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageSnippetView(Context context, AttributeSet attrs,
        int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            if (topFlagBottomMargin == 0) {
                topFlagBottomMargin = context.getResources().getDimensionPixelSize(R.dimen.top_flag_view_bottom);
            }
            if (midFlagBottomMargin == 0) {
                midFlagBottomMargin = context.getResources().getDimensionPixelSize(R.dimen.mid_flag_view_bottom);
            }
        }
    }

    public void setMessageSnippetViewDelegate(MessageSnippetDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * After each layout, stores this view's height on the bound item through BaseItem.setPosition.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        ((BaseItem)messageItem).setPosition(getHeight());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        snippetContainer = ViewUtils.findChildView(this, R.id.snippet_container);

        snippetText = ViewUtils.findChildView(this, R.id.snippet);
        snippetText.setTextColor(ThemeColors.getSecondaryTextColor());
        snippetText.applyTextStyle();
        headerView = ViewUtils.findChildView(this, R.id.header);

        flagsView = ViewUtils.findChildView(this, R.id.flags);
        unreadFlag = ViewUtils.findChildView(this, R.id.unread_flag);
        unreadFlag.setImageLevel(0);
        starFlag = ViewUtils.findChildView(this, R.id.star_flag);
        encryptedFlag = ViewUtils.findChildView(this, R.id.encrypted_flag);
        headerView.setHeaderDelegate(this);

        iconsContainer = ViewUtils.findOptionalView(this, R.id.icons_container);

        borderView = ViewUtils.findChildView(this, R.id.snippet_border);
        overallView = ViewUtils.findChildView(this, R.id.snippet_overall);
        ReaderTextSizer sizer = ReaderTextSizer.getInstance();
        sizer.applyBodyPaddingSmall(overallView);
        sizer.applyAvatarSize(unreadFlag);
        sizer.applyAvatarSize(starFlag);
        sizer.applyAvatarSize(encryptedFlag);
        setOnClickListener(this);
    }

    @Override
    public void onItem(MessageItem item) {
        if (messageItem != null) {
            messageItem.removeListener(this);
        }
        messageItem = item;
        messageItem.addListener(this);
        headerView.onBind(item.getThread());
        // With the to/cc setting on, a flagged item shows the to label and otherwise an important
        // one shows the cc label; flagged wins when both hold, and with the setting off the label
        // is hidden.
        boolean showToCcLabelEnable = AppSettings.getInstance().isShowToCcIcon();
        if (showToCcLabelEnable && messageItem.isFlagged()) {
            snippetText.showToLabel();
            snippetText.setLabelVisible(true);
        } else if (showToCcLabelEnable && messageItem.isImportant()) {
            snippetText.showCcLabel();
            snippetText.setLabelVisible(true);
        } else {
            snippetText.setLabelVisible(false);
        }
        // The first draw of a newly bound item runs without animation.
        refreshViews(false);
    }

    @Override
    public void onItemChanged() {
        // Changes reported by the item redraw with animation, so an expand or collapse slides the
        // snippet.
        refreshViews(true);
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Redraws snippet text, icons, margins and border from the bound item; animate only affects
     * the icon column slide.
     */
    public void refreshViews(boolean animate) {
        snippetText.setText(messageItem.getSnippet());

        // The slide runs only when the item's expanded state differs from the icon column's
        // current visibility, so repeated refreshes with no state change do not restart it.
        if (messageItem.isExpanded() != (flagsView.getVisibility() == View.VISIBLE)) {
            animateFlagVisibility(messageItem.isExpanded() ? View.VISIBLE : View.GONE, animate);
        }

        // Visible flags are stacked: the first gets the top margin, the second the middle one
        View topView = null;
        View midView = null;
        View bottomView = null;
        // The unread icon shows only when the item has no attachments; it then fills both the top
        // and the bottom slot.
        if (messageItem.hasAttachments()) {
            unreadFlag.setVisibility(View.GONE);
        } else {
            unreadFlag.setVisibility(View.VISIBLE);
            topView = unreadFlag;
            bottomView = unreadFlag;
        }

        // A body length of -1 hides the star icon; any other value is shown as the icon's drawable
        // level.
        int bodyLength = messageItem.getBodyLength();
        if (bodyLength != -1) {
            starFlag.setVisibility(View.VISIBLE);
            ViewUtils.setDrawableLevel(starFlag, bodyLength);
            if (topView == null) {
                topView = starFlag;
            } else {
                midView = starFlag;
            }
        } else {
            starFlag.setVisibility(View.GONE);
        }

        // The signed icon takes the first free slot among top and middle, else the bottom. Example
        // with all three icons: unread gets topFlagBottomMargin, star gets midFlagBottomMargin and
        // the signed icon gets 0.
        if (messageItem.isSigned()) {
            encryptedFlag.setVisibility(View.VISIBLE);
            if (topView == null) {
                topView = encryptedFlag;
            } else if (midView == null) {
                midView = encryptedFlag;
            } else {
                bottomView = encryptedFlag;
            }
        } else {
            encryptedFlag.setVisibility(View.GONE);
        }
        // Margins are applied top, middle, bottom in that order, so a view held in two slots keeps
        // the later one; with only the unread icon shown, its bottom margin ends at 0.
        if (topView != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topView.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin,
                params.rightMargin, topFlagBottomMargin);
            topView.setLayoutParams(params);
        }
        if (midView != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) midView.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin,
                params.rightMargin, midFlagBottomMargin);
            midView.setLayoutParams(params);
        }
        if (bottomView != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomView.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin,
                params.rightMargin, 0);
            bottomView.setLayoutParams(params);
        }
            // The border colour follows the item's state on every refresh.
            borderView.setBorderState(messageItem.getState());
    }

    /**
     * Without animation the icon column switches at once. With it, the icon container goes
     * transparent, the snippet container slides one flag width (left when hiding, right when
     * showing) over 300 ms, then snaps back as the column takes its new visibility, and the icons
     * fade in over another 300 ms, about 600 ms in all.
     */
    private void animateFlagVisibility(final int visibility, boolean animate) {
        if (!animate) {
            flagsView.setVisibility(visibility);
            return;
        }

        int flagSize = getResources().getDimensionPixelSize(R.dimen.reader_flag_size);
        iconsContainer.setAlpha(0F);
        ObjectAnimator animator = ObjectAnimator.ofFloat(snippetContainer,
            "translationX", 0, visibility == View.GONE ? -flagSize : flagSize);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                snippetContainer.setTranslationX(0);
                flagsView.setVisibility(visibility);
            }
        });
        animator.setDuration(300);

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(iconsContainer, "alpha", 0, 1);
        animator2.setDuration(300);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator2).after(animator);
        animatorSet.start();
    }

    @Override
    public void onClick(View v) {
        // Nothing is tracked or forwarded while no delegate is set.
        if (delegate != null) {
            AnalyticsTracker.trackEvent(getContext(), "reader_expand_collapse_header", "expand_collapsed_snippet");
            delegate.onItemClicked(messageItem);
        }
    }

    @Override
    public boolean isMyAddress(String address) {
        boolean isMe = false;
        if (messageItem.getAccount() instanceof Folder) {
            String addressInFolder = ((Folder)messageItem.getAccount()).getRemoteId();
            isMe = !TextUtils.isEmpty(address) && address.contains(addressInFolder);
        }
        return isMe;
    }

    @Override
    public void onBodyChanged() {

    }

    @Override
    public void onSecurityUpdated(String address, boolean isSecure, int type) {

    }

    @Override
    public boolean isSecureMode() {
        return messageItem.isEncrypted();
    }

    @Override
    public void onAttachmentAdded(EmailSummary email) {

    }

    /**
     * Returns the bound item's underlying message model, or null before any item is bound.
     */
    public com.eldaren.email.sync.model.MessageItem getMessage() {
        return messageItem == null ? null : messageItem.getThread();
    }
}
