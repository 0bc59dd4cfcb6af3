/*
 * Drives left-swipe actions on the rows of an email list: it finds the row under a touch, slides
 * that row's message view sideways to uncover the buttons behind it, and runs the action of the
 * button pressed. The chosen row is kept in currentItemView, which is set through setSwipingView.
 * Each method that uses that row does nothing, or returns 0 or -1, while it is null. Actions go to
 * the activity through its IEmailItemListDelegate interface, and most outcomes are recorded as
 * statistics events.
 */
package com.eldaren.email.ui.gesture.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.utils.MailboxUtils;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.context.EmailActivity;
import com.eldaren.email.ui.context.IEmailItemListDelegate;
import com.eldaren.email.ui.context.IEmailItemOpsDelegate;
import com.eldaren.email.ui.list.view.EmailItemView;
import com.eldaren.email.ui.list.view.EmailLinearView;
import com.eldaren.email.ui.timer.TimerActivity;
import com.eldaren.email.utils.common.ToastManager;

import java.util.Collections;

public class LeftSwipeDelegate implements ILeftSwipeDelegate{
    /**
     * List whose children are hit-tested in findItemView; its width is also reported as the button
     * width.
     */
    @NonNull
    EmailLinearView listView;
    @NonNull
    private EmailActivity activity;
    /**
     * Row being swiped; it is only replaced by setSwipingView with an EmailItemView and is never
     * cleared in this class.
     */
    private EmailItemView currentItemView;
    /**
     * Same object as activity, held as the interface that performs read, favorite, delete, move,
     * restore and resend.
     */
    private IEmailItemListDelegate itemListDelegate;

    public LeftSwipeDelegate(@NonNull EmailLinearView listView, @NonNull EmailActivity activity) {
        this.listView = listView;
        this.activity = activity;
        this.itemListDelegate = activity;
    }

    /**
     * Swiping is blocked while the activity is in edit mode or is showing the reader.
     */
    @Override
    public boolean canSwipe() {
        return !ContextUtils.isEditMode(activity) && !ContextUtils.isReaderShown(activity);
    }

    @Override
    public View findItemView(MotionEvent event) {
        // Converts the raw screen position into the list's own coordinates, because child hit
        // rects are relative to their parent; a touch at raw (300, 900) on a list placed at (0,
        // 200) tests (300, 700).
        int[] location = new int[2];
        listView.getLocationOnScreen(location);
        int x = (int) event.getRawX() - location[0];
        int y = (int) event.getRawY() - location[1];

        Rect rect = new Rect();
        View child = null;
        // Stops at the first child whose hit rect holds the point; on a miss child is reset, so it
        // stays null when no child matches or the list is empty.
        for (int i = 0; i < listView.getChildCount(); i++) {
            child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (!rect.contains(x, y)) {
                child = null;
                continue;
            }
            break;
        }

        // Returns the row only when it is an EmailItemView whose onTouchSwipe, given coordinates
        // relative to the row, returns false; a missed touch, a child of another type or a claimed
        // touch yields null.
        return !(child instanceof EmailItemView) ||
                ((EmailItemView) child).onTouchSwipe(x - rect.left, y - rect.top) ? null : child;
    }

    @Override
    public View getSwipingView() {
        return currentItemView;
    }

    @Override
    public void setSwipingView(View swipingView) {
        // Views of other types, and null, are ignored, so the previous row is kept.
        if (swipingView instanceof EmailItemView) {
            currentItemView = (EmailItemView) swipingView;
        }
    }

    @Override
    public int getButtonWidth() {
        return listView.getWidth();
    }

    /**
     * How far the row may open, taken from the row's empty width; 0 when there is no current row.
     */
    @Override
    public int getMaxOffset() {
        return currentItemView == null ? 0 : currentItemView.getEmptyWidth();
    }

    @Override
    public void setVisibility(int vis) {
        if (currentItemView != null) {
            currentItemView.setSwipeViewVisibility(vis);
        }
    }

    @Override
    public void setSwipeOffset(int offset, boolean updateSwiped) {
        if (currentItemView != null) {
            applySwipeOffset(currentItemView, offset, updateSwiped);
        }
    }

    /**
     * Moves only the message view, so the swipe buttons behind it stay in place. With updateSwiped
     * set, any negative offset marks the row swiped: -120 marks it and 0 clears it.
     */
    final void applySwipeOffset(EmailItemView view, int offset, boolean updateSwiped) {
        if (view != null) {
            view.getMessageView().setTranslationX(offset);
            if (updateSwiped) {
                view.setViewSwiped(offset < 0);
            }
        }
    }

    @Override
    public void animateClose(long duration, final Runnable runnable) {
        if (currentItemView != null) {
            // The row is captured so the end callback resets the row that was animated even if
            // currentItemView changes meanwhile; once it is back at 0 its swiped flag is cleared
            // and only then does the runnable run.
            final EmailItemView item = currentItemView;
            currentItemView.getMessageView().animate().translationX(0).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    applySwipeOffset(item, 0, true);
                    runnable.run();
                }
            });
        }
    }

    @Override
    public void animateOpen(final int offset, long duration) {
        if (currentItemView != null) {
            // Captured for the same reason; at the end the final offset is applied again with
            // updateSwiped, so a negative offset marks the row swiped, and the open is recorded.
            final EmailItemView view = currentItemView;
            currentItemView.getMessageView().animate().translationX(offset).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    applySwipeOffset(view, offset, true);
                    UmengStatistics.trackEvent(listView.getContext(), "homelist_swipe_ops", "swipe_message_item");
                }
            });
        }
    }

    @Override
    public int findPosition(MotionEvent event) {
        // Gives the id of the first visible child of the row's swipe button layout that holds the
        // touch, tested in that layout's coordinates; -1 when there is no row or no visible button
        // is hit.
        int pos = -1;

        if (currentItemView != null) {
            Rect rect = new Rect();
            int[] containerLoc = new int[2];
            ViewGroup swipeViewContainer = currentItemView.getSwipeViewLayout();
            swipeViewContainer.getLocationOnScreen(containerLoc);
            int x = (int) event.getRawX() - containerLoc[0];
            int y = (int) event.getRawY() - containerLoc[1];
            int cnt = swipeViewContainer.getChildCount();
            for (int i = 0; i < cnt; i++) {
                View v = swipeViewContainer.getChildAt(i);
                if (v.getVisibility() == View.VISIBLE) {
                    v.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        return v.getId();
                    }
                }
            }
        }

        return pos;
    }

    /**
     * Only records a swipe that ended without an action.
     */
    @Override
    public void onSwipeEnd() {
        UmengStatistics.trackEvent(activity, "homelist_swipe_ops", "swipe_no_action");
    }

    @Override
    public void resetItem(int id) {
        // The id is matched against the swipe action view ids; any other id, or the lack of a
        // current row, does nothing. Each action applies to the single entity of the current row.
        if (currentItemView != null) {
            if (id == R.id.swipe_action_cancel) {
                currentItemView.getLastMessage().cancelJob();
                UmengStatistics.trackEvent(activity, "homelist_swipe_ops", "cancel_running_job");

            } else if (id == R.id.swipe_action_mark_read) {
                // Toggles the read state; the recorded event tells which way it went.
                boolean read = !currentItemView.isRead();
                itemListDelegate.setRead(Collections.singletonList(currentItemView.getEntity()), read);
                if (read) {
                    UmengStatistics.trackEvent(activity, "homelist_swipe_ops", "swipe_mark_read");
                } else {
                    UmengStatistics.trackEvent(activity, "homelist_swipe_ops", "swipe_mark_unread");
                }
            } else if (id == R.id.swipe_action_mark_favorite) {
                // Toggles the star, with one event for both directions.
                boolean mark = !currentItemView.isStarred();
                itemListDelegate.setFavorite(Collections.singletonList(currentItemView.getEntity()), mark);
                UmengStatistics.trackEvent(activity, "homelist_swipe_ops", "swipe_mark_favorite");

            } else if (id == R.id.swipe_action_delete) {
                itemListDelegate.deleteItems(Collections.singletonList(currentItemView.getEntity()), false, -1L);
                UmengStatistics.trackEvent(activity, "homelist_swipe_ops", "swipe_delete");

            } else if (id == R.id.swipe_action_move) {
                IAccount account = currentItemView.getLastMessage().getAccount();
                IMailbox mb = currentItemView.getLastMessage().getMailbox();
                // Uses the account and mailbox of the row's last message, and the completion
                // runnable is run at once; if either is null the move is skipped and logged as an
                // error, yet the swipe_move event is still recorded.
                if (account != null && mb != null) {
                    itemListDelegate.moveItems(Collections.singletonList(currentItemView.getEntity()), account, mb, new IEmailItemOpsDelegate.IMoveCallback() {
                        @Override
                        public void onMoveComplete(final Runnable runnable) {
                            runnable.run();
                        }
                    });
                } else {
                    LogUtils.error(LogCategory.APP, "Move message error mailbox = %s, account = %s.", mb, account);
                }

                UmengStatistics.trackEvent(activity, "homelist_swipe_ops", "swipe_move");
            } else if (id == R.id.swipe_action_restore) {
                // Restores only when the activity's current mailbox is restorable; the event is
                // recorded in both cases.
                if (MailboxUtils.isRestorable(ContextUtils.getMailbox(activity))) {
                    itemListDelegate.restoreItems(Collections.singletonList(currentItemView.getEntity()));
                }
                UmengStatistics.trackEvent(activity, "homelist_swipe_ops", "swipe_restore");
            } else if (id == R.id.swipe_action_resend) {
                itemListDelegate.resendItems(Collections.singletonList(currentItemView.getEntity()));
                // Shows the sending toast right after the resend request.
                ToastManager.showTextToast(activity.getResources().getString(R.string.sending));
                UmengStatistics.trackEvent(activity, "homelist_swipe_ops", "swipe_resend");
            } else if (id == R.id.swipe_action_reschedule) {
                // Opens TimerActivity for the row's last message id.
                Intent intent = TimerActivity.createIntent(activity, currentItemView.getLastMessageId());
                activity.startActivity(intent);
                UmengStatistics.trackEvent(activity, "homelist_swipe_ops", "swipe_reschedule");
            }
        }
    }
}
