/*
 * Hosts the reader's message header: a compact summary child or an expanded details child, plus a
 * row of star and encryption flag icons. bindData takes the message from a HeaderDataSource and
 * creates the summary child once, as the unsub variant in secure mode and the normal one
 * otherwise. It then shows summary or details according to the source's mode, and refreshHeader
 * later re-renders whichever child is active. A long press or the onOps callback builds a
 * ListDialog whose action ids come back through onButtonClick to the HeaderDelegate, the flag
 * helpers or the data source. onFinishInflate must run before binding, because it looks up every
 * container and icon.
 */
package com.eldaren.email.ui.reader.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.eldaren.himail.R;

import com.eldaren.email.flags.FeatureRegistry;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Recipient;
import com.eldaren.email.d.sort.MessageStates;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.ListDialog;
import com.eldaren.email.ui.list.info.EmailItemHelper;
import com.eldaren.email.ui.share.ShareDialog2;
import android.animation.AnimatorListenerAdapter;
import com.eldaren.email.mailutil.MailHelper;
import com.eldaren.email.contact.MailboxUtils;
import com.eldaren.email.contact.MeetingTextFormatter;
import com.eldaren.email.attachment.ViewUtils;

/**
 * Acts as the delegate for both header children it creates, so their callbacks for ops, the
 * details toggle, draft edit and delete, and address checks all arrive here.
 */
public class MessageHeaderView extends LinearLayout implements View.OnLongClickListener,
        BaseDialog.DialogClickListener,
        MessageHeaderView2.HeaderDelegate,
        MessageHeaderView3.MessageHeaderDelegate {

    /**
     * Supplies the bound message, its account and the display mode; setDetailsExpanded and
     * setTranslated let this view write its toggles back, so the source keeps that state across
     * binds.
     */
    public interface HeaderDataSource {
        MessageItem getThread();

        boolean isEncrypted();

        Container getAccount();

        boolean isDetailsMode();

        boolean isTranslated();

        void setTranslated(boolean translated, boolean manuallyTranslated);

        void setDetailsExpanded(boolean expand);

        Recipient getTranslation();
    }

    /**
     * Receives the actions that leave this view: reply and forward through the inherited expand
     * callbacks, draft editing through loadMessage, deletion, and the message-info request raised
     * on collapse.
     */
    public interface HeaderDelegate extends ExpandListener {
        void loadMessage(long threadId);

        void deleteMessage(MessageItem message);
        void showMessageInfo(MessageItem messageItem);
    }

    private ViewGroup detailsContainer;
    private ViewGroup headerContainer;
    private ViewGroup flagsContainer;
    private View bottomLine;

    private HeaderDataSource dataSource;
    /**
     * Message taken from the source at bind time; when it is null, bindData leaves the children
     * untouched.
     */
    private MessageItem message;
    /**
     * Account of the bound message; its id goes with reply and forward requests, so those paths
     * expect it to be non-null.
     */
    private Folder account;
    private HeaderDelegate delegate;
    /**
     * Last dialog built, kept so that one still showing can be dismissed before a new one replaces
     * it.
     */
    private ListDialog optionsDialog;

    /**
     * Created on the first bind that has a message and reused afterwards, so that first bind fixes
     * the choice between the secure and normal variants.
     */
    private MessageHeaderView3 headerView;
    /**
     * Stays null until details are first shown; animateFlagsVisibility checks for that before
     * adding its animator.
     */
    private MessageHeaderDetailView detailsView;

    private ImageView starFlag;
    private ImageView encryptedFlag;

    /**
     * Set in bindData when the message is signed or encrypted; updateFlags shows the encryption
     * icon only while this is false.
     */
    private boolean hasSecurityInfo;

    public MessageHeaderView(Context context) {
        this(context, null);
    }

    public MessageHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Layout editor previews skip the child lookups and sizing.
        if (isInEditMode()) {
            return;
        }

        headerContainer = (ViewGroup) ViewUtils.findChildView(this, R.id.header_container);
        detailsContainer = (ViewGroup) ViewUtils.findChildView(this, R.id.message_header_details_container);
        flagsContainer = (ViewGroup) ViewUtils.findChildView(this, R.id.flags);
        starFlag = (ImageView) ViewUtils.findChildView(this, R.id.star_flag);
        encryptedFlag = (ImageView) ViewUtils.findChildView(this, R.id.encrypted_flag);
        bottomLine = ViewUtils.findChildView(this, R.id.bottom_line);

        // Applies ReaderTextSizer dimensions to this view's padding, the bottom line's top margin
        // and both flag icons.
        ReaderTextSizer sizer = ReaderTextSizer.getInstance();
        sizer.applySmallPaddingLarge(this);
        sizer.applyMarginTop(bottomLine);
        sizer.applyAvatarSize(starFlag);
        sizer.applyAvatarSize(encryptedFlag);
    }

    /**
     * Can be called again with new data; the summary child is built only once, but onBind, the
     * flag state and the summary or details choice are refreshed on every bind that has a message.
     */
    public void bindData(HeaderDataSource dataSource) {
        this.dataSource = dataSource;
        this.message = dataSource.getThread();
        this.account = message != null ? message.getAccount() : null;

        // Reset on each bind so a previous message's security state does not carry over; it stays
        // false when there is no message.
        hasSecurityInfo = false;
        if (message != null) {
            if (message.isSigned() || message.isEncrypted()) {
                hasSecurityInfo = true;
            }

            boolean needAddHeader = headerView == null;

            if (needAddHeader) {
                if (isSecureMode()) {
                    headerView = new MessageHeaderUnsubView(getContext());
                } else {
                    headerView = new MessageHeaderNormalView(getContext());
                }
                headerContainer.addView(headerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                headerView.setMessageHeaderDelegate(this);
                headerView.setHeaderDelegate(this);
            }
            headerView.onBind(message);
            // Flags are applied without animation at bind time, so a rebound header shows its
            // final state at once.
            animateFlagsVisibility(false);

            if (dataSource.isDetailsMode()) {
                showDetails();
            } else {
                showSummary();
            }
        }
    }

    public void setMessageHeaderViewDelegate(HeaderDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Does nothing before bindData. It re-renders only the child for the source's current mode,
     * then updates the flags, animating only when asked and only if their visibility changes.
     * Details mode relies on showDetails having already created detailsView.
     */
    public void refreshHeader(boolean animated) {
        if (dataSource != null) {
            if (dataSource.isDetailsMode()) {
                detailsView.refreshState();
                detailsView.requestLayout();
            } else {
                headerView.refreshState();
                headerView.requestLayout();
            }
            animateFlagsVisibility(animated);
        }
    }

    /**
     * Sets the final flag state directly. The encryption icon uses the success drawable only when
     * the message is decrypted and isContentReady is false. The star icon is shown with its
     * drawable level set to the attendance status, and hidden when that status is -1. The cast
     * requires the message to be a MessageDetails.
     */
    private void updateFlags(boolean show) {
        flagsContainer.setVisibility(show ? VISIBLE : GONE);
        encryptedFlag.setVisibility(message.isEncrypted() && !hasSecurityInfo ? VISIBLE : GONE);
        if (message.isEncrypted() && !hasSecurityInfo) {
            final boolean success = message.isDecrypted() && !MailHelper.isContentReady(message);
            encryptedFlag.setImageResource(success ? R.drawable.message_list_item_encryption_success : R.drawable.message_list_item_encryption);
        }
        final int status = MeetingTextFormatter.getAttendanceStatus((MessageDetails) message);
        if (status != -1) {
            ViewUtils.setVisibilityIfChanged(starFlag, ViewUtils.visibilityOf(true));
            ViewUtils.setDrawableLevel(starFlag, status);
        } else {
            ViewUtils.setVisibilityIfChanged(starFlag, ViewUtils.visibilityOf(false));
        }
    }

    /**
     * Flags should show for meeting requests and encrypted messages. When visibility would not
     * change, or animate is false, updateFlags applies the state directly. Otherwise the header
     * container slides by one flag width while the details container follows it. Once the slide
     * ends, the children's own animators run.
     */
    private void animateFlagsVisibility(boolean animate) {
        boolean flagsVisible = flagsContainer.getVisibility() == VISIBLE;
        boolean shouldShow = MeetingTextFormatter.isMeetingRequest((MessageDetails) message) || message.isEncrypted();

        if (flagsVisible == shouldShow || !animate) {
            updateFlags(shouldShow);
        } else {
            // Example: with a flag size of 24 px, showing the flags slides the header from 0 to 24
            // and hiding them slides it from 0 to -24.
            float oldTranslate = getResources().getDimensionPixelSize(R.dimen.reader_flag_size);
            // The icons stay invisible during the slide and get full alpha back when it ends.
            starFlag.setImageAlpha(0);
            encryptedFlag.setImageAlpha(0);
            ObjectAnimator flagAnimator = ObjectAnimator.ofFloat(headerContainer, "translationX", 0, shouldShow ? oldTranslate : -oldTranslate);
            flagAnimator.setDuration(300);
            flagAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Keeps the details container aligned with the header on every animation
                    // frame.
                    detailsContainer.setTranslationX(headerContainer.getTranslationX());
                }
            });
            final boolean showFlags = shouldShow;
            flagAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The slide is only visual: both translations return to 0 before updateFlags
                    // makes the real visibility change.
                    headerContainer.setTranslationX(0);
                    detailsContainer.setTranslationX(0);
                    starFlag.setImageAlpha(255);
                    encryptedFlag.setImageAlpha(255);
                    updateFlags(showFlags);
                }
            });
            Animator headerAnimator = headerView.createAnimator();
            headerAnimator.setDuration(300);

            AnimatorSet set = new AnimatorSet();
            // The header and details animators each start after the 300 ms flag slide, so they run
            // together once it has finished.
            set.play(headerAnimator).after(flagAnimator);
            if (detailsView != null) {
                Animator detailAnimator = detailsView.createAnimator();
                detailAnimator.setDuration(300);
                set.play(detailAnimator).after(flagAnimator);
            }
            set.start();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Consumes the long press after requesting the options dialog.
        onOps();
        return true;
    }

    /**
     * Creates and wires the details child on first use; onBind runs on every call so the child
     * reflects the current message.
     */
    private void showDetails() {
        if (detailsView == null) {
            detailsView = new MessageHeaderDetailView(getContext());
            detailsView.setMessageHeaderDelegate(this);
            detailsView.setHeaderDelegate(this);
            detailsContainer.addView(detailsView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        detailsView.onBind(message);
        headerContainer.setVisibility(GONE);
        detailsContainer.setVisibility(VISIBLE);
    }

    private void showSummary() {
        headerContainer.setVisibility(VISIBLE);
        detailsContainer.setVisibility(GONE);
    }

    @Override
    public boolean isMyAddress(String emailAddress) {
        if (dataSource.getAccount() instanceof Folder) {
            return TextUtils.equals(emailAddress, ((Folder) dataSource.getAccount()).getRemoteId());
        }
        return false;
    }

    @Override
    public boolean isSecureMode() {
        return dataSource.isEncrypted();
    }

    @Override
    public void onCollapse() {
        delegate.showMessageInfo(message);
    }

    /**
     * Skipped when the message is null or can no longer be found in MailStore. A dialog that is
     * still showing is dismissed so that only one is open. The action ids added below are the ones
     * onButtonClick dispatches on.
     */
    @Override
    public void onOps() {
        if (!tryDeleteMessage(message)) {
            return;
        }

        if (optionsDialog != null && optionsDialog.isShowingDialog()) {
            optionsDialog.dismiss();
        }
        optionsDialog = new ListDialog();
        
        // Reply, reply all and forward (ids 1 to 3) appear only when canReply allows them.
        if (canReply(message)) {
            optionsDialog.addAction(1, R.string.reply_action, this)
                         .addAction(2, R.string.reply_all_action, this)
                         .addAction(3, R.string.forward_action, this);
        }

        // Flag actions follow the attendance status. For -1, the status index decides: 4 adds id
        // 4, and 2 adds ids 6 and 7. Status 0 adds 7 and 8, 1 adds 8 and 6, and 2 adds 5; any
        // other value adds nothing.
        if (MessageStates.isEditable(message.getMailbox())) {
            final int status = MeetingTextFormatter.getAttendanceStatus((MessageDetails) message);
            switch (status) {
                case -1:
                    final int flagStatus = MeetingTextFormatter.getAttendanceStatusIndex((MessageDetails) message);
                    if (flagStatus == 4) {
                        optionsDialog.addAction(4, R.string.mark_flag_action, this);
                    } else if (flagStatus == 2) {
                        optionsDialog
                                .addAction(6, R.string.mark_flag_action, this)
                                .addAction(7, R.string.complete_action, this);
                    }
                    break;
                case 0:
                    optionsDialog
                            .addAction(7, R.string.complete_action, this)
                            .addAction(8, R.string.remove_flag_action, this);
                    break;
                case 1:
                    optionsDialog
                            .addAction(8, R.string.remove_flag_action, this)
                            .addAction(6, R.string.mark_flag_action, this);
                    break;
                case 2:
                    optionsDialog.addAction(5, R.string.remove_flag_action, this);
                    break;
            }
        }

        if (MailboxUtils.canOpenFolder(getContext(), message)) {
            // Delete (id 9) is offered only when MailboxUtils.canOpenFolder returns true.
            optionsDialog.addAction(9, R.string.delete, this);
        }

        boolean contentReady = MailHelper.isContentReady(message);

        // Translation needs a translation from the source and isContentReady returning false; the
        // translated flag then picks translate back (11) or translate (10).
        if (dataSource.getTranslation() != null && !contentReady) {
            if (dataSource.isTranslated()) {
                optionsDialog.addAction(11, R.string.translate_back_action, this);
            } else {
                optionsDialog.addAction(10, R.string.translate_action, this);
            }
        }
        // Share (id 12) is hidden for S/MIME-signed messages and when the share capability is off.
        if (!dataSource.getThread().isSmimeSigned()
            && FeatureRegistry.getCapabilities().isShareEnabled()) {
            optionsDialog.addAction(12, R.string.share_action, this);
        }
        // The cast requires the view's context to be a FragmentActivity.
        optionsDialog.setNegativeButton(R.string.dialog_negative_label, null).showInActivity((FragmentActivity) getContext());
    }

    private boolean canReply(MessageItem message) {
        // Unencrypted messages can always be answered; encrypted ones only after decryption and
        // while isContentReady is false.
        if (message.isEncrypted()) {
            return !MailHelper.isContentReady(message) && message.isDecrypted();
        } else {
            return true;
        }
    }

    @Override
    public void onButtonClick(BaseDialog dialog, final int buttonId) {
        // Each id first logs a reader_one_mail_ops event. Ids 4 and 5 set or clear the flagged
        // state, while 6, 7 and 8 write flag values 2, 1 and 0.
        switch (buttonId) {
            case 1:
                AnalyticsTracker.trackEvent(getContext(), "reader_one_mail_ops", "click_reply");
                replyToMessage();
                break;
            case 2:
                AnalyticsTracker.trackEvent(getContext(), "reader_one_mail_ops", "click_reply_all");
                replyAllToMessage();
                break;
            case 3:
                AnalyticsTracker.trackEvent(getContext(), "reader_one_mail_ops", "click_forward");
                forwardMessage();
                break;
            case 4:
                AnalyticsTracker.trackEvent(getContext(), "reader_one_mail_ops", "click_mark_favorite_one_mail");
                EmailItemHelper.setFlagged(message, true);
                break;
            case 5:
                AnalyticsTracker.trackEvent(getContext(), "reader_one_mail_ops", "click_clear_favorite_one_mail");
                EmailItemHelper.setFlagged(message, false);
                break;
            case 6:
                AnalyticsTracker.trackEvent(getContext(), "reader_one_mail_ops", "click_mark_flag_one_mail");
                EmailItemHelper.setFlagValue(message, 2);
                break;
            case 7:
                AnalyticsTracker.trackEvent(getContext(), "reader_one_mail_ops", "click_mark_complete_one_mail");
                EmailItemHelper.setFlagValue(message, 1);
                break;
            case 8:
                AnalyticsTracker.trackEvent(getContext(), "reader_one_mail_ops", "click_clear_flag_one_mail");
                EmailItemHelper.setFlagValue(message, 0);
                break;
            case 9:
                AnalyticsTracker.trackEvent(getContext(), "reader_one_mail_ops", "click_delete_one_mail");
                deleteMessage();
                break;
            case 10:
                AnalyticsTracker.trackEvent(getContext(), "reader_one_mail_ops", "click_translate");
                translateMessage();
                break;
            case 11:
                AnalyticsTracker.trackEvent(getContext(), "reader_one_mail_ops", "click_translate_back");
                translateBack();
                break;
            case 12:
                AnalyticsTracker.trackEvent(getContext(), "reader_one_mail_ops", "click_share_eml");
                shareMessage(dataSource.getThread());
            default:
                break;
        }
    }

    private void shareMessage(MessageItem messageItem) {
        // Shows the share dialog, which needs a FragmentActivity context like the options dialog.
        ShareDialog2.newInstance(messageItem).showInActivity((FragmentActivity) getContext());
    }

    @Override
    public void onDetails() {
        // Toggles from what is currently on screen rather than from the source's mode, then writes
        // the new state back so later binds and refreshes follow it.
        boolean expand = !isDetailsVisible();
        dataSource.setDetailsExpanded(expand);
        if (expand) {
            AnalyticsTracker.trackEvent(getContext(), "reader_expand_collapse_header",
                    "show_mail_header_detail");
            showDetails();
        } else {
            AnalyticsTracker.trackEvent(getContext(), "reader_expand_collapse_header",
                    "hide_mail_header_detail");
            showSummary();
        }
    }

    @Override
    public void onDeleteDraft() {
        // Both draft actions go to the delegate: delete passes the message, and edit passes only
        // its id.
        delegate.deleteMessage(message);
    }

    @Override
    public void onEditDraft() {
        delegate.loadMessage(message.getId());
    }

    @Override
    public Container getContextAccount() {
        return dataSource.getAccount();
    }

    private boolean isDetailsVisible() {
        // The details container's visibility is what records which mode is on screen.
        return detailsContainer.getVisibility() == VISIBLE;
    }

    /**
     * Checks that the message can still be looked up in the store.
     */
    private boolean tryDeleteMessage(MessageItem message) {
        if (message == null) {
            return false;
        }
        // Only the lookup's outcome matters and its result is discarded; an EntityException counts
        // as the message being gone.
        try {
            MailStore.getInstance().getMessage(message.getId());
            return true;
        } catch (EntityException e) {
            return false;
        }
    }

    private void replyToMessage() {
        // Reply and reply all differ only in the boolean passed to onExpandChanged, and forward
        // uses onExpand; all three need the account set by bindData.
        delegate.onExpandChanged(message, false, account.getId());
    }

    private void replyAllToMessage() {
        delegate.onExpandChanged(message, true, account.getId());
    }

    private void forwardMessage() {
        delegate.onExpand(message, account.getId());
    }

    private void deleteMessage() {
        delegate.deleteMessage(message);
    }

    private void translateMessage() {
        if (dataSource != null) {
            // Translating passes true for both flags, marking a manual translation; translating
            // back clears both.
            dataSource.setTranslated(true, true);
        }
    }

    private void translateBack() {
        if (dataSource != null) {
            dataSource.setTranslated(false, false);
        }
    }
}
