/*
 * Renders one row of the message list: sender, time or send status, subject with preview, message
 * count, state indicator icons, a swipe strip of action icons and an animated check box.
 * bindEmailItem stores the item and calls refreshContent, which derives isRemoteMailbox and then
 * runs updateContent and updateIndicators. Nearly every updater reads the bound item, so an item
 * must be bound before they run. For mailbox type 4 the status column shows send progress, and a
 * waiting scheduled message reposts a one-second runnable on the shared handler while the view is
 * attached. Check animation, batch-edit visibility and unread-icon resets are set from outside and
 * applied when updateCheckAlpha or updateIndicators next runs.
 */
package com.eldaren.email.ui.list.item;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Configuration;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.model.Account;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.model.Message;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.utils.common.ConnectivityUtils;
import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.utils.email.FontSizeObserver;
import com.eldaren.email.utils.email.MailboxUtil;
import com.eldaren.email.utils.email.MessageUtils;
import com.eldaren.email.utils.email.UiUtilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class EmailItemView extends FrameLayout {
    public static final DateFormat fullDateFormat = new SimpleDateFormat("yy-MM-dd HH:mm", EnvironmentUtils.getLocale());
    private static final DateFormat timeOnlyFormat = new SimpleDateFormat("HH:mm", EnvironmentUtils.getLocale());
    /**
     * The pattern text comes from a string resource, so the localized yesterday wording is part of
     * the date pattern itself.
     */
    private static final DateFormat yesterdayFormat = new SimpleDateFormat(
            EnvironmentUtils.getResources().getString(R.string.message_list_date_yesterday), EnvironmentUtils.getLocale());
    private static final DateFormat weekdayFormat = new SimpleDateFormat("EHH:mm", EnvironmentUtils.getLocale());
    private static final DateFormat monthDayFormat = new SimpleDateFormat(
            EnvironmentUtils.getResources().getString(R.string.message_list_date_month_day), EnvironmentUtils.getLocale());
    private static final DateFormat yearDateFormat = new SimpleDateFormat("yy-MM-dd HH:mm", EnvironmentUtils.getLocale());
    /**
     * Created by the first constructed view and then shared by every later instance; a
     * divider-coloured " - " placed between subject and preview when both share a line.
     */
    private static SpannableString separatorSpan;
    /**
     * Full pixel width of the check column, reached at animation values of 100 and above; smaller
     * values scale it down in proportion.
     */
    private final int messageWidth;

    protected EmailItem emailItem;

    protected ViewGroup swipeView;
    protected ImageView syncIcon;
    protected ImageView pendingIcon;
    protected ImageView draftIcon;
    protected ImageView favoriteIcon;
    protected ImageView forwardIcon;
    protected ImageView replyIcon;
    protected ImageView calendarIcon;


    protected ViewGroup messageView;
    protected ImageView checkView;
    protected TextView senderText;
    protected TextView statusText;
    protected TextView subjectText;
    protected TextView countText;
    protected LinearLayout secondaryLayout;
    protected LinearLayout primaryLayout;
    protected LinearLayout linkContainer;
    /**
     * True only when the latest bind replaced a previous item with one of a different id;
     * updateIndicators reads it to decide whether a batch-edit row should animate.
     */
    protected boolean itemChanged = false;
    protected int checkAnimationValue = 0; // working between 0 and 200,
    // where 0= fully off, 100= spacing but no icon, 200= fully on
    protected boolean updatesSuppressed = false;

    protected ViewGroup transitionContainer;
    private ImageView readIcon;
    protected ImageView starIcon;
    private ImageView pinIcon;
    private ImageView attachIcon;
    private ImageView threadIcon;
    private ImageView priorityIcon;
    protected ImageView hiddenIcon;

    /**
     * Set from outside and consumed on the next updateIndicators call, which resets it to false.
     */
    private boolean visibleWhileBatchEdit = false;
    /**
     * Set by setUnreadToTransparent(false) so the read icon's level goes back to 0 on the next
     * indicator update instead of immediately.
     */
    private boolean pendingUnreadReset = false;
    /**
     * Set to true by updateSendStatus for waiting or sending messages and cleared by resetLayout;
     * callers poll it through getShouldReset.
     */
    private boolean shouldReset = false;
    private float iconSpacing;

    /**
     * Derived in refreshContent: true for outgoing items or mailboxes whose type does not support
     * read state; this differs from the isRemoteMailbox() method, which returns true when read
     * state is supported.
     */
    protected boolean isRemoteMailbox;
    protected boolean checkable;
    protected FontSizeObserver.ZoomState zoomState = FontSizeObserver.ZoomState.NORMAL;
    /**
     * Set when the send status is SENDING and cleared only by resetLayout; while set in a type 4
     * mailbox, isNotSending returns false and the swipe strip stays hidden.
     */
    private boolean isSending = false;
    /**
     * Re-evaluates the send status each time it runs; updateSendStatus reposts it every second
     * while a scheduled send is still in the future, which drives the live countdown.
     */
    private final Runnable sendStatusRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                updateSendStatus();
            } catch (EntityNotFoundException e) {
            }
        }
    };
    protected Context context;
    protected LayoutTransition layoutTransition;

    public EmailItemView(final Context context) {
        super(context);
        this.context = context;
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.message_list_item, this, true);

        messageWidth = getResources().getDimensionPixelSize(R.dimen.message_list_check_box_padding);

        swipeView = UiUtilities.getView(this, R.id.swipe_view);
        syncIcon = UiUtilities.getView(this, R.id.sync_icon);
        pendingIcon = UiUtilities.getView(this, R.id.pending_icon);
        draftIcon = UiUtilities.getView(this, R.id.draft_icon);
        favoriteIcon = UiUtilities.getView(this, R.id.favorite_icon);
        forwardIcon = UiUtilities.getView(this, R.id.forward_icon);
        replyIcon = UiUtilities.getView(this, R.id.reply_icon);
        calendarIcon = UiUtilities.getView(this, R.id.calendar_icon);

        messageView = UiUtilities.getView(this, R.id.message_view);
        checkView = UiUtilities.getView(this, R.id.check_box);

        senderText = UiUtilities.getView(this, R.id.sender);
        statusText = UiUtilities.getView(this, R.id.status);
        subjectText = UiUtilities.getView(this, R.id.subject);
        countText = UiUtilities.getView(this, R.id.count);

        secondaryLayout = UiUtilities.getView(this, R.id.secondary_layout);
        primaryLayout = UiUtilities.getView(this, R.id.primary_layout);
        linkContainer = UiUtilities.getView(this, R.id.extra_container);

        transitionContainer = UiUtilities.getView(this, R.id.indicators_transition_container);
        readIcon = UiUtilities.getView(this, R.id.indicator_read);
        starIcon = UiUtilities.getView(this, R.id.indicator_star);
        pinIcon = UiUtilities.getView(this, R.id.indicator_pin);
        attachIcon = UiUtilities.getView(this, R.id.indicator_attach);
        threadIcon = UiUtilities.getView(this, R.id.indicator_thread);
        priorityIcon = UiUtilities.getView(this, R.id.indicator_priority);
        hiddenIcon = UiUtilities.getView(this, R.id.indicator_hidden);
        // INVISIBLE rather than GONE keeps the icon's space in the indicator row; nothing else in
        // this class changes it.
        hiddenIcon.setVisibility(View.INVISIBLE);

        // Attached to the indicator container only while a batch-edit row animates;
        // enableLayoutTransition installs it and the end listener removes it.
        layoutTransition = new LayoutTransition();
        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {
            }

            @Override
            public void endTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {
                // Once an indicator change has finished animating, the item is marked unchanged
                // and the transition is detached, so later plain rebinds change icons without
                // animation.
                emailItem.setChanged(false);
                disableLayoutTransition();
            }
        });

        // A new instance starts with spacing 0, so the spacing is loaded here;
        // onConfigurationChanged reloads it later.
        if (iconSpacing <= 0) {
            updateIconSpacing();
        }

        if (separatorSpan == null) {
            separatorSpan = UiUtilities.createSpannable(new ForegroundColorSpan(getResources().getColor(R.color.divier_color)), " - ");
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The padding dimension can differ under a new configuration, and getEmptyWidth subtracts
        // this spacing once per visible action icon.
        updateIconSpacing();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the send-status check (and with it any countdown) when a recycled row comes
        // back on screen with an item already bound.
        if (emailItem != null) {
            try {
                updateSendStatus();
            } catch (EntityNotFoundException e) {
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops any pending countdown tick so the handler stops updating a row that is off screen;
        // onAttachedToWindow starts it again.
        EnvironmentUtils.getHandler().removeCallbacks(sendStatusRunnable);
        super.onDetachedFromWindow();
    }

    private void updateIconSpacing() {
        iconSpacing = context.getResources().getDimension(R.dimen.email_item_icon_padding);
    }

    public boolean getShouldReset() {
        return shouldReset;
    }

    public void setShouldReset(boolean set) {
        shouldReset = set;
    }

    public void enableLayoutTransition() {
        transitionContainer.setLayoutTransition(layoutTransition);
    }

    public void disableLayoutTransition() {
        // Detaching while a transition is running would cut it short, so in that case the
        // transition stays installed and the end listener calls this method again.
        if (!layoutTransition.isRunning()) {
            transitionContainer.setLayoutTransition(null);
        }
    }

    private boolean isPriority() {
        return emailItem.isFlagged();
    }

    private boolean isFollowUp() {
        return emailItem.isRead();
    }

    private void refreshContent() {
        try {
            IMailbox mailbox = emailItem.requireMailbox();
            // isOutgoing means every message in the item is read; if the mailbox lookup throws,
            // the field keeps its value from the previous bind.
            isRemoteMailbox = isOutgoing() || (mailbox != null && !MailboxUtil.supportsReadState(mailbox.getType()));
        } catch (EntityNotFoundException e) {
        }

        updateContent();
        updateIndicators();

    }

    public void resetLayout() {
        isSending = false;
        // getLayoutParams is null until the view has been added to a parent, so this must only run
        // on a row that is already in the list.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(layoutParams);
        setShouldReset(false);
    }

    protected void updateContent() {
        updateCheckAlpha();
        UiUtilities.setCheckedState(checkView, isSelected());

        // Sender
        CharSequence sender = emailItem.getSender();
        Message msg = null;
        try {
            msg = emailItem.requireLoadedMessage();
        } catch (EntityNotFoundException e) {
        }
        IAccount account = null;
        try {
            account = emailItem.requireAccount();
        } catch (EntityNotFoundException e) {
        }
        // Only for messages not marked incoming, and only when the account is an Account whose
        // address matches the From address exactly; otherwise the item's own sender text stays.
        if (msg != null && !msg.isIncoming() && account instanceof Account) {
            Address from = msg.getFrom();
            String addr = ((Account) account).getEmailAddress();
            if (from != null && TextUtils.equals(from.getAddress(), addr)) {
                // sent from this account's own address, show it as "me"
                sender = EnvironmentUtils.getContext().getResources().getString(R.string.message_compose_me);
            }
        }
        senderText.setText(sender);

        // Status & time column
        try {
            // Mailbox type 4 shows send progress in the status column; every other type shows the
            // item's formatted time. If the mailbox is missing, the status text is left unchanged.
            if(emailItem.requireMailbox().getType() == 4) {
                updateSendStatus();
            } else {
                statusText.setText(emailItem.formatTime());
            }
        } catch (EntityNotFoundException e) {
        }

        updateZoomState();
        updateSubjectLines();

        // The count is shown only for more than one message, but its text is updated only for
        // conversations, so a non-conversation item with a count above one keeps the previous
        // text.
        UiUtilities.setVisibilitySafe(this.countText, UiUtilities.visibilityFor(emailItem.getMessageCount() > 1));
        if (emailItem.isConversation()) {
            this.countText.setText("" + emailItem.getMessageCount());
        }

        // Every rebind starts with the swipe strip hidden; setSwipeViewVisibility(VISIBLE) later
        // refreshes its icons.
        setSwipeViewVisibility(View.GONE);
    }

    /**
     * Does nothing outside mailbox type 4. It is called from updateContent, onAttachedToWindow and
     * the one-second runnable, and it throws if the mailbox or message can't be loaded.
     */
    final void updateSendStatus() throws EntityNotFoundException {
        if(4 == emailItem.requireMailbox().getType()) {
            long scheduleTime = emailItem.getScheduledTime();

            switch (emailItem.getSendStatus()) {
                case WAITING:
                    setShouldReset(true);
                    String statusString;
                    // Offline scheduled sends show the formatted begin time from getScheduleTime,
                    // while online ones count down against getScheduledTime.
                    if (getEmailItem().requireMessage().isScheduledSend()) {
                        if (getEmailItem().requireMessage().isScheduledOffline()) {
                            statusString = context.getResources().getString(R.string.message_list_send_timed_off_line, formatMessageTime(getScheduleTime()));
                        } else {
                            long currentTime = System.currentTimeMillis();
                            long difference = Math.abs(currentTime - scheduleTime);
                            // Example: scheduled 90 seconds ahead gives "timed" text built from a
                            // 90000 ms duration, and the runnable is queued again one second
                            // later, so the text counts down each second until the time is
                            // reached.
                            if (scheduleTime >= 0 && scheduleTime > currentTime) {
                                statusString = context.getResources().getString(R.string.message_list_send_timed, MessageUtils.formatDuration(context,difference));
                                // Removing before posting keeps at most one tick queued, even
                                // though bind, attach and the runnable itself all reach this line.
                                EnvironmentUtils.getHandler().removeCallbacks(sendStatusRunnable);
                                EnvironmentUtils.getHandler().postDelayed(sendStatusRunnable, TimeUnit.SECONDS.toMillis(1));
                            } else {
                                // The scheduled time has passed, so the text depends on whether
                                // the device currently has a connection.
                                if (!ConnectivityUtils.isConnected()) {
                                    statusString = context.getResources().getString(R.string.message_status_pending_no_connection);
                                } else {
                                    statusString = context.getResources().getString(R.string.message_list_send_delivery_pending);
                                }
                            }
                        }
                    } else {
                        statusString = context.getResources().getString(R.string.message_list_send_pending);
                    }
                    statusText.setText(statusString);
                    break;
                case SENDING:
                    setShouldReset(true);
                    statusString = context.getResources().getString(R.string.message_list_sending);
                    statusText.setText(statusString);
                    // Stays true until resetLayout, which hides the swipe strip for this row
                    // through isNotSending.
                    isSending = true;
                    break;
                default:
                    statusString = context.getResources().getString(R.string.message_list_send_delivery_pending);
                    statusText.setText(statusString);

            }
        }
    }

    protected void updateSubjectLines() {
        // SIMPLIFY allows one subject line and updateSubjectWithPreview then adds no preview;
        // other zoom states allow two lines.
        if(FontSizeObserver.getInstance().getZoomState().equals(FontSizeObserver.ZoomState.SIMPLIFY)) {
            subjectText.setMaxLines(1);
        } else {
            subjectText.setMaxLines(2);
        }

        // Position 0 means the snippet's line count hasn't been measured yet: the snippet alone is
        // shown, and the count is read just before the next draw.
        if(emailItem.getPosition() == 0) {
            subjectText.setText(emailItem.getSnippet());
            subjectText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first so the listener runs once; the measured line count is stored
                    // as the position and the text is rebuilt with the preview.
                    subjectText.getViewTreeObserver().removeOnPreDrawListener(this);
                    emailItem.setPosition(subjectText.getLineCount());
                    updateSubjectWithPreview();
                    return true;
                }
            });
        } else {
            updateSubjectWithPreview();
        }
    }

    final void updateSubjectWithPreview() {
        SpannableStringBuilder subject = new SpannableStringBuilder("");
        final FontSizeObserver.ZoomState zoomState = FontSizeObserver.getInstance().getZoomState();

        subject.append(emailItem.getSnippet());
        if (!zoomState.equals(FontSizeObserver.ZoomState.SIMPLIFY)) {
            if (!TextUtils.isEmpty(emailItem.getPreviewText())) {
                // Example: a snippet that wrapped to 2 lines continues inline with " - " and the
                // preview; a snippet of 1 line puts the preview on a new second line.
                if (emailItem.getPosition() > 1) {
                    // Show subject and preview
                    subject.append(separatorSpan);
                } else {
                    subject.append("\n");
                }
                subject.append(emailItem.getPreviewText());
            }

        }
        subjectText.setText(subject);
    }

    private void updateCheckAlpha() {
        ViewGroup.LayoutParams params = checkView.getLayoutParams();
        // Value 0 removes the check box from layout entirely; any other value makes it visible so
        // its width can animate.
        if (checkAnimationValue == 0 && View.GONE != checkView.getVisibility()) {
            checkView.setVisibility(View.GONE);
        } else if (checkAnimationValue != 0 && View.GONE == checkView.getVisibility()) {
            checkView.setVisibility(View.VISIBLE);
        }

        // Example: value 150 gives full width and alpha 0.5, value 200 full width and alpha 1.
        if (checkAnimationValue > 100) {
            // we're in the icon fade "live zone"
            checkView.setAlpha((checkAnimationValue * .01f) - 1);
            params.width = messageWidth;
            checkView.setLayoutParams(params);
        } else {
            checkView.setAlpha(0f);
            // Example: value 50 gives half of messageWidth with alpha 0, so the row shifts over
            // before the icon fades in.
            params.width = (int) (messageWidth * checkAnimationValue * .01f);
            checkView.setLayoutParams(params);
        }
    }

    protected void updateZoomState() {
        FontSizeObserver fsm = FontSizeObserver.getInstance();
        FontSizeObserver.ZoomState newZoom = fsm.getZoomState();
        // Zoom is applied to the icons and text only when the observer's state differs from the
        // one last applied to this row.
        if (newZoom != zoomState) {
            zoomState = newZoom;
            fsm.applyZoom(readIcon);
            fsm.applyZoom(starIcon);
            fsm.applyZoom(pinIcon);
            fsm.applyZoom(attachIcon);
            fsm.applyZoom(threadIcon);
            fsm.applyZoom(priorityIcon);
            fsm.applyZoom(hiddenIcon);
            fsm.applyZoom(transitionContainer);
            fsm.applyZoomToLayout(messageView);
            fsm.applyZoom(senderText);

            // reset any cached subject-line formatting
            emailItem.setPosition(0);
        }
    }

    private void updateIconVisibility() {
        // The strip is hidden while a type 4 item is sending, or when the mailbox can't be loaded,
        // since isNotSending then returns false.
        UiUtilities.setVisibilitySafe(swipeView, UiUtilities.visibilityFor(isNotSending()));
        if (isNotSending()) {
            UiUtilities.setVisibilitySafe(favoriteIcon, UiUtilities.visibilityFor(canAttach()));
            UiUtilities.setVisibilitySafe(syncIcon, UiUtilities.visibilityFor(isSyncMailbox()));
            UiUtilities.setVisibilitySafe(pendingIcon, UiUtilities.visibilityFor(isRemoteMailbox()));
            UiUtilities.setVisibilitySafe(draftIcon, UiUtilities.visibilityFor(isDraftVisible()));
            UiUtilities.setVisibilitySafe(forwardIcon, UiUtilities.visibilityFor(isTrashMailbox()));
            UiUtilities.setVisibilitySafe(replyIcon, UiUtilities.visibilityFor(isFinishedUnread()));
            UiUtilities.setVisibilitySafe(calendarIcon, UiUtilities.visibilityFor(isRetryable()));

            try {
                if (MailboxUtil.supportsReadState(emailItem.requireMailbox().getType())) {
                    // Levels are set only for mailbox types that support read state: the sync icon
                    // uses level 0 for starred items and 1 otherwise, and the pending icon follows
                    // the isRemoteMailbox field.
                    UiUtilities.setImageLevel(syncIcon, isStarred() ? 0 : 1);
                    UiUtilities.setImageLevel(pendingIcon, isRemoteMailbox ? 1 : 0);
                }
            } catch (EntityNotFoundException e) {}
        }
    }

    private boolean canAttach() {
        boolean canAttach = false;
        try {
            canAttach = MailboxUtil.canMove(emailItem.getAccount(), emailItem.requireMailbox());
        } catch (EntityNotFoundException e) {}
        return canAttach;
    }

    private boolean isSyncMailbox() {
        boolean isSync = false;
        try {
            isSync = MailboxUtil.supportsFlag(emailItem.requireMailbox().getType());
        } catch (EntityNotFoundException e) {}
        return isSync;
    }

    private boolean isRemoteMailbox() {
        boolean isRemote = false;
        try {
            isRemote = MailboxUtil.supportsReadState(emailItem.requireMailbox().getType());
        } catch (EntityNotFoundException e) {}
        return isRemote;
    }

    private boolean isDraftVisible() {
        return true;
    }

    private boolean isTrashMailbox() {
        boolean isTrash = false;
        try {
            isTrash = MailboxUtil.isTrash(emailItem.requireMailbox());
        } catch (EntityNotFoundException e) {}
        return isTrash;
    }

    private boolean isFinishedUnread() {
        boolean isUnread = false;
        try {
            if (emailItem.requireMailbox().getType() == 4 && !emailItem.isReplyable()) {
                isUnread = true;
            }
        } catch (EntityNotFoundException e) {}
        return isUnread;
    }

    private boolean isRetryable() {
        boolean isRetry = false;
        try {
            if (emailItem.requireMailbox().getType() == 4 && isDraft()) {
                isRetry = true;
            }
        } catch (EntityNotFoundException e) {}
        return isRetry;
    }

    private boolean isNotSending() {
        // Starts false, so a failed mailbox lookup counts as sending.
        boolean isNotSending = false;
        try {
            if (!(emailItem.requireMailbox().getType() == 4 && isSending)) {
                isNotSending = true;
            }
        } catch (EntityNotFoundException e) {}
        return isNotSending;
    }

    protected void updateIndicators() {
        if (updatesSuppressed) {
            // no indicator updates while a check animation is in progress
            return;
        }

        // Apply the level reset requested by setUnreadToTransparent(false).
        if (pendingUnreadReset) {
            // Applies the reset requested by setUnreadToTransparent(false).
            readIcon.getDrawable().setLevel(0);
            pendingUnreadReset = false;
        }

        // A view kept visible during a batch edit only animates its indicators
        // when its own item has changed.
        if (!itemChanged && getVisibleWhileBatchEdit()) {
            // The batch-edit flag is used up here, so a row kept visible is checked only on its
            // first update after the flag is set.
            setVisibleWhileBatchEdit(false);
            if (!emailItem.isChanged()) {
                return;
            }

            // The item changed, so the visibility and level changes below animate, and the
            // transition's end listener removes the transition again.
            enableLayoutTransition();
        }

        setVisibilityIfChanged(readIcon, toVisibility(!isRemoteMailbox));
        // Level 1, set by setUnreadToTransparent(true), is kept; any other level returns to 0.
        if (!isRemoteMailbox && readIcon.getDrawable().getLevel() != 1) {
            setLevelIfChanged(readIcon, 0);
        }

        setVisibilityIfChanged(starIcon, toVisibility(isStarred()));

        try {
            setVisibilityIfChanged(pinIcon, toVisibility(emailItem.isCalendarItem() && MailboxUtil.supportsReadState(emailItem.requireMailbox().getType())));
        } catch (EntityNotFoundException e) {}

        setVisibilityIfChanged(attachIcon, toVisibility(isMarked()));

        setVisibilityIfChanged(threadIcon, toVisibility(hasThreadCount()));
        setVisibilityIfChanged(priorityIcon, toVisibility(isPriority() || isFollowUp()));

        // Priority icon levels: flagged and read gives 2, flagged only gives 0, read only gives 1;
        // when neither applies the icon is GONE and its level is left as it was.
        if (isPriority() && isFollowUp()) {
            setLevelIfChanged(priorityIcon, 2);
        } else if (isPriority()) {
            setLevelIfChanged(priorityIcon, 0);
        } else if (isFollowUp()) {
            setLevelIfChanged(priorityIcon, 1);
        }
    }

    private void setVisibilityIfChanged(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            // only touch the view when the visibility really changes
            view.setVisibility(visibility);
        }
    }

    protected void setLevelIfChanged(ImageView view, int level) {
        // -1 means keep the current level; a matching level also returns early, so the hide and
        // show below happen only on a real change.
        if (level == -1 || view.getDrawable().getLevel() == level) {
            return;
        }

        view.setVisibility(View.INVISIBLE);
        view.getDrawable().setLevel(level);
        view.setVisibility(View.VISIBLE);
    }

    private int toVisibility(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    public View getMessageView() {
        return messageView;
    }

    /**
     * Subtracts iconSpacing once for each action icon that updateIconVisibility would show.
     * Example: width 1080, spacing 48, with the draft icon plus two others gives 1080 - 144 = 936.
     */
    public int getEmptyWidth() {
        float width = getWidth();

        if (isDraftVisible()) {
            width -= iconSpacing;
        }

        if (canAttach()) {
            width -= iconSpacing;
        }

        if (isRemoteMailbox()) {
            width -= iconSpacing;
        }

        if (isSyncMailbox()) {
            width -= iconSpacing;
        }

        if (isTrashMailbox()) {
            width -= iconSpacing;
        }

        if (isFinishedUnread()) {
            width -= iconSpacing;
        }
        if (isRetryable()) {
            width -= iconSpacing;
        }

        return (int) width;
    }

    /**
     * Selection is read from the bound item instead of the view's own selected flag, so
     * setSelected on this view does not change the result.
     */
    @Override
    final public boolean isSelected() {
        return emailItem.isSelected();
    }

    public void bindEmailItem(EmailItem dummyItem) {
        // False on the first bind; true only when an earlier item existed and the new item's id
        // differs.
        itemChanged = (emailItem != null && !dummyItem.getId().equals(emailItem.getId()));
        emailItem = dummyItem;
        refreshContent();
    }

    public boolean isStarred() {
        return emailItem.isAllFlagged();
    }

    public boolean isOutgoing() {
        return emailItem.isAllRead();
    }

    public boolean isDraft() {
        return emailItem.isReplyable();
    }

    public long getScheduleTime() {
        return emailItem.getBeginTime();
    }

    private boolean hasThreadCount() {
        return emailItem.getThreadCount() > 0;
    }

    private boolean isMarked() {
        return emailItem.isInvitation();
    }

    public ImageView getReadView() {
        return readIcon;
    }

    public void setUnreadToTransparent(boolean animate) {
        if (animate) {
            // The level changes at once; the false branch defers a reset to level 0 until the next
            // updateIndicators.
            readIcon.getDrawable().setLevel(1);
        } else {
            pendingUnreadReset = true;
        }
    }

    public void setCheckable(boolean b) {
        checkable = b;
    }

    public boolean isSending() {
        return isSending;
    }

    public EmailItem getEmailItem() {
        return emailItem;
    }

    public ViewGroup getSwipeViewLayout() {
        return swipeView;
    }

    public void setSwipeViewVisibility(int visibility) {
        if (visibility == View.VISIBLE && swipeView.getVisibility() != View.VISIBLE) {
            updateIconVisibility();
        }
        swipeView.setVisibility(visibility);
    }

    /**
     * Applies the new value at once; see the check animation field for the 0 to 200 scale.
     */
    public void setCheckAnimationValue(int value) {
        checkAnimationValue = value;
        updateCheckAlpha();
    }

    /**
     * Stores the starting value without applying it and suppresses indicator updates until
     * clearUpdatesSuppressed is called.
     */
    public void beginCheckAnimation(int initialValue) {
        updatesSuppressed = true;
        checkAnimationValue = initialValue;
    }

    public void clearUpdatesSuppressed() {
        updatesSuppressed = false;
    }

    public boolean getVisibleWhileBatchEdit() {
        return visibleWhileBatchEdit;
    }

    public void setVisibleWhileBatchEdit(boolean flag) {
        visibleWhileBatchEdit = flag;
    }

    /**
     * Compares calendar fields, not elapsed time. Example: a message from 09:15 today shows only
     * the time; one from the previous day of the same month uses the yesterday pattern; an earlier
     * day in the same Monday-start week shows the weekday; other days in the year use the
     * month-day pattern.
     */
    public static String formatMessageTime(long timestamp) {
        final Calendar msgTime = Calendar.getInstance();
        msgTime.setTimeInMillis(timestamp);
        final Calendar nowTime = Calendar.getInstance();
        nowTime.setTimeInMillis(System.currentTimeMillis());
        String result;
        if (msgTime.get(Calendar.YEAR) == nowTime.get(Calendar.YEAR)) {
            if (msgTime.get(Calendar.MONTH) == nowTime.get(Calendar.MONTH)) {
                if (msgTime.get(Calendar.DAY_OF_MONTH) == nowTime.get(Calendar.DAY_OF_MONTH)) {
                    // Same calendar day
                    result = timeOnlyFormat.format(timestamp);
                } else if (nowTime.get(Calendar.DAY_OF_MONTH) - msgTime.get(Calendar.DAY_OF_MONTH) < 2) {
                    // Same month & year, day difference below two
                    result = yesterdayFormat.format(timestamp);
                } else if (isSameWeek(msgTime, nowTime, Calendar.MONDAY)) {
                    // Same week -- show abbrev. day name
                    result = weekdayFormat.format(timestamp);
                } else {
                    // Same month, other week - show month day
                    result = monthDayFormat.format(timestamp);
                }
            } else {
                // Same year, but different month - show month day
                result = monthDayFormat.format(timestamp);
            }

        } else {
            // Different year, show full date
            result = yearDateFormat.format(timestamp);
        }
        return result;
    }

    private static boolean isSameWeek(Calendar c1, Calendar c2, int workDayStartsOrdinal) {
        // Example: with Sunday as the calendar's first day, the offset is (2 + 7 - 1) % 7 = 1.
        // Both dates are moved back one day, so a Monday-start week falls on one Sunday-start
        // WEEK_OF_MONTH row, and month and week are then compared.
        int c1Offset = (workDayStartsOrdinal + 7 - c1.getFirstDayOfWeek()) % 7;
        int c2Offset = (workDayStartsOrdinal + 7 - c2.getFirstDayOfWeek()) % 7;
        c1.add(Calendar.DAY_OF_MONTH, -c1Offset);
        c2.add(Calendar.DAY_OF_MONTH, -c2Offset);
        boolean same = (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.WEEK_OF_MONTH) == c2.get(Calendar.WEEK_OF_MONTH));
        // Calendar.add changes the caller's objects, so both dates are shifted back to their
        // original values before returning.
        c1.add(Calendar.DAY_OF_MONTH, c1Offset);
        c2.add(Calendar.DAY_OF_MONTH, c2Offset);
        return same;
    }
}
