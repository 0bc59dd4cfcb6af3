/*
 * Renders one mail row in a list and keeps it in step with a DisplayItem. The constructor inflates
 * the row layout and caches its child views; bind then refreshes the text, counter, priority
 * marker, zoom-dependent sizes and optional voice or reducible sections, and finally runs
 * updateActions for the state icons. Between beginCheckAnimation and flushDeferredBind, that icon
 * step is parked in deferredBind rather than run. The selection icon's width and alpha are derived
 * from checkAnimationValue. For mailbox type 4, statusText shows the send-job state, and a
 * one-second refresh is posted on a shared handler while a retry is pending; it is removed on each
 * rebind and on detach.
 */
package com.eldaren.email.ui.list.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.api.model.HandlerStatus;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.utils.MailboxUtils;
import com.eldaren.email.filter.lua.LuaUsedMethod;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.list.item.DisplayItem;
import com.eldaren.email.ui.list.item.EmailItemHelper;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.ConnectivityUtils;
import com.eldaren.email.utils.common.ZoomInOutManager.ZoomState;
import com.eldaren.email.utils.email.MessageUtils;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.MessageTwoLineTextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class EmailItemView extends FrameLayout {
    private static final String TAG = EmailItemView.class.getSimpleName();

    private static final int SECOND_LINE_BASIC_VIEW = 1;
    private static final int SECOND_LINE_INFO_VIEW = 2;

    private static SpannableString separatorSpan;
    /**
     * Static, so it is shared by every row; 0 means not yet read from resources, and the first
     * constructor loads it. Only getEmptyWidth reads it.
     */
    private static float swipeWidthBase = 0;
    /**
     * Full pixel width of the selection icon, loaded once by the first constructor; updateCheckbox
     * scales it by checkAnimationValue.
     */
    private static int checkWidth = 0;
    private static int animationTime = 0;

    //the views displayed in the swipe area
    protected ViewGroup swipeView;
    protected ImageView flagIcon;
    protected ImageView importantIcon;
    protected ImageView attachmentIcon;
    protected ImageView meetingIcon;
    protected ImageView reminderIcon;
    protected ImageView forwardIcon;
    protected ImageView repliedIcon;
    private ImageView sendQueuedIcon;

    protected ViewGroup messageContainer;
    protected ImageView selectionIcon;

    protected TextView senderText;
    protected View attachmentGroup;
    protected View priorityView;
    protected TextView statusText;
    protected MessageTwoLineTextView twoLineText;
    protected TextView countText;

    protected LinearLayout bottomContainer;
    protected LinearLayout bottomLayout;
    protected LinearLayout rightLayout;
    protected ViewGroup layoutContainer;
    /**
     * Its drawable level carries the unread marker's look: setUnreadToTransparent sets level 1,
     * and updateActions or the transition end restores level 0.
     */
    ImageView readView;

    protected ImageView starIcon;
    private ImageView calendarIcon;
    private ImageView flagIconSecondary;
    private ImageView extraIcon;
    private ImageView lockIcon;
    private ImageView replyForwardIcon;
    protected ImageView hiddenIcon;

    protected LayoutTransition layoutTransition;
    /**
     * Zoom state last applied to this row; it starts null, so the first bind always counts as a
     * zoom change and applies sizes.
     */
    protected ZoomState zoomState = null;

    protected DisplayItem displayItem;

    //animation and swipe state
    protected int checkAnimationValue = 0;//value should range 0-200, any value over 100 means checkIcon is visible
    /**
     * True from beginCheckAnimation until flushDeferredBind; while set, bind stores its icon
     * update in deferredBind instead of running it.
     */
    protected boolean animating = false;
    /**
     * Set by setUnreadToTransparent(false) and consumed by the next updateActions, which resets
     * the marker at once or after the layout transition.
     */
    private boolean pendingUnreadFade = false;
    /**
     * Asks endTransition to reset the read marker to level 0 once the running layout animation
     * finishes.
     */
    boolean fadeReadOnEnd = false;
    /**
     * Set by markNeedsBind and cleared by every bind, so rebindIfNeeded only rebinds if nothing
     * has bound since the mark.
     */
    private boolean needsBind = false;

    /**
     * Preview line count reported by twoLineText; 0 means not measured, which makes updateSubject
     * measure again. It is reset when the entity changes or zoom sizes are reapplied.
     */
    int lineCount;
    private boolean showToCc;

    protected boolean swipeActive;

    private boolean checked;

    private boolean swiped;

    /**
     * Holds only the latest deferred icon update; a second bind during the same animation replaces
     * the first.
     */
    private Runnable deferredBind;

    /**
     * Reruns updateStatusText; the retry-wait branch reposts it, so it ticks once per second until
     * the retry time passes.
     */
    private final Runnable statusRefresh = new Runnable() {
        @Override
        public void run() {
            updateStatusText();
        }
    };

    public EmailItemView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this FrameLayout, and
        // every lookup below searches that tree.
        View view = inflater.inflate(R.layout.email_item_overlapping, this, true);
        swipeView = (ViewGroup) UiUtilities.findView(view, R.id.overlap_swipe_view);
        flagIcon = (ImageView) UiUtilities.findView(view, R.id.flagIcon);
        importantIcon = (ImageView) UiUtilities.findView(view, R.id.importantIcon);
        attachmentIcon = (ImageView) UiUtilities.findView(view, R.id.attachmentIcon);
        meetingIcon = (ImageView) UiUtilities.findView(view, R.id.meetingIcon);
        reminderIcon = (ImageView) UiUtilities.findView(view, R.id.reminderIcon);
        forwardIcon = (ImageView) UiUtilities.findView(view, R.id.forwardIcon);
        repliedIcon = (ImageView) UiUtilities.findView(view, R.id.repliedIcon);
        sendQueuedIcon = (ImageView) UiUtilities.findView(view, R.id.sendQueuedIcon);

        messageContainer = (ViewGroup) UiUtilities.findView(view, R.id.messageContainer);
        selectionIcon = (ImageView) UiUtilities.findView(view, R.id.selectionIcon);

        senderText = (TextView) UiUtilities.findView(view, R.id.senderText);
        attachmentGroup = UiUtilities.findView(view, R.id.attachmentGroup);
        priorityView = UiUtilities.findView(view, R.id.message_priority);
        statusText = (TextView) UiUtilities.findView(view, R.id.statusText);
        twoLineText = (MessageTwoLineTextView) UiUtilities.findView(view,
                R.id.second_last_message_container);
        countText = (TextView) UiUtilities.findView(view, R.id.countText);
        bottomContainer = (LinearLayout) UiUtilities.findView(view, R.id.second_line_container);
        bottomLayout = (LinearLayout) UiUtilities.findView(view, R.id.layoutBottom);
        rightLayout = (LinearLayout) UiUtilities.findView(view, R.id.right_layout);

        layoutContainer = (ViewGroup) UiUtilities.findView(view, R.id.layout_container);
        readView = (ImageView) UiUtilities.findView(view, R.id.readIcon);
        starIcon = (ImageView) UiUtilities.findView(view, R.id.starIcon);
        calendarIcon = (ImageView) UiUtilities.findView(view, R.id.calendarIcon);
        flagIconSecondary = (ImageView) UiUtilities.findView(view, R.id.flagIcon_secondary);
        extraIcon = (ImageView) UiUtilities.findView(view, R.id.extraIcon);
        lockIcon = (ImageView) UiUtilities.findView(view, R.id.lockIcon);
        replyForwardIcon = (ImageView) UiUtilities.findView(view, R.id.replyForwardIcon);
        hiddenIcon = (ImageView) UiUtilities.findView(view, R.id.hiddenIcon);
        // INVISIBLE rather than GONE, so the icon keeps its space in the layout.
        hiddenIcon.setVisibility(View.INVISIBLE);

        // Attached to layoutContainer only while updateActions rebinds the same item, so icon
        // visibility changes animate then and switch instantly otherwise.
        layoutTransition = new LayoutTransition();
        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container,
                    View view, int transitionType) {
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view,
                    int transitionType) {
                // Removes the transition once every animation has ended, so later layout changes
                // stay instant until updateActions attaches it again.
                if (!layoutTransition.isRunning()) {
                    layoutContainer.setLayoutTransition(null);
                }
                // Finishes a fade that updateActions postponed because a transition was running
                // when it was requested.
                if (fadeReadOnEnd) {
                    readView.getDrawable().setLevel(0);
                    fadeReadOnEnd = false;
                }
            }
        });

        // Zero and null act as "not loaded" markers: these static values come from resources on
        // the first construction only, and later rows reuse them.
        if (EmailItemView.swipeWidthBase == 0) {
            swipeWidthBase = getResources().getDimension(R.dimen.swipe_width);
        }
        if (separatorSpan == null) {
            ForegroundColorSpan emailItemForegroundColorSpan = new ForegroundColorSpan(
                    ContextCompat.getColor(context,R.color.email_item_status_text_color));
            separatorSpan = UiUtilities.createSpannable(emailItemForegroundColorSpan, " - ");
        }
        if (checkWidth == 0) {
            checkWidth = getResources().getDimensionPixelSize(R.dimen.email_item_check);
        }
        if (animationTime == 0) {
            animationTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        }
    }

    // Subclasses may override to control whether the snippet line is shown.
    protected boolean showSubject() {
        return true;
    }

    public View getMessageView() {
        return messageContainer;
    }

    public final boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public long getLastMessageId() {
        return displayItem.getMessage().getId();
    }

    public boolean isRead() {
        return displayItem.isRead();
    }

    public boolean isStarred() {
        return displayItem.isStarred();
    }

    public long getScheduleTime() {
        return displayItem.getSize();
    }

    public boolean bind(DisplayItem item) {
        // True only when both the old and new items exist and their entity ids differ; the very
        // first bind, with displayItem still null, counts as unchanged.
        boolean itemChanged = displayItem != null && item != null && !item.getEntityId().equals(
                displayItem.getEntityId());
        // This is the return value: whether the previous item is the same item as the new one, per
        // isSameItem; it is false on the first bind.
        boolean wasBound = displayItem != null && displayItem.isSameItem(item);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // itemChanged reaches updateActions as its stateChanged argument: a different
                // entity detaches the layout transition, and the same entity animates icon
                // changes.
                updateActions(itemChanged);
            }
        };

        if(itemChanged){
            // A different entity must have its preview measured again, so the cached line count is
            // cleared before updateViews runs updateSubject.
            lineCount=0;
        }
        displayItem = item;

        //reducible views are hidden in the simplified zoom state
        ZoomState zoomState = EmailItemViewScaleObserver.getInstance().getZoomState();
        // Compares by reference against the state last applied; when it differs, updateViews also
        // reapplies the zoom sizes.
        boolean stateChanged = zoomState != this.zoomState;
        this.zoomState = zoomState;

        updateViews(stateChanged);

        if (this instanceof IVoiceEmbedView) {
            View voiceContainer = ((IVoiceEmbedView) this).getVoiceContainer();
            if (voiceContainer != null) {
                // In SIMPLIFY the voice container is hidden instead of bound.
                if (!zoomState.equals(ZoomState.SIMPLIFY)) {
                    ((IVoiceEmbedView) this).bindVoice();
                } else {
                    voiceContainer.setVisibility(GONE);
                }
            }
        }

        if (this instanceof IReducibleView) {
            List<View> reducibleContainer = ((IReducibleView) this).getReducibleContainer();
            if (reducibleContainer != null) {
                // Outside SIMPLIFY the subclass refreshes its reducible views itself; in SIMPLIFY
                // every listed view is hidden.
                if (!zoomState.equals(ZoomState.SIMPLIFY)) {
                    ((IReducibleView) this).updateState(itemChanged, stateChanged);
                } else {
                    for (View child : reducibleContainer) {
                        child.setVisibility(GONE);
                    }
                }
            }
        }
        // During a check animation the icon update waits for flushDeferredBind; the text views
        // above have already been updated.
        if (animating) {
            deferredBind = runnable;
        } else {
            runnable.run();
        }
        // Cleared on every bind, whoever called it, so a later rebindIfNeeded does nothing.
        needsBind = false;
        return wasBound;
    }

    public void rebindIfNeeded() {
        if (needsBind) {
            // Cleared before bind, which clears it again; the rebind reuses the item already held.
            needsBind = false;
            bind(displayItem);
            if (LogUtils.DEBUG) {
                LogUtils.debug(TAG, "bind view when attach: %s", getLastMessage().toLogString());
            }
        }
    }

    public void markNeedsBind() {
        needsBind = true;
    }

    protected void updateViews(boolean animation) {
        updateCheckbox();

        senderText.setText(displayItem.getSenderName());
        // items of mailbox type 4 show the state of their send job
        UIEnvironmentUtils.getHandler().removeCallbacks(statusRefresh);
        if (displayItem.getMailboxType() == 4) {
            updateStatusText();
        } else {
            statusText.setText(displayItem.getSubject());
        }
        UiUtilities.setVisibilityIfChanged(attachmentGroup,
                UiUtilities.toVisibility(displayItem.isInSpecialFolder()));

        updatePriority();
        updateSubject();

        // The count is shown only for conversations with more than one item; for example, an item
        // count of 1 sets the text to "1" but keeps the view hidden.
        if (displayItem.isConversation()) {
            UiUtilities.setVisibilityIfChanged(countText,
                    UiUtilities.toVisibility(displayItem.getItemCount() > 1));
            countText.setText(String.valueOf(displayItem.getItemCount()));
        } else {
            UiUtilities.setVisibilityIfChanged(countText, UiUtilities.toVisibility(false));
        }

        if (animation) {
            // Runs after updateSubject and clears lineCount, so the next updateSubject measures
            // the preview again at the new sizes.
            applyZoomSizes();
        }
    }

    protected void updateActions(boolean stateChanged) {
        boolean shouldAnimate = false;
        // stateChanged false means the same entity is being rebound, so visibility changes below
        // animate; true removes the transition so a recycled row switches at once.
        if (!stateChanged) {
            if (layoutContainer.getLayoutTransition() == null) {
                layoutContainer.setLayoutTransition(layoutTransition);
            }
            shouldAnimate = true;
        } else {
            layoutContainer.setLayoutTransition(null);
        }
        // If a transition is running, the marker reset waits for endTransition; otherwise level 0
        // is set now.
        if (pendingUnreadFade) {
            pendingUnreadFade = false;
            if (shouldAnimate) {
                fadeReadOnEnd = true;
            } else {
                readView.getDrawable().setLevel(0);
            }
        }
        UiUtilities.setVisibilityIfChanged(readView, UiUtilities.toVisibility(!displayItem.isRead()));
        // An unread item keeps level 1, the transparent look, if it already has it; any other
        // level is forced back to 0.
        if (!displayItem.isRead() && readView.getDrawable().getLevel() != 1) {
            UiUtilities.setImageLevel(readView, 0);
        }
        UiUtilities.setVisibilityIfChanged(starIcon, UiUtilities.toVisibility(isStarred()));
        UiUtilities.setVisibilityIfChanged(calendarIcon, UiUtilities.toVisibility(displayItem.isReplied() &&
                MailboxUtils.supportsReadState(displayItem.getMailboxType())));
        UiUtilities.setVisibilityIfChanged(flagIconSecondary, UiUtilities.toVisibility(
                displayItem.isInOtherSpecialFolder()));
        UiUtilities.setVisibilityIfChanged(extraIcon, UiUtilities.toVisibility(isFlagged()));
        UiUtilities.setVisibilityIfChanged(lockIcon,
                UiUtilities.toVisibility(displayItem.isPriorityVisible()));

        UiUtilities.setVisibilityIfChanged(replyForwardIcon,
                UiUtilities.toVisibility(displayItem.isDeleted() || displayItem.isDraft()));
        // Picks the icon level: deleted and draft gives 2, deleted only gives 0, draft only gives
        // 1. If neither holds, the icon is hidden above and its level is left alone.
        if (displayItem.isDeleted() && displayItem.isDraft()) {
            UiUtilities.setImageLevel(replyForwardIcon, 2);
        } else if (displayItem.isDeleted()) {
            UiUtilities.setImageLevel(replyForwardIcon, 0);
        } else if (displayItem.isDraft()) {
            UiUtilities.setImageLevel(replyForwardIcon, 1);
        }
    }

    /**
     * checkAnimationValue should range 0-200.
     * checkAnimationValue == 0: selectionIcon is GONE
     * checkAnimationValue <= 100: selectionIcon widens with the value, alpha stays 0
     * checkAnimationValue > 100: selectionIcon has full width and fades in with the value
     */
    public void updateCheckbox() {
        final ViewGroup.LayoutParams lp = selectionIcon.getLayoutParams();
        if (checkAnimationValue == 0 && View.GONE != selectionIcon.getVisibility()) {
            selectionIcon.setVisibility(View.GONE);
        } else if (checkAnimationValue != 0 && View.GONE == selectionIcon.getVisibility()) {
            selectionIcon.setVisibility(View.VISIBLE);
        }
        // With checkWidth 48 px: value 50 gives width 24 and alpha 0; value 100 takes the else
        // branch, giving width 48 and alpha 0; value 150 gives width 48 and alpha 0.5; value 200
        // gives alpha 1.
        if (checkAnimationValue > 100) {//make checkIcon visible
            selectionIcon.setAlpha(checkAnimationValue * 0.01f
                    - 1.f);
            lp.width = checkWidth;
            selectionIcon.setLayoutParams(lp);
        } else {
            selectionIcon.setAlpha(0.f);
            lp.width = (int) (checkWidth * checkAnimationValue * 0.01f);
            selectionIcon.setLayoutParams(lp);
        }
        // The checked flag is shown through the icon's enabled state.
        UiUtilities.setEnabledIfChanged(selectionIcon, isChecked());
    }

    private void updateStatusText() {
        HandlerStatus handlerStatus = displayItem.getJobStatus();
        // With no job status, the text stays as it was; the default case also returns without
        // touching it.
        if (handlerStatus != null) {
            long now = System.currentTimeMillis();
            long nextTry = displayItem.getReceivedTime();
            String statusText = null;
            switch (handlerStatus) {
                case PENDING:
                case RUNNING:
                    statusText = getResources().getString(R.string.handler_status_pending);
                    break;
                case CANCELLING:
                    statusText = getResources().getString(R.string.handler_status_stopping);
                    break;
                case FAIL_WAIT_RETRY:
                    // While the retry time is still ahead, the remaining time is shown and the
                    // method reschedules itself one second later. For example, a retry 5000 ms
                    // from now shows the formatted 5000 ms. Once the time passes, the else branch
                    // shows a connection or sending message and no repost happens.
                    long duration = Math.abs(now - nextTry);
                    if (nextTry > now) {
                        String time = MessageUtils.formatDuration(getContext(), duration);
                        statusText = getResources().getString(
                                R.string.handler_status_failed_wait_retry, time);
                        // Removes any pending post first, so only one refresh is ever queued for
                        // this view.
                        UIEnvironmentUtils.getHandler().removeCallbacks(statusRefresh);
                        UIEnvironmentUtils.getHandler().postDelayed(statusRefresh,
                                TimeUnit.SECONDS.toMillis(1));
                    } else {
                        if (!ConnectivityUtils.getInstance().isNetworkAvailable()) {
                            statusText = getResources()
                                    .getString(R.string.handler_status_connection_error);
                        } else {
                            statusText = getResources()
                                    .getString(R.string.handler_status_sending);
                        }
                    }
                    break;
                case SCHEDULED:
                    String time = EmailItemViewHelper.formatTime(getScheduleTime());
                    statusText = getResources()
                            .getString(R.string.handler_status_scheduled, time);
                    break;
                case NOT_READY:
                    if (displayItem.isSent()) {
                        if (!ConnectivityUtils.getInstance().isNetworkAvailable()) {
                            statusText = getResources()
                                    .getString(R.string.handler_status_connection_error);
                        } else {
                            statusText = getResources().getString(R.string.handler_status_sending);
                        }
                    } else {
                        statusText = getResources().getString(R.string.handler_status_draft);
                    }

                    break;
                case SUCCESS:
                    statusText = getResources().getString(R.string.handler_status_success);
                    break;
                case FAIL:
                    statusText = getResources().getString(R.string.handler_status_fail);
                    break;
                case CANCEL:
                    statusText = getResources().getString(R.string.handler_status_cancel);
                    break;
                default:
                    return;
            }
            this.statusText.setText(statusText);
        }
    }

    private void updatePriority() {
        if (displayItem.isFavorite()) {
            priorityView.setVisibility(View.VISIBLE);
        } else {
            priorityView.setVisibility(View.GONE);
        }
    }

    protected void updateSubject() {
        int zoomType;
        // Reads the observer's current zoom state, which bind has just copied into this.zoomState.
        if (EmailItemViewScaleObserver.getInstance().getZoomState().equals(ZoomState.SIMPLIFY)) {
            zoomType = SECOND_LINE_BASIC_VIEW;
        } else {
            zoomType = SECOND_LINE_INFO_VIEW;
        }
        // Labels appear only when setShowToCc(true) was called; if an item is both an invite and a
        // request, the invite label wins.
        if (showToCc && displayItem.isMeetingInvite()) {
            twoLineText.showFirstLabel();
            twoLineText.setLabelVisible(true);
        } else if (showToCc && displayItem.isMeetingRequest()) {
            twoLineText.showSecondLabel();
            twoLineText.setLabelVisible(true);
        } else {
            twoLineText.setLabelVisible(false);
        }

        // An unmeasured preview is measured through a callback, which stores the count and then
        // sets the text; a known count sets the text straight away. lineCount is otherwise used
        // only as this not-measured marker.
        if (lineCount == 0) {
            twoLineText.measureLineCount(displayItem.getPreview(), new MessageTwoLineTextView.OnTextLineCountCallback() {
                @Override
                public void onLineCountMeasured(int lineCount) {
                    EmailItemView.this.lineCount = lineCount;
                    updateSubjectText(zoomType);
                }
            });
        } else {
            updateSubjectText(zoomType);
        }
    }

    private void updateSubjectText(int zoomType) {
        SpannableStringBuilder firstLine = new SpannableStringBuilder(displayItem.getPreview());
        // BASIC shows the preview alone with an empty second line; INFO adds the snippet and
        // passes showSubject() to setContent.
        if (zoomType == SECOND_LINE_BASIC_VIEW) {
            twoLineText.setContent(firstLine, "", false);
        } else {
            twoLineText.setContent(firstLine, displayItem.getSnippet(),
                    showSubject());
        }
    }

    protected void applyZoomSizes() {
        EmailItemViewScaleObserver scaleObserver = EmailItemViewScaleObserver.getInstance();

        scaleObserver.applyVerticalPadding(messageContainer);

        scaleObserver.applyIconSize(readView);
        scaleObserver.applyIconSize(starIcon);
        scaleObserver.applyIconSize(calendarIcon);
        scaleObserver.applyIconSize(flagIconSecondary);
        scaleObserver.applyIconSize(extraIcon);
        scaleObserver.applyIconSize(lockIcon);
        scaleObserver.applyIconSize(replyForwardIcon);
        scaleObserver.applyIconSize(hiddenIcon);

        scaleObserver.applyContainerHeight(layoutContainer);

        scaleObserver.applyTitleTextSize(statusText);

        scaleObserver.applySubtitleTextSize(senderText);

        scaleObserver.applyTextViewPadding(countText);

        twoLineText.setTextSize(scaleObserver.getIconMargin());
        twoLineText.setLabelTextSize(scaleObserver.getTextSpacing());
        twoLineText.setFirstSecondLineMargin(scaleObserver.getDividerHeight());

        scaleObserver.applySquareSize(attachmentGroup);
        scaleObserver.applyBottomPadding(bottomContainer);
        scaleObserver.applyBottomPadding(bottomLayout);

        // New text sizes make any stored line count stale, so the next updateSubject measures
        // again.
        lineCount=0;
    }

    private void updateIcons() {
        // Refreshed only from setSwipeViewVisibility when the swipe view turns visible, so a
        // normal bind does not touch these icons.
        UiUtilities.setVisibilityIfChanged(meetingIcon,
                UiUtilities.toVisibility(EmailItemViewHelper.isInSpecialMailbox(getEmailItem())));
        UiUtilities.setVisibilityIfChanged(flagIcon,
                UiUtilities.toVisibility(EmailItemViewHelper.isInOutboxLike(getEmailItem())));
        UiUtilities.setVisibilityIfChanged(importantIcon,
                UiUtilities.toVisibility(EmailItemViewHelper.isInTrashLike(getEmailItem())));
        UiUtilities.setVisibilityIfChanged(attachmentIcon,
                UiUtilities.toVisibility(EmailItemViewHelper.isNotPendingSend(getEmailItem())));
        UiUtilities.setVisibilityIfChanged(reminderIcon,
                UiUtilities.toVisibility(EmailItemViewHelper.isDraftItem(getEmailItem())));
        UiUtilities.setVisibilityIfChanged(forwardIcon,
                UiUtilities.toVisibility(EmailItemViewHelper.isSentAwaitingDelivery(getEmailItem())));
        UiUtilities.setVisibilityIfChanged(repliedIcon,
                UiUtilities.toVisibility(EmailItemViewHelper.isSendFailed(getEmailItem())));
        UiUtilities.setVisibilityIfChanged(sendQueuedIcon,
                UiUtilities.toVisibility(EmailItemViewHelper.isSendQueued(getEmailItem())));

        if (MailboxUtils.supportsStar(displayItem.getMailboxType())) {
            // Only in mailboxes that support stars: starred gives level 0 and unstarred gives
            // level 1.
            UiUtilities.setImageLevel(flagIcon, isStarred() ? 0 : 1);
        }

        if (MailboxUtils.supportsReadState(displayItem.getMailboxType())) {
            // Only in mailboxes with a read state: read gives level 1 and unread gives level 0.
            UiUtilities.setImageLevel(importantIcon, displayItem.isRead() ? 1 : 0);
        }
    }

    protected void markRead() {
        // Writes to the entity only when the item is unread, so marking an already read item does
        // nothing.
        if (!displayItem.isRead()) {
            EmailItemHelper.setRead(displayItem.getEntity(), true);
        }
    }

    public IEntityBase getEntity() {
        // Returns null before the first bind; getLastMessage and the other accessors dereference
        // displayItem without a check.
        return displayItem == null ? null : displayItem.getEntity();
    }

    protected boolean isSwipeable() {
        return false;
    }

    public boolean onTouchSwipe(int startX, int startY) {
        return false;
    }

    public IMessage getLastMessage(){
        return displayItem.getMessage();
    }

    protected boolean isFlagged(){
        return false;
    }

    public ImageView getReadView(){
        return readView;
    }

    public void setUnreadToTransparent(boolean immediate){
        // true sets the transparent level now; false defers it to the next updateActions, whether
        // from a bind or from flushDeferredBind.
        if (immediate) {
            readView.getDrawable().setLevel(1);
        } else {
            pendingUnreadFade = true;
        }
    }

    public void setShowToCc(boolean showToCc) {
        this.showToCc = showToCc;
    }

    public void setSwipeActive(boolean active) {
        swipeActive = active;
    }

    public DisplayItem getEmailItem(){
        return displayItem;
    }

    public ViewGroup getSwipeViewLayout() {
        return swipeView;
    }

    public void setSwipeViewVisibility(int visibility) {
        // Icons are recomputed only when the swipe view goes from not visible to VISIBLE.
        if (visibility == VISIBLE && swipeView.getVisibility() != VISIBLE) {
            updateIcons();
        }
        swipeView.setVisibility(visibility);
    }

    public void setCheckAnimationValue(int value) {
        // An equal value is ignored, so repeated animation frames do not reset layout params.
        if (checkAnimationValue != value) {
            checkAnimationValue = value;
            updateCheckbox();
        }
    }

    /**
     * Stores the start value without redrawing; the icon changes on the next updateCheckbox, which
     * the next bind or a changed setCheckAnimationValue triggers.
     */
    public void beginCheckAnimation(int checkStart) {
        animating = true;
        checkAnimationValue = checkStart;
    }

    public void flushDeferredBind(){
        // Ends the animation window and then runs the stored update, which reads the item bound
        // now but uses the itemChanged value captured at bind time.
        animating = false;
        if (deferredBind != null) {
            deferredBind.run();
            deferredBind = null;
        }
    }

    @LuaUsedMethod
    public LinearLayout getBottomLayout() {
        return bottomLayout;
    }


    @LuaUsedMethod
    public LinearLayout getRightLayout() {
        return rightLayout;
    }

    public boolean getViewSwiped(){
        return swiped;
    }

    public void setViewSwiped(boolean swiped){
        this.swiped = swiped;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the status display, and any countdown, that onDetachedFromWindow cancelled.
        if (displayItem != null && displayItem.getMailboxType() == 4) {
            updateStatusText();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the one-second refresh so the shared handler no longer runs this view's update
        // after detach.
        UIEnvironmentUtils.getHandler().removeCallbacks(statusRefresh);
        super.onDetachedFromWindow();
    }

    public int getEmptyWidth() {
        DisplayItem item = getEmailItem();
        // Returns 0 when no item is bound; otherwise the helper gets the current width, the shared
        // swipe width and the item.
        return item == null ? 0 : EmailItemViewHelper.getAvailableWidth(this.getWidth(),
                swipeWidthBase, item);
    }
}
