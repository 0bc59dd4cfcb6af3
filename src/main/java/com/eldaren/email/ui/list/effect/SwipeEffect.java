/*
 * Implements swipe-to-reveal on list rows: touch events on the ListView drive a small state
 * machine (CLOSED, DETECTING, SWIPING, OPEN, CLOSING) that slides the touched row's message view
 * left to expose its action panel. onTouchEvent finds the row under the finger, tracks velocity
 * and decides whether a drag opens the panel, and a tap on a visible panel button is routed to
 * handleItemAction. Actions close the row through reset, whose delayed end runs a per-action
 * ISwipeResetCallback that calls the activity delegate, sometimes after shrinking the row with
 * animateCollapse. swipeItem is set when detection starts and cleared when closing begins, and the
 * tracking fields are shared by all these methods.
 */
package com.eldaren.email.ui.list.effect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.eldaren.email.R;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.Account;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.model.Message;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.context.EmailActivity;
import com.eldaren.email.ui.context.IActivityContext;
import com.eldaren.email.ui.context.IEmailItemListDelegate;
import com.eldaren.email.ui.context.IEmailItemOpsDelegate;
import com.eldaren.email.ui.list.item.EmailItemView;
import com.eldaren.email.ui.timer.TimerActivity;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.utils.email.MailboxUtil;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.Collections;

public class SwipeEffect extends AbstractEffect {

    /**
     * Run once a row has finished sliding back closed; each panel action supplies one, and an
     * extra one can be registered through setResetCallback.
     */
    public interface ISwipeResetCallback {
        void onReset();
    }

    /**
     * DETECTING means a finger is down on a row but no direction has been chosen yet; SWIPING
     * means the row follows the finger; CLOSING lasts from the start of the slide-back until the
     * delayed switch to CLOSED.
     */
    enum State {
        CLOSED,
        DETECTING,
        SWIPING,
        CLOSING,
        OPEN,
    }

    private final int touchSlop;
    private final long animDuration;
    private final int minVelocity;
    private final int maxVelocity;
    private final IEmailItemListDelegate delegate;
    private ListView listView;
    final Handler handler;
    /**
     * Row being swiped or shown open; set on ACTION_DOWN over an EmailItemView and set to null
     * when closing starts, so code reached in CLOSED or CLOSING must not dereference it.
     */
    EmailItemView swipeItem;
    /**
     * Id of the visible panel button under the finger at ACTION_DOWN while OPEN, or -1; ACTION_UP
     * passes it to handleItemAction.
     */
    private int pressedChildId = -1;
    State state = State.CLOSED;
    /**
     * True once the panel has been opened, false again from CLOSING on; it changes how a later
     * drag on the same row is read.
     */
    private boolean open;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    /**
     * Copied from the row's sending flag at each detection; while true, move events are ignored so
     * that row cannot be swiped.
     */
    private boolean itemLocked;
    /**
     * True while animateCollapse runs; move, up and cancel events are ignored meanwhile.
     */
    boolean animating;
    /**
     * Read from the row at each detection; the open resting translation is emptyWidth -
     * slideWidth.
     */
    int emptyWidth = -1;
    /**
     * List width, measured on the first detection because the starting value 1 is below the
     * threshold of 2. Example: a list 1080 px wide with emptyWidth 360 gives an open translationX
     * of 360 - 1080 = -720, so the message view rests 720 px left of its home.
     */
    int slideWidth = 1;
    /**
     * Extra one-shot callback; reset runs it after the action's own callback and then clears it.
     */
    ISwipeResetCallback resetCallback;

    /**
     * activity and delegate both refer to the same EmailActivity. The gesture thresholds and
     * animation duration are read once here and stay fixed for the life of the effect.
     */
    public SwipeEffect(EmailActivity activity, ListView listView, Handler handler) {
        this.activity = activity;
        this.delegate = activity;
        this.listView = listView;
        this.handler = handler;

        minVelocity = UiUtilities.getMinFlingVelocity(activity);
        maxVelocity = UiUtilities.getMaxFlingVelocity(activity);
        animDuration = UiUtilities.getAnimationDuration(activity);
        touchSlop = UiUtilities.getTouchSlop(activity);
    }

    @Override
    public int getConflictMask() {
        return 64;
    }

    @Override
    public void init() {
        effectType = 644;
    }

    @Override
    public boolean onCreateMenu(Menu menu) {
        boolean result = true;
        if(state == State.OPEN && ContextUtils.getDrawerLayout(activity).isDrawerOpen(Gravity.END)) {
            menu.clear();
            ActionBar actionBar = activity.getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setTitle(R.string.context_menu_title);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void onReset(){
        super.onReset();
        if(state != State.CLOSED) {
            collapse(false);
        }
        setActive(false);
    }

    @Override
    public boolean canStart() {
        if (ContextUtils.getDrawerLayout(activity).isDrawerOpen(Gravity.END)) {
            ContextUtils.getDrawerLayout(activity).closeDrawer(Gravity.END);
        } else {
            collapse(true);
        }
        return true;
    }

    public void close() {
        collapse(true);
    }

    public void setResetCallback(ISwipeResetCallback resetCallback) {
        this.resetCallback = resetCallback;
    }

    /**
     * Maps a panel button id to its action and always returns true. Most actions go through
     * resetIfState(OPEN, ...), so they happen only when the row is open and run after the
     * slide-back finishes; the timer action starts its activity at once and leaves the row open,
     * move waits for the delegate's callback, and unknown ids just close the row.
     */
    public boolean handleItemAction(final EmailItemView item, int resId) {
        switch (resId) {
            case R.id.timer:
                UmengStatistics.onEvent(activity, "reschedule_item_in_listviewitem");
                try {
                    Intent timer = TimerActivity.createIntent(activity, item.getEmailItem().getEntity().getId());
                    activity.startActivity(timer);
                } catch (EntityNotFoundException ex) {
                    LogUtils.e("JadeMail", "try to reschedule but could find message.");
                }
                break;
            case R.id.resend:
                // The toast appears at once, while the resend itself runs from the callback after
                // the row closes; if the row is not OPEN, neither the close nor the resend happens
                // but the toast is still shown.
                resetIfState(State.OPEN, new SwipeResetAndSend(this, item));
                ToastManager.showToast(activity.getResources().getString(R.string.toast_send));
                UmengStatistics.onEvent(activity, "resend_item_in_listviewitem");
                break;
            case R.id.move_item:
                moveItem(item);
                break;
            case R.id.delete:
                resetIfState(State.OPEN, new SwipeResetAndDelete(this, item));
                UmengStatistics.onEvent(activity, "delete_item_in_listviewitem");
                break;
            case R.id.star:
                resetIfState(State.OPEN, new SwipeResetAndStar(this, item));
                UmengStatistics.onEvent(activity, "set_star_in_listviewitem");
                break;
            case R.id.restore:
                resetIfState(State.OPEN, new SwipeResetAndRestore(this, item));
                UmengStatistics.onEvent(activity, "restore_item_in_listviewitem");
                break;
            case R.id.mark_read:
                resetIfState(State.OPEN, new SwipeResetAndRead(this, item));
                UmengStatistics.onEvent(activity, "set_read_in_listviewitem");
                break;
            default:
                collapse(true);
                break;
        }
        return true;
    }

    /**
     * Resends the single item once the row has closed, without the height animation the delete,
     * move and restore actions use.
     */
    static class SwipeResetAndSend implements ISwipeResetCallback {
        final SwipeEffect owner;
        private EmailItemView item;

        public SwipeResetAndSend(SwipeEffect owner, EmailItemView item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onReset() {
            owner.delegate.resendItems(Collections.singletonList(item.getEmailItem()));
        }
    }

    static class SwipeResetAndDelete implements ISwipeResetCallback {
        final SwipeEffect owner;
        EmailItemView item;

        public SwipeResetAndDelete(SwipeEffect owner, EmailItemView item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Shrinks the row's height first and deletes the item only when that animation ends, so
         * the row is gone from view before the list changes.
         */
        @Override
        public void onReset() {
            owner.animateCollapse(item, new Runnable() {
                @Override
                public void run() {
                    owner.delegate.deleteItems(Collections.singletonList(item.getEmailItem()), false, -1L);
                }
            });
        }
    }

    static class SwipeResetAndStar implements ISwipeResetCallback {
        final SwipeEffect owner;
        private EmailItemView item;

        public SwipeResetAndStar(SwipeEffect owner, EmailItemView item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onReset() {
            // Toggles: the value sent is the inverse of the row's current starred state.
            boolean starred = !item.isStarred();
            item.setVisibleWhileBatchEdit(true);
            owner.delegate.setStarred(Collections.singletonList(item.getEmailItem()), starred);
        }
    }

    static class SwipeResetAndRead implements ISwipeResetCallback {
        final SwipeEffect owner;
        private EmailItemView item;

        public SwipeResetAndRead(SwipeEffect owner, EmailItemView item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onReset() {
            boolean markRead = !item.isOutgoing();
            item.setVisibleWhileBatchEdit(true);
            owner.delegate.setRead(Collections.singletonList(item.getEmailItem()), markRead, true);
        }
    }

    /**
     * Keeps the move step handed over by the delegate and runs it only after the row's height
     * collapse has ended.
     */
    static class SwipeResetAndMove implements ISwipeResetCallback {
        final SwipeEffect owner;
        private EmailItemView item;
        private Runnable moveAction;

        public SwipeResetAndMove(SwipeEffect owner, EmailItemView item, Runnable moveAction) {
            this.owner = owner;
            this.item = item;
            this.moveAction = moveAction;
        }

        @Override
        public void onReset() {
            owner.animateCollapse(item, moveAction);
        }
    }

    static class SwipeResetAndRestore implements ISwipeResetCallback {
        final SwipeEffect owner;
        EmailItemView item;

        public SwipeResetAndRestore(SwipeEffect owner, EmailItemView item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onReset() {
            owner.animateCollapse(item, new Runnable() {
                @Override
                public void run() {
                    // The mailbox is checked when the collapse animation ends; outside trash the
                    // row is just collapsed and nothing is restored.
                    if(MailboxUtil.isTrash(ContextUtils.getCurrentMailbox(owner.activity))) {
                        owner.delegate.restoreItems(Collections.singletonList(item.getEmailItem()));
                    }
                }
            });
        }
    }

    /**
     * Picks the source mailbox: the list's current mailbox in a message-list activity context,
     * otherwise the item's own mailbox. Without one it logs the message id and returns without
     * moving or closing the row.
     */
    private void moveItem(final EmailItemView item) {
        UmengStatistics.onEvent(activity, "move_item_in_listview");
        Account account = item.getEmailItem().getAccount();
        IMailbox from = null;
        if(activity instanceof IActivityContext.MessageListActivityContext) {
            from = ContextUtils.getCurrentMailbox(activity);
        } else {
            try {
                from = item.getEmailItem().getMailbox();
            } catch (EntityNotFoundException ex) {

            }
        }

        if(from == null) {
            Message message = null;
            try {
                message = item.getEmailItem().getMessage();
            } catch (EntityNotFoundException ex) {

            }
            LogUtils.e(LogUtils.LogCategory.HOMELIST, "Move message (%s) from null mailbox.", message != null ? message.getId() : "");
            return;
        }

        // The delegate handles the rest of the move; when it calls onMove, the row closes only if
        // still OPEN, then collapses in height before moveAction runs.
        delegate.moveItems(Collections.singletonList(item.getEmailItem()),
                account, from, new IEmailItemOpsDelegate.IMoveCallback() {
                    @Override
                    public void onMove(final Runnable moveAction) {
                        resetIfState(State.OPEN, new SwipeResetAndMove(SwipeEffect.this, item, moveAction));
                    }
                });
    }

    /**
     * Animates the row's layout height from its current height down to 1 px over the platform's
     * medium animation time, writing the height back on every frame. At the end it marks the row
     * for reset, clears animating so touches are handled again, and runs the given action if it is
     * not null.
     */
    protected void animateCollapse(final EmailItemView item, final Runnable moveAction) {
        int duration = activity.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        final ViewGroup.LayoutParams lp = item.getLayoutParams();
        int start = item.getHeight();
        int end = 1;

        ValueAnimator animator = ValueAnimator.ofInt(start, end).setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                item.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                item.setShouldReset(true);
                animating = false;
                if (moveAction != null) {
                    moveAction.run();
                }
            }
        });
        animating = true;
        animator.start();
    }

    /**
     * Every transition goes through here. A transition not allowed from the current state is only
     * logged; the change and its side effects still happen, except that CLOSED can be reached only
     * from CLOSING. The empty onStateTransition hook then receives the previous and resulting
     * state.
     */
    private void setState(State newState) {
        State oldState = state;
        switch (newState) {
            case DETECTING:
                if(state != State.CLOSED && state != State.CLOSING && state != State.DETECTING) {
                    logIllegalTransition(state, newState);
                }
                // Row geometry is snapshotted at each detection so the later drag and the open
                // position use the same values.
                emptyWidth = swipeItem.getEmptyWidth();
                if (slideWidth < 2) {
                    slideWidth = listView.getWidth();
                }
                itemLocked = swipeItem.isSending();
                state = State.DETECTING;
                break;
            case OPEN:
                if(state != State.SWIPING) {
                    logIllegalTransition(state, newState);
                }
                // Animates to the open position; the end listener pins the exact value and records
                // an analytics event. state becomes OPEN right away, before this animation ends.
                swipeItem.getMessageView().animate().translationX(emptyWidth - slideWidth).setDuration(animDuration).setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                swipeItem.getMessageView().setTranslationX(emptyWidth - slideWidth);
                                UmengStatistics.onEvent(activity, "swipe_message_item");
                            }
                        });

                open = true;
                resetTracking();
                state = State.OPEN;
                break;
            case CLOSING:
                if(state != State.OPEN && state != State.DETECTING && state != State.SWIPING) {
                    logIllegalTransition(state, newState);
                }
                // Hides the panel and drops the row reference while the slide-back started by
                // reset is still running; swipeItem stays null until the next ACTION_DOWN over a
                // row.
                swipeItem.setSwipeViewVisibility(View.GONE);
                swipeItem = null;
                open = false;
                pressedChildId = -1;
                state = State.CLOSING;

                resetTracking();
                break;
            case CLOSED:
                // A request for CLOSED from any state other than CLOSING leaves the state
                // unchanged and logs nothing.
                if(state == State.CLOSING) {
                    state = State.CLOSED;
                }
                break;
            case SWIPING:
                if(state != State.DETECTING && state != State.OPEN) {
                    logIllegalTransition(state, newState);
                }
                // Falls through to default, which assigns the same value again.
                state = State.SWIPING;
            default:
                state = newState;
        }
        onStateTransition(oldState, state);
    }

    /**
     * Called after every transition with the previous and resulting state; it does nothing.
     */
    private void onStateTransition(State oldState, State newState) {

    }

    private void logIllegalTransition(State oldState, State newState) {
        LogUtils.d(LogUtils.LogCategory.EFFECT, "Can not move SwipeEffect from " + oldState + " to " + newState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (ContextUtils.getDrawerLayout(activity).isDrawerVisible(Gravity.END)) {
            return result;
        }
        final int action = event.getActionMasked();
        final float x = event.getX();
        final float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                View view = findItemAt(event);
                // A down on a different row while not CLOSED closes the current one first, except
                // in DETECTING where nothing has moved yet; a down outside every row stops here.
                if (swipeItem != view && state != State.CLOSED) {
                    if (state != State.DETECTING) {
                        collapse(true);
                    }
                    if (view == null) {
                        break;
                    }
                }
                downX = x;
                downY = y;
                // In OPEN the down may be a button tap, so the button id is kept for ACTION_UP
                // instead of starting a new detection.
                if (state == State.OPEN) {
                    pressedChildId = findPressedChild(event);
                    result = true;
                } else if ((state == State.CLOSING || state == State.CLOSED || state == State.DETECTING)
                        && view != null
                        && view instanceof EmailItemView) {
                    swipeItem = (EmailItemView)view;
                    // Each new gesture gets a fresh VelocityTracker; the previous one is recycled
                    // first.
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                    }
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    setState(State.DETECTING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = x - downX;
                float deltaY = y - downY;
                // Moves are ignored when no row is being tracked, during a height collapse, or
                // when the row is locked because it is sending.
                if (state == State.CLOSED || state == State.CLOSING || animating || itemLocked) {
                    break;
                }

                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }

                if (state != State.SWIPING) {
                    // Horizontal-drag test: past touchSlop and at least twice as horizontal as
                    // vertical. Example with touchSlop 8 and deltaX -30: deltaY 10 passes (20 <
                    // 30), deltaY 20 fails (40 > 30). On an open row the reference point moves to
                    // the finger, and the row closes if that point lies right of emptyWidth; this
                    // branch never enters SWIPING.
                    if (open && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) * 2 < Math.abs(deltaX)) {
                        downX = x;
                        downY = y;
                        if(downX > emptyWidth) {
                            collapse(true);
                            result = true;
                            break;
                        }
                    } else if (!open && deltaX < 0 - touchSlop && Math.abs(deltaY) * 2 < Math.abs(deltaX)) {
                        setState(State.SWIPING);
                        swipeItem.setSwipeViewVisibility(View.VISIBLE);
                        requestRun();
                    }
                }
                if (state == State.SWIPING) {
                    // Translation is clamped at 0 so the row never moves right of home. Example
                    // for a row that is not open: deltaX -150 gives translationX -150, deltaX +40
                    // gives 0.
                    if (open) {
                        swipeItem.getMessageView().setTranslationX(Math.min(deltaX + (emptyWidth - slideWidth), 0));
                    } else {
                        swipeItem.getMessageView().setTranslationX(Math.min(deltaX, 0));
                    }
                    result = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == State.CLOSED || animating) {
                    break;
                }

                // A lift before any direction was chosen just closes.
                if (state == State.DETECTING) {
                    collapse(true);
                    break;
                }

                // A tap on a panel button runs its action and drops tracking without a swipe
                // decision.
                if (state == State.OPEN && pressedChildId != -1) {
                    handleItemAction(swipeItem, pressedChildId);
                    resetTracking();
                    result = true;
                    break;
                }

                // Only a swipe started from a closed row is resolved here, as open or close.
                if (state != State.SWIPING || open) {
                    break;
                }
                deltaX = x - downX;
                boolean show = false;
                // Open when dragged past half the width or flung left fast enough
                if (Math.abs(deltaX) > slideWidth/2f) {
                    // Past half the width only the direction matters. Example with slideWidth
                    // 1080: deltaX -600 exceeds 540 and opens, while +600 would close.
                    show = deltaX < 0;
                } else if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    // Velocity in pixels per second, capped at maxVelocity; a fling opens only if
                    // it is leftward, at least minVelocity, and more than twice as fast
                    // horizontally as vertically.
                    velocityTracker.computeCurrentVelocity(1000, maxVelocity);
                    float velocityX = velocityTracker.getXVelocity();
                    float velocityY = velocityTracker.getYVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(velocityY);

                    if (velocityX < 0 && absVelocityX >= minVelocity &&
                            absVelocityX <= maxVelocity && absVelocityY * 2 < absVelocityX) {
                        if (velocityX < 0) {
                            //open
                            show = true;
                        }
                    }
                }
                // Any swipe that passes neither test slides back closed.
                if (show) {
                    setState(State.OPEN);
                } else {
                    collapse(true);
                }
                result = true;
                break;
        }
        return result;
    }

    /**
     * Recycles the tracker and zeroes the down position; used when a gesture ends in OPEN, in
     * CLOSING, or after a button tap.
     */
    private void resetTracking() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        downX = 0;
        downY = 0;
    }

    /**
     * notify selects requestStop over release once the close completes.
     */
    private void collapse(boolean notify) {
        reset(notify, null);
    }

    /**
     * Closes only from the given state; otherwise nothing happens and the callback is never run.
     */
    private void resetIfState(State target, ISwipeResetCallback resetCallback) {
        if (state == target) {
            reset(true, resetCallback);
        }
    }

    /**
     * Does nothing if already CLOSED or CLOSING, so a callback passed then is dropped. Otherwise
     * it starts the slide-back and enters CLOSING at once, so further resets are no-ops and a new
     * gesture may begin. 100 ms after the animation ends it moves to CLOSED, stops or releases the
     * effect, runs the given callback and then the registered one, and rebuilds the options menu.
     */
    private void reset(final boolean notify, final ISwipeResetCallback resetCallback) {
        if(state == State.CLOSED || state == State.CLOSING) {
            return;
        }

        swipeItem.getMessageView().animate().translationX(0).setDuration(animDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped entirely if the state already became CLOSED during the delay.
                        if(state != State.CLOSED) {
                            setState(State.CLOSED);

                            if(state != State.OPEN) {
                                applyOpenState(notify);
                            }

                            if(resetCallback != null) {
                                resetCallback.onReset();
                            }

                            if (SwipeEffect.this.resetCallback != null) {
                                SwipeEffect.this.resetCallback.onReset();
                                SwipeEffect.this.resetCallback = null;
                            }

                            activity.invalidateOptionsMenu();
                        }
                    }
                }, 100);
            }
        });
        setState(State.CLOSING);
    }

    /**
     * Both paths end the effect through the base class: requestStop when notifying, release
     * otherwise.
     */
    private void applyOpenState(boolean notify) {
        if(notify){
            requestStop();
        } else {
            release();
        }
    }

    /**
     * Converts the event's raw screen coordinates into the list's own coordinates and returns the
     * first child whose hit rectangle contains the point, or null when none does.
     */
    private View findItemAt(MotionEvent event){
        int[] location = new int[2];
        listView.getLocationOnScreen(location);
        int x = ((int) event.getRawX() - location[0]);
        int y = ((int) event.getRawY() - location[1]);

        Rect rect = new Rect();
        for(int idx = 0; idx < listView.getChildCount(); idx++) {
            View child = listView.getChildAt(idx);
            child.getHitRect(rect);
            if(rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Applies the same conversion against the current row's swipe panel; only VISIBLE buttons
     * count, and the first hit's id is returned, or -1 when there is no row or no hit.
     */
    private int findPressedChild(MotionEvent event) {
        int result = -1;
        if (swipeItem == null) {
            return result;
        }

        Rect rect = new Rect();
        int[] location = new int[2];
        ViewGroup swipe = swipeItem.getSwipeViewLayout();
        swipe.getLocationOnScreen(location);
        int x = ((int) event.getRawX() - location[0]);
        int y = ((int) event.getRawY() - location[1]);
        int childCount = swipe.getChildCount();
        for(int idx = 0; idx < childCount; idx++) {
            View child = swipe.getChildAt(idx);
            if (child.getVisibility() == View.VISIBLE) {
                child.getHitRect(rect);
                if (rect.contains(x, y)) {
                    return child.getId();
                }
            }
        }
        return result;
    }

}
