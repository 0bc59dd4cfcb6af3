/*
 * Renders one row of the message list inside a swipeable layout and turns row clicks and swipe
 * actions into delegate calls. The constructor inflates the row layout and caches its child views.
 * bindItem then stores the item, fills text and badges through updateContent, and runs updateFlags
 * either at once or, while a check animation has set deferUpdate, later from endDeferredUpdate.
 * The fields unreadPending and unreadTransitionPending carry the unread-dot state between
 * setUnreadToTransparent, updateFlags and the layout transition listener. Swipe choices go through
 * performSwipeAction, which logs an analytics event and calls the ItemViewDelegate, so most
 * actions do nothing until setItemViewDelegate has been called.
 */
package com.eldaren.email.ui.list.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.filter.lua.LuaUsedMethod;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.TaskState2;
import com.eldaren.email.d.sort.MessageStates;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.gesture.swipe.SwipeActionView;
import com.eldaren.email.ui.gesture.swipe.SwipeLayout;
import com.eldaren.email.ui.list.ListAction;
import com.eldaren.email.ui.list.info.EmailItemHelper;
import com.eldaren.email.ui.list.info.EmailListItem;
import com.eldaren.email.ui.message.MessageListActions;
import com.eldaren.email.ui.message.MessageListCallbacks;
import com.eldaren.email.ui.share.EvernoteShareController;
import com.eldaren.email.ui.textbinding.EntityUtils;
import com.eldaren.email.ui.writer.ComposeLauncher;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.contact.MeetingTextFormatter;
import com.eldaren.email.helper.FontScaleManager;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.attachment.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click and long-click listener for the swipe surface. The SwipeLayout overrides
 * supply the swipe view, the action view, the action lists for each side and the swipe permission
 * checks.
 */
public class MessageListItemView extends SwipeLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Resource values cached in statics and shared by every row. The zero checks in the
     * constructor read each one from resources only while it is still zero, so normally only the
     * first row pays for the lookup.
     */
    private static float actionWidth;
    private static int checkWidth;
    private static int animationDuration;

    protected SwipeActionView actionView;
    protected ViewGroup swipeView;
    protected ImageView checkView;
    protected TextView firstLineView;
    protected TextView secondLineView;
    protected TextView snippetView;
    protected TextView labelView;
    protected View signatureView;
    protected ImageView importanceView;
    protected View draftView;
    protected TextView timeView;
    protected TextView countView;
    protected TextView mailboxView;
    protected LinearLayout attachmentDetails;
    protected LinearLayout bottomDetails;
    protected LinearLayout rightDetails;
    protected ViewGroup flagsContainer;
    private ImageView readView;
    protected ImageView flagView;
    private ImageView vipView;
    private ImageView encryptedView;
    private ImageView inviteView;
    private ImageView attachmentView;
    private ImageView replyForwardView;
    protected ImageView transparentView;

    protected LayoutTransition layoutTransition;
    /**
     * Font size mode used by the last bind. It is null until the first bindItem, so the first bind
     * always counts as a font change and applies the size metrics.
     */
    protected FontScaleManager.FontSize mode = null;
    protected EmailListItem item;
    /**
     * Check-mark progress. 0 hides the check, 1 to 100 widen it, and values above 100 fade it in
     * at full width, reaching alpha 1 at 200 (see updateCheckView).
     */
    protected int checkAnimationValue = 0;
    private boolean checked;
    /**
     * Set by beginDeferredUpdate. While it is true, bindItem stores its flag update in
     * pendingUpdate instead of running it.
     */
    protected boolean deferUpdate = false;
    /**
     * Set by setUnreadToTransparent(false) and consumed by the next updateFlags. That call resets
     * the unread drawable level to 0, either at once or after the layout transition ends.
     */
    private boolean unreadPending = false;
    /**
     * True while the reset of the unread-dot level waits for the flags container's layout
     * transition to finish.
     */
    private boolean unreadTransitionPending = false;
    private Runnable pendingUpdate;
    private ItemViewDelegate delegate;
    /**
     * Set when the swipe layout closes. flushPendingUpdate rebinds the current item once and
     * clears it.
     */
    private boolean needsRefresh = false;
    private boolean mailboxVisible = false;
    /**
     * Re-posted every second by updateSendStatus while a failed send waits for a retry, so the
     * countdown text keeps ticking. updateContent removes it before each rebind.
     */
    private final Runnable sendStatusRunnable = new Runnable() {
        @Override
        public void run() {
            MessageListItemView.this.updateSendStatus();
        }
    };

    public MessageListItemView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With attachToRoot true, inflate returns this view itself, so every child lookup below
        // searches this row's own hierarchy.
        View root = ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.message_list_item, this, true);

        actionView = (SwipeActionView) ViewUtils.findChildView(root, R.id.item_action_buttons);
        swipeView = (ViewGroup) ViewUtils.findChildView(root, R.id.item_message);
        // Only the swipe surface gets listeners, which is why onClick and onLongClick act only on
        // R.id.item_message.
        swipeView.setOnClickListener(this);
        swipeView.setOnLongClickListener(this);
        checkView = (ImageView) ViewUtils.findChildView(root, R.id.item_check);
        firstLineView = (TextView) ViewUtils.findChildView(root, R.id.first_line_text);
        secondLineView = (TextView) ViewUtils.findChildView(root, R.id.second_line_text);
        snippetView = (TextView) ViewUtils.findChildView(root, R.id.message_snippet);
        labelView = (TextView) ViewUtils.findChildView(root, R.id.label);
        signatureView = ViewUtils.findChildView(root, R.id.item_signature);
        importanceView = (ImageView) ViewUtils.findChildView(root, R.id.item_importance);
        draftView = ViewUtils.findChildView(root, R.id.item_draft);
        timeView = (TextView) ViewUtils.findChildView(root, R.id.item_time);
        countView = (TextView) ViewUtils.findChildView(root, R.id.item_count);
        mailboxView = (TextView) ViewUtils.findChildView(root, R.id.item_mailbox);
        attachmentDetails = (LinearLayout) ViewUtils.findChildView(root, R.id.item_attachment_details);
        bottomDetails = (LinearLayout) ViewUtils.findChildView(root, R.id.item_bottom_details);
        rightDetails = (LinearLayout) ViewUtils.findChildView(root, R.id.item_right_details);
        flagsContainer = (ViewGroup) ViewUtils.findChildView(root, R.id.item_flags);
        readView = (ImageView) ViewUtils.findChildView(root, R.id.item_unread);
        flagView = (ImageView) ViewUtils.findChildView(root, R.id.item_flag);
        vipView = (ImageView) ViewUtils.findChildView(root, R.id.item_vip);
        encryptedView = (ImageView) ViewUtils.findChildView(root, R.id.item_encrypted);
        inviteView = (ImageView) ViewUtils.findChildView(root, R.id.item_invite);
        attachmentView = (ImageView) ViewUtils.findChildView(root, R.id.item_attachment);
        replyForwardView = (ImageView) ViewUtils.findChildView(root, R.id.item_reply_forward);
        transparentView = (ImageView) ViewUtils.findChildView(root, R.id.item_transparent);
        transparentView.setVisibility(View.INVISIBLE);

        // This transition is attached to flagsContainer only while a rebind of the same item
        // should animate its badges. updateFlags installs it, and the listener below removes it.
        layoutTransition = new LayoutTransition();
        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {

            }

            @Override
            public void endTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {
                // Detaches the transition once nothing is still running. Without this, later badge
                // changes, including those from binding a different item, would keep animating.
                if(!MessageListItemView.this.layoutTransition.isRunning()){
                    flagsContainer.setLayoutTransition(null);
                }
                // Completes a deferred unread reset. updateFlags chose to wait for the animation
                // instead of changing the drawable level in the middle of the transition.
                if(unreadTransitionPending) {
                    readView.getDrawable().setLevel(0);
                    unreadTransitionPending = false;
                }
            }
        });

        if(actionWidth == 0) {
            actionWidth = getResources().getDimension(R.dimen.message_list_item_action_width);
        }

        if(checkWidth == 0) {
            checkWidth = getResources().getDimensionPixelSize(R.dimen.message_item_check_width_with_padding);
        }

        if(animationDuration == 0) {
            animationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        }
    }

    public void setItemViewDelegate(final ItemViewDelegate itemDelegate) {
        this.delegate = itemDelegate;
    }

    /**
     * Binds the item and returns whether it is the same entry as the one bound before, as judged
     * by isSameEntry. changed is true only when both the old and new items exist and their ids
     * differ. For example, binding id 9 after id 7 gives changed true, so updateFlags drops the
     * transition and shows the new badges without animating from the old row's state. Rebinding id
     * 7, or a first bind, gives changed false and an animated flag update.
     */
    public boolean bindItem(EmailListItem item) {
        cancelAnimations();

        final boolean changed = this.item != null && item != null && !item.getId().equals(this.item.getId());
        final boolean sameEntry = this.item != null && this.item.isSameEntry(item);
        Runnable update = new Runnable() {
            @Override
            public void run() {
                updateFlags(changed);
            }
        };
        this.item = item;
        ListItemDimens dimens = ListItemDimens.getInstance();
        FontScaleManager.FontSize mode = dimens.getFontSize();
        // Compares the mode with the previous one by reference. A difference makes updateContent
        // call registerViews, so sizes match the new font setting.
        boolean fontChanged = mode != this.mode;
        this.mode = mode;
        updateContent(fontChanged);
        // Subclasses that implement VoiceContainerHolder or ReducibleItem get their extra
        // containers refreshed here. In SIMPLIFY mode those containers are hidden instead.
        if(this instanceof VoiceContainerHolder) {
            View voiceContainer = ((VoiceContainerHolder)this).getVoiceContainer();
            if(voiceContainer != null) {
                if(!mode.equals(FontScaleManager.FontSize.SIMPLIFY)) {
                    ((VoiceContainerHolder)this).updateVoiceState();
                }else {
                    voiceContainer.setVisibility(GONE);
                }
            }
        }

        if(this instanceof ReducibleItem) {
            List<? extends View> views = ((ReducibleItem)this).getReducibleContainer();
            if(views != null) {
                if(!mode.equals(FontScaleManager.FontSize.SIMPLIFY)) {
                    ((ReducibleItem)this).bindContent(changed, fontChanged);
                }else {
                    for(View v : views) {
                        v.setVisibility(GONE);
                    }
                }
            }
        }
        // While the check animation runs, the flag update waits for endDeferredUpdate()
        if(deferUpdate) {
            pendingUpdate = update;
        }else {
            update.run();
        }
        // Clearing the flag here means a close() that happened before this bind no longer forces a
        // second bind in flushPendingUpdate.
        needsRefresh = false;
        return sameEntry;
    }

    /**
     * Rebinds the same item only if the row was closed since the last bind. bindItem clears the
     * flag again, so a second call does nothing.
     */
    public void flushPendingUpdate() {
        if(needsRefresh) {
            needsRefresh = false;
            bindItem(item);
        }
    }

    @Override
    public void close() {
        super.close();
        // Marks the row stale on close, so the next flushPendingUpdate rebinds it.
        needsRefresh = true;
    }

    /**
     * Refreshes every text and indicator except the flag icons, which updateFlags handles.
     * metricsChanged is true when the font mode differs from the last bind, and it makes this
     * method reapply sizes at the end.
     */
    protected void updateContent(boolean metricsChanged) {
        updateCheckView();

        // The subject-first setting swaps which line shows the subject and which shows the sender.
        final boolean swap = AppSettings.getInstance().isShowSubjectFirstLine();
        if(swap) {
            setSubjectText(firstLineView);
            setSenderText(secondLineView);
            secondLineView.setText(item.getSenderName());
        }else {
            setSubjectText(secondLineView);
            setSenderText(firstLineView);
        }
        resetPosition();

        // The To/Cc label appears only when the sender is on the first line and the setting is on.
        // When an item is both important and outbound, the important branch wins.
        final boolean showToCc = !swap && AppSettings.getInstance().isShowToCcIcon();
        if(showToCc && item.isImportant()) {
            labelView.setBackgroundResource(R.drawable.message_list_item_to_background);
            labelView.setText(R.string.message_header_to);
            labelView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            labelView.setVisibility(VISIBLE);
        }else if(showToCc && item.isOutbound()) {
            labelView.setBackgroundResource(R.drawable.message_list_item_cc_background);
            labelView.setText(R.string.message_header_cc);
            labelView.setTextColor(ContextCompat.getColor(getContext(), R.color.recipient_gray));
            labelView.setVisibility(VISIBLE);
        }else {
            labelView.setVisibility(GONE);
        }

        // Removes any pending send-status tick left from a previous binding, so a recycled row
        // doesn't keep rewriting its time text for another message. Outbox items restart the tick
        // through updateSendStatus.
        AppRuntime.getHandler().removeCallbacks(sendStatusRunnable);
        if(item.getMailbox() != null && item.getMailbox().isOutbox()) {
            updateSendStatus();
        } else {
            timeView.setText(ListItemHelper.formatMessageTime(item.getReceivedTime()));
        }
        ViewUtils.setVisibilityIfChanged(signatureView, ViewUtils.visibilityOf(ListItemHelper.hasSignature(item)));
        // Importance 1 hides the icon, 0 shows the low icon, and any other value shows the high
        // icon; for example, 2 shows ic_importance_high.
        int importance = item.getMessage().getImportance();
        if(importance == 1) {
            ViewUtils.setVisibilityIfChanged(importanceView, GONE);
        }else {
            ViewUtils.setVisibilityIfChanged(importanceView, VISIBLE);
            if(importance == 0) {
                importanceView.setImageResource(R.drawable.ic_importance_low);
            }else{
                importanceView.setImageResource(R.drawable.ic_importance_high);
            }
        }

        if(item.getMessage().isDraft()) {
            draftView.setVisibility(VISIBLE);
        }else {
            draftView.setVisibility(GONE);
        }
        // The mailbox tag appears only after setShowMailboxView(true), and never on drafts. Search
        // and deleted-items mailboxes show a fixed resource string with their own colours instead
        // of the mailbox name.
        if(mailboxVisible) {
            if(item.getMessage().isDraft()) {
                mailboxView.setVisibility(GONE);
            }else {
                mailboxView.setVisibility(VISIBLE);
                String displayMailboxName = item.getMailbox().getName();
                if(item.getMailbox().isSearchMailbox()) {
                    mailboxView.setBackgroundResource(R.drawable.search_list_item_mailbox_from_server_background);
                    mailboxView.setTextColor(ContextCompat.getColor(getContext(), R.color.search_item_mailbox_from_server_bg_and_font_color));
                    displayMailboxName = getResources().getString(R.string.search_item_mailbox_from_server);
                }else if(item.getMailbox().isDeletedItems()) {
                    mailboxView.setBackgroundResource(R.drawable.search_list_item_mailbox_from_attachment_background);
                    mailboxView.setTextColor(ContextCompat.getColor(getContext(), R.color.search_item_mailbox_from_attachment_bg_and_font_color));
                    displayMailboxName = getResources().getString(R.string.search_item_mailbox_from_attachment);
                }else {
                    mailboxView.setBackgroundResource(R.drawable.search_list_item_mailbox_background);
                    mailboxView.setTextColor(ContextCompat.getColor(getContext(), R.color.search_item_mailbox_bg_and_font_color));
                }
                mailboxView.setText(displayMailboxName);
            }
        }else {
            mailboxView.setVisibility(GONE);
        }
        // A conversation shows its count badge only when the count is above 1. For example, a
        // count of 1 hides the badge, although its text is still set to "1".
        if(item.isConversation()) {
            ViewUtils.setVisibilityIfChanged(countView, ViewUtils.visibilityOf(item.getCount() > 1));
            countView.setText(String.valueOf(item.getCount()));
        }else {
            ViewUtils.setVisibilityIfChanged(countView, ViewUtils.visibilityOf(false));
        }

        if(metricsChanged) {
            registerViews();
        }
    }

    /**
     * When changed is false (same item or first bind), this installs the transition so badge
     * visibility changes animate; when it is true, the transition is removed. It runs either
     * straight from bindItem or later from endDeferredUpdate.
     */
    protected void updateFlags(boolean changed) {
        boolean animated;
        if (!changed) {
            if(flagsContainer.getLayoutTransition() == null) {
                flagsContainer.setLayoutTransition(layoutTransition);
            }
            animated = true;
        } else {
            flagsContainer.setLayoutTransition(null);
            animated = false;
        }
        // A pending unread reset is applied now when nothing animates. Otherwise it is handed to
        // the transition listener through unreadTransitionPending.
        if(unreadPending) {
            unreadPending = false;
            if(animated) {
                unreadTransitionPending = true;
            }else {
                readView.getDrawable().setLevel(0);
            }
        }
        ViewUtils.setVisibilityIfChanged(readView, ViewUtils.visibilityOf(item.isUnread()));
        // An unread item's dot is forced back to level 0 unless it is at level 1, the level
        // setUnreadToTransparent(true) sets. This lets a row marked to look read keep that level
        // across rebinds.
        if(item.isUnread() && readView.getDrawable().getLevel() != 1) {
            ViewUtils.setDrawableLevel(readView, 0);
        }

        boolean flagsVisible = flagView.getVisibility() == VISIBLE;
        // A flagId of -1 hides the flag icon. Any other value becomes the drawable level before
        // the icon is shown.
        int flagId = EntityUtils.getEntityFlags(item.getItem());
        if(flagId != -1) {
            ViewUtils.setDrawableLevel(flagView, flagId);
            if(!flagsVisible) {
                ViewUtils.setVisibilityIfChanged(flagView, ViewUtils.visibilityOf(true));
            }
        }else {
            ViewUtils.setVisibilityIfChanged(flagView, ViewUtils.visibilityOf(false));
        }

        ViewUtils.setVisibilityIfChanged(vipView, ViewUtils.visibilityOf(
                item.isFromVip() && MessageStates.isVipVisible(item.getMailbox())));
        ViewUtils.setVisibilityIfChanged(encryptedView, ViewUtils.visibilityOf(item.isEncrypted()));
        ViewUtils.setVisibilityIfChanged(inviteView, ViewUtils.visibilityOf(isInviteVisible()));
        ViewUtils.setVisibilityIfChanged(attachmentView, ViewUtils.visibilityOf(item.hasAttachments()));
        // The value from getAvatarColor drives the reply/forward icon. -1 hides it, and any other
        // value is used as its drawable level.
        final int replyForwardId = item.getAvatarColor();
        if(replyForwardId != -1) {
            ViewUtils.setVisibilityIfChanged(replyForwardView, ViewUtils.visibilityOf(true));
            ViewUtils.setDrawableLevel(replyForwardView, replyForwardId);
        }else {
            ViewUtils.setVisibilityIfChanged(replyForwardView, ViewUtils.visibilityOf(false));
        }
    }

    /**
     * Shows the check view only for a nonzero animation value and sizes it from that value. For
     * example, with checkWidth 48 px, value 50 gives width 24 and alpha 0, and value 150 gives
     * width 48 and alpha 0.5. The enabled state carries the checked flag.
     */
    public void updateCheckView() {
        ViewGroup.LayoutParams lp = checkView.getLayoutParams();
        if(checkAnimationValue == 0 && View.GONE != checkView.getVisibility()) {
            checkView.setVisibility(View.GONE);
        }else if(checkAnimationValue != 0 && View.GONE == checkView.getVisibility()) {
            checkView.setVisibility(View.VISIBLE);
        }
        // Values up to 100 grow the width, values above 100 fade the check in
        if(checkAnimationValue > 100) {
            checkView.setAlpha(checkAnimationValue * 0.01f - 1);
            lp.width = checkWidth;
            checkView.setLayoutParams(lp);
        }else {
            checkView.setAlpha(0f);
            lp.width = (int) (checkWidth * checkAnimationValue * 0.01f);
            checkView.setLayoutParams(lp);
        }
        ViewUtils.setEnabledIfChanged(checkView, checked);
    }

    /**
     * Writes the outbox send state into the time view in place of the received time. A null state
     * leaves the text unchanged. Only FAIL_WAIT_RETRY with a retry time still in the future
     * re-posts sendStatusRunnable, so the loop stops by itself once that time passes or the state
     * changes.
     */
    private void updateSendStatus() {
        TaskState2 state = item.getSender();
        if(state != null) {
            final long now = System.currentTimeMillis();
            final long receivedTime = item.getNextRetryTime();
            switch (state) {
                case PENDING:
                case RUNNING:
                    timeView.setText(getResources().getString(R.string.sendstatus_sending));
                    break;
                case SUCCESS:
                    timeView.setText(getResources().getString(R.string.sendstatus_success));
                    break;
                case CANCEL:
                    timeView.setText(getResources().getString(R.string.sendstatus_cancelled));
                    break;
                case SCHEDULED:
                    String time = getResources().getString(R.string.sendstatus_scheduled, ChooserCache.formatScheduled(item.getScheduledTime()));
                    timeView.setText(time);
                    break;
                case FAIL_WAIT_RETRY:
                    int resId;
                    // While the retry time is in the future, the view shows the remaining time;
                    // for example, a retry at now plus 90000 ms passes 90000 to formatElapsedTime.
                    // Once that time has passed, it shows either a wait message or a no-network
                    // message, depending on NetworkStatusMonitor.refresh().
                    if (receivedTime > now) {
                        String elapsedTime = MeetingTextFormatter.formatElapsedTime(getContext(), Math.abs(now - receivedTime));
                        String retryText = getResources().getString(R.string.sendstatus_failed_retry_fmt, elapsedTime);
                        timeView.setText(retryText);
                        // Refresh the countdown every second
                        AppRuntime.getHandler().postDelayed(sendStatusRunnable, TimeUnit.SECONDS.toMillis(1L));
                    } else {
                        if (!NetworkStatusMonitor.getInstance().refresh()) {
                            resId = R.string.available_network_not_found_message;
                        } else {
                            resId = R.string.sendstatus_wait;
                        }
                        timeView.setText(getResources().getString(resId));
                    }
                    break;
                case FAIL:
                    timeView.setText(getResources().getString(R.string.sendstatus_fail));
                    break;
                case NOT_READY:
                    // A pending item shows the same network-dependent wait text as an overdue
                    // retry. Any other NOT_READY item shows the prepare text.
                    if (item.isPending()) {
                        int reasonResId;
                        if (!NetworkStatusMonitor.getInstance().refresh()) {
                            reasonResId = R.string.available_network_not_found_message;
                        } else {
                            reasonResId = R.string.sendstatus_wait;
                        }
                        timeView.setText(getResources().getString(reasonResId));
                    } else {
                        timeView.setText(getResources().getString(R.string.sendstatus_prepare));
                    }
                    break;
                case CANCELLING:
                    timeView.setText(getResources().getString(R.string.sendstatus_cancelling));
                    break;
            }
        }
    }

    private void setSubjectText(TextView view) {
        view.setText(item.getSubjectText());
    }

    private void setSenderText(TextView view) {
        view.setText(item.getSenderName());
        view.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Sets only the snippet line: it is hidden in SIMPLIFY mode and otherwise filled from the item
     * and shown.
     */
    protected void resetPosition() {
        FontScaleManager.FontSize fontSize = ListItemDimens.getInstance().getFontSize();
        if(fontSize.equals(FontScaleManager.FontSize.SIMPLIFY)) {
            snippetView.setVisibility(GONE);
        }else {
            snippetView.setText(item.getSnippetText());
            snippetView.setVisibility(VISIBLE);
        }
    }

    /**
     * Applies sizes from ListItemDimens to the container, every badge icon and the text views. It
     * runs on the first bind and whenever the font mode changes.
     */
    protected void registerViews() {
        ListItemDimens dimens = ListItemDimens.getInstance();
        dimens.applyContainerPadding(swipeView);
        dimens.applyIconLayout(readView);
        dimens.applyIconLayout(flagView);
        dimens.applyIconLayout(vipView);
        dimens.applyIconLayout(encryptedView);
        dimens.applyIconLayout(inviteView);
        dimens.applyIconLayout(attachmentView);
        dimens.applyIconLayout(replyForwardView);
        dimens.applyIconLayout(transparentView);

        dimens.applyRowLayout(flagsContainer);

        dimens.applyTitleTextSize(timeView);
        dimens.applySubtitleTextSize(firstLineView);
        dimens.applyDateTextSize(secondLineView);
        dimens.applyTimeTextSize(snippetView);
        dimens.applyTopMargin(snippetView);
        dimens.applyDetailTextSize(labelView);
        dimens.applyCaptionStyle(countView);
        dimens.applyBodyStyle(mailboxView);
        dimens.applyAvatarSize(signatureView);
        dimens.applyAvatarSize(importanceView);
        dimens.applyBottomPadding(bottomDetails);
    }

    /**
     * Returns null before the first bind.
     */
    public MessageDetails getEntity() {
        return item == null ? null : item.getItem();
    }

    /**
     * Requires a bound item. Only an unread item is written, so calling this on an already-read
     * item does nothing.
     */
    protected void markRead() {
        if(item.isUnread()) {
            EmailItemHelper.setRead(item.getItem(), true);
        }
    }

    public void setShowMailboxView(boolean show) {
        mailboxVisible = show;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Requires a bound item, because it reads item directly.
     */
    public boolean isRead() {
        return !item.isUnread();
    }

    private int resolveSwipeAction(ListAction listAction) {
        return ListAction.toSwipeCode(listAction, item.getItem());
    }

    protected boolean settleOpen() {
        return false;
    }

    /**
     * Returns false here, so updateFlags hides the invite badge unless a subclass overrides this.
     */
    protected boolean isInviteVisible() {
        return false;
    }

    public ImageView getReadView() {
        return readView;
    }

    /**
     * true sets the dot's drawable level to 1 at once. false only marks a reset to level 0 for the
     * next updateFlags, which animates the reset when the same item is rebound.
     */
    public void setUnreadToTransparent(boolean appearAsRead) {
        if(appearAsRead) {
            readView.getDrawable().setLevel(1);
        }else {
            unreadPending = true;
        }
    }

    /**
     * Skips the layout work when the value hasn't changed.
     */
    public void setCheckAnimationValue(int value) {
        if(checkAnimationValue != value) {
            checkAnimationValue = value;
            updateCheckView();
        }
    }

    /**
     * Sets the check value without calling updateCheckView, so the new value shows on the next
     * bind through updateContent. Flag updates from binds made before endDeferredUpdate are held,
     * and only the last one is kept.
     */
    public void beginDeferredUpdate(int animationValue) {
        deferUpdate = true;
        checkAnimationValue = animationValue;
    }

    /**
     * Runs the held flag update, if there is one. It uses the changed value captured by the bind
     * that created it, but reads whatever item is bound when it runs.
     */
    public void endDeferredUpdate() {
        deferUpdate = false;
        if(pendingUpdate != null) {
            pendingUpdate.run();
            pendingUpdate = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Without a delegate, clicks are ignored.
        if(delegate == null){
            return;
        }
        switch (v.getId()) {
            case R.id.item_message:
                delegate.onItemClick(item.getItem());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if(delegate == null){
            return false;
        }
        // Returns true for the message surface whatever onItemLongClick returns, so the long click
        // is always consumed there.
        switch (v.getId()) {
            case R.id.item_message:
                delegate.onItemLongClick(item.getItem());
                return true;
            default:
                break;
        }
        return false;
    }

    @LuaUsedMethod
    public LinearLayout getBottomLayout() {
        return bottomDetails;
    }

    @LuaUsedMethod
    public LinearLayout getRightLayout() {
        return rightDetails;
    }

    @Override
    public View getSwipeView() {
        return swipeView;
    }

    @Override
    public SwipeActionView getActionView() {
        return actionView;
    }

    /**
     * Entry point from the swipe layout. listReselect false tags the analytics event as a swipe.
     */
    @Override
    public void performAction(ListAction action) {
        performSwipeAction(action, item.getItem(), false);
    }

    /**
     * Maps one action to a delegate call for a single message, logging the event under source
     * first. listReselect is true when the call comes from the action-list callback below, where
     * the chosen action re-enters this method. A null action is logged even without a delegate;
     * every other action needs one.
     */
    private void performSwipeAction(final ListAction action, final MessageDetails message, boolean listReselect) {
        String source = listReselect ? "homelist_action_list_ops" : "homelist_swipe_ops";
        if(action == null) {
            AnalyticsTracker.trackEvent(getContext(), source, "swipe_no_action");
        }else if(delegate != null) {
            // Read and unread both go through setFlagged, with false for unread and true for read.
            if(action.getId() == ListAction.unread.getId()) {
                AnalyticsTracker.trackEvent(getContext(), source, "swipe_mark_unread");
                delegate.setFlagged(Collections.singletonList(message), false);
            }else if(action.getId() == ListAction.read.getId()) {
                AnalyticsTracker.trackEvent(getContext(), source, "swipe_mark_read");
                delegate.setFlagged(Collections.singletonList(message), true);
            }else if(action.getId() == ListAction.flag.getId()) {
                AnalyticsTracker.trackEvent(getContext(), source, "swipe_mark_flag");
                delegate.applyBulkAction(Collections.singletonList(message), resolveSwipeAction(ListAction.flag));
            }else if (action.getId() == ListAction.flagComplete.getId()) {
                AnalyticsTracker.trackEvent(getContext(), source, "swipe_mark_complete");
                delegate.applyBulkAction(Collections.singletonList(message), resolveSwipeAction(ListAction.flagComplete));
            }else if(action.getId() == ListAction.unflag.getId()) {
                AnalyticsTracker.trackEvent(getContext(), source, "swipe_clear_flag");
                delegate.applyBulkAction(Collections.singletonList(message), resolveSwipeAction(ListAction.unflag));
            }else if(action.getId() == ListAction.delete.getId()) {
                AnalyticsTracker.trackEvent(getContext(), source, "swipe_delete");
                // Posts the delete to the view's message queue, so it runs after the current swipe
                // handling returns.
                post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.filterDeletable(Collections.singletonList(message), false, -1L);
                    }
                });
            }else if(action.getId() == ListAction.move.getId()) {
                AnalyticsTracker.trackEvent(getContext(), source, "swipe_move");
                Folder account = EntityUtils.getAccount(message);
                Message2 mailbox = EntityUtils.getFolder(message);
                // A move needs both values derived from the message. If either is null, the action
                // is logged as an error and dropped.
                if(account == null || mailbox == null) {
                    Logger2.error(Logger2.LogCategory.APP, "Move message error mailbox = %s, account = %s.", mailbox, account);
                    return;
                }
                delegate.moveToFolder(Collections.singletonList(message), account, mailbox, new MessageListActions.CompletionCallback() {
                    @Override
                    public void onComplete(Runnable runnable) {
                        // Runs the completion runnable straight away on whatever thread the
                        // delegate calls back on.
                        runnable.run();
                    }
                });
            }else if(action.getId() == ListAction.reply.getId()) {
                AnalyticsTracker.trackEvent(getContext(), source, "swipe_reply");
                openComposer(message, action.getId());
            }else if(action.getId() == ListAction.replyAll.getId()) {
                AnalyticsTracker.trackEvent(getContext(), source, "swipe_reply_all");
                openComposer(message, action.getId());
            }else if(action.getId() == ListAction.forward.getId()) {
                AnalyticsTracker.trackEvent(getContext(), source, "swipe_forward");
                openComposer(message, action.getId());
            }else if(action.getId() == ListAction.schedule.getId()) {
                AnalyticsTracker.trackEvent(getContext(), source, "swipe_reschedule");
                delegate.openTimer(message);
            }else if(action.getId() == ListAction.resend.getId()) {
                AnalyticsTracker.trackEvent(getContext(), source, "swipe_resend");
                delegate.resend(Collections.singletonList(message));
            }else if(action.getId() == ListAction.unsend.getId()) {
                AnalyticsTracker.trackEvent(getContext(), source, "cancel_sending");
                delegate.cancelSending(Collections.singletonList(message));
            }else if(action.getId() == ListAction.list.getId()) {
                AnalyticsTracker.trackEvent(getContext(), source, "action_list");
                delegate.resolveMessage(message, item.getMailbox(),
                        new MessageListCallbacks.MessageSelectListener() {
                            @Override
                            public void onAction(ListAction action, MessageDetails result) {
                                performSwipeAction(action, result, true);
                            }
                        });
            }else if (action.getId() == ListAction.evernote.getId()) {
                // Unlike the other actions, this one logs no analytics event. It does nothing when
                // the message has no conversation.
                MessageItem messageItem = EntityUtils.getConversation(message);
                if (messageItem != null) {
                    new EvernoteShareController(getContext(), messageItem).share();
                }
            }
        }
    }

    /**
     * Does nothing when the message has no conversation. Encrypted messages are refused with a
     * toast. Otherwise the reply id, the reply-all id, or any other id (as forward) opens the
     * composer. accountId is -1 when the conversation has no account.
     */
    private void openComposer(MessageDetails message, int actionId) {
        MessageItem messageItem = EntityUtils.getConversation(message);
        if (messageItem != null) {
            long accountId;
            if (messageItem.getAccount() != null) {
                accountId = messageItem.getAccount().getId();
            } else {
                accountId = -1;
            }
            if (messageItem.isEncrypted()) {
                if (actionId == ListAction.forward.getId()) {
                    ToastManager.show(R.string.can_not_forward_encrypted_message);
                } else {
                    ToastManager.show(R.string.can_not_reply_encrypted_message);
                }
            } else if (actionId == ListAction.reply.getId()) {
                ComposeLauncher.startReplyMessage(getContext(), messageItem, false, accountId);
            } else if (actionId == ListAction.replyAll.getId()) {
                ComposeLauncher.startReplyMessage(getContext(), messageItem, true, accountId);
            } else {
                ComposeLauncher.startForwardMessage(getContext(), messageItem, true, accountId);
            }
        }
    }

    @Override
    public List<ListAction> getLeftSwipeActions() {
        List<ListAction> actions = new ArrayList<ListAction>();
        // Outside the outbox and drafts, or with no mailbox, up to three actions come from the
        // LeftSwipe setting slots 0 to 2, each dropped if it is not available for this message.
        // The outbox and drafts offer only delete, and only if it is available.
        if (item.getMailbox() == null || (!item.getMailbox().isOutbox() && !item.getMailbox().isDrafts())) {
            for (int i = 0; i < 3; i++) {
                ListAction action = ListAction.fromSwipeSetting("LeftSwipe", i);
                if (action != null) {
                    action = ListAction.filterAvailable(action, item.getItem(), item.getMailbox());
                    if (action != null) {
                        actions.add(action);
                    }
                }
            }
        } else {
            ListAction delete = ListAction.filterAvailable(ListAction.delete, item.getItem(), item.getMailbox());
            if (delete != null) {
                actions.add(delete);
            }
        }
        return actions;
    }

    @Override
    public List<ListAction> getRightSwipeActions() {
        List<ListAction> actions = new ArrayList<ListAction>();
        // The outbox offers resend, schedule and unsend in that order, each only as its check
        // allows. Drafts offer nothing. Other folders read the three RightSwipe slots, filtering
        // them as on the left side.
        if (item.getMailbox() != null && item.getMailbox().isOutbox()) {
            if (ChooserCache.canResend(item)) {
                actions.add(ListAction.resend);
            }
            if (ChooserCache.canReschedule(item)) {
                actions.add(ListAction.schedule);
            }
            if (ChooserCache.canUnsend(item)) {
                actions.add(ListAction.unsend);
            }
        } else if (item.getMailbox() == null || !item.getMailbox().isDrafts()) {
            for (int i = 0; i < 3; i++) {
                ListAction action = ListAction.fromSwipeSetting("RightSwipe", i);
                if (action != null) {
                    action = ListAction.filterAvailable(action, item.getItem(), item.getMailbox());
                    if (action != null) {
                        actions.add(action);
                    }
                }
            }
        }
        return actions;
    }

    @Override
    public boolean isActionEnabled(ListAction action) {
        // Only delete counts as enabled. A null action is not enabled.
        return action != null && action.getId() == ListAction.delete.getId();
    }

    @Override
    public boolean canSwipeLeft(int x, int y) {
        // Swiping is allowed only with a delegate in selection mode; the touch coordinates are not
        // consulted. The same rule holds for canSwipeRight.
        return delegate != null && delegate.isSelectionMode();
    }

    @Override
    public boolean canSwipeRight(int x, int y) {
        return delegate != null && delegate.isSelectionMode();
    }

    /**
     * Callbacks the row needs on top of MessageListCallbacks: click handling, long-click handling
     * and the selection-mode query that gates swiping.
     */
    public interface ItemViewDelegate extends MessageListCallbacks {
        void onItemClick(MessageDetails item);
        boolean onItemLongClick(MessageDetails item);
        boolean isSelectionMode();
    }
}
