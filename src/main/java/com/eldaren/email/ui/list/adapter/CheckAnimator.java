/*
 * Tracks which list rows are selected and runs one integer animation, from 0 to 200 or back, that
 * moves visible rows into or out of their check state. Each selection start or end cancels the
 * previous animator and starts a new one. On start, every visible row gets the start value through
 * the adapter, then each frame's value, and on end the rows are reset. A row attached
 * mid-animation joins through applyCheckState and leaves through resetCheckState. The selection
 * helpers check each stored id against the adapter's current entities. checkValue is a separate
 * counter of edit actions and is unrelated to the animation value.
 */
package com.eldaren.email.ui.list.adapter;

import android.animation.Animator;
import android.animation.ValueAnimator;

import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.ui.list.view.MessageListItemView;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

class CheckAnimator extends SelectionManager {
    /**
     * Owning adapter: it supplies ids and entities and receives the per-row animation calls.
     */
    protected MessageListAdapter adapter;
    /**
     * Animation length passed to setDuration on every new animator.
     */
    private final int duration;
    /**
     * Edit-action counter, zeroed by onSelectionStarted and read by the adapter when edit mode
     * ends.
     */
    private int checkValue;
    /**
     * Most recent animator, kept so the next transition can cancel it and applyCheckState can read
     * its current value.
     */
    private ValueAnimator animator;

    CheckAnimator(MessageListAdapter adapter, int duration) {
        this.adapter = adapter;
        this.duration = duration;
    }

    @Override
    public void onSelectionStarted() {
        // 200 is the fully checked end value that applyCheckState also uses when no animation
        // runs.
        notifySelectionChanged(0, 200);
        checkValue = 0;
    }

    @Override
    public void onSelectionEnded() {
        notifySelectionChanged(200, 0);
    }

    public int getCheckValue() {
        return checkValue;
    }

    public void setCheckValue(int checkValue) {
        this.checkValue = checkValue;
    }

    @Override
    public String getStateKey() {
        // Count-based key, for example 3 selected of 10 rows gives "3/10", so it changes when
        // either the selection or the data size changes.
        return getSelectionCount() + "/" + adapter.getDataCount();
    }

    @Override
    public boolean isAllSelected() {
        // Compares counts only, so an empty list with nothing selected gives 0 == 0 and returns
        // true.
        return getSelectionCount() == adapter.getDataCount();
    }

    void applyCheckState(MessageListItemView view) {
        // A row bound while the animation runs starts at the current frame value instead of
        // jumping to the end value; later frames reach it through the adapter's per-row loop.
        if (animator != null && animator.isRunning()) {
            view.beginDeferredUpdate((Integer) animator.getAnimatedValue());
            return;
        }

        // With no animation running, the row snaps to the end value: 200 in selection mode, 0
        // otherwise.
        if (adapter.isSelectionMode()) {
            view.setCheckAnimationValue(200);
        } else {
            view.setCheckAnimationValue(0);
        }
    }

    void resetCheckState(MessageListItemView view) {
        // Counterpart of beginDeferredUpdate, called when the row detaches.
        view.endDeferredUpdate();
    }

    private void notifySelectionChanged(final int start, final int end) {
        // Each frame value goes to adapter.restoreScrollAnchor, which sets it on every visible row
        // view.
        final ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animator) {
                final int value = (Integer) animator.getAnimatedValue();
                adapter.restoreScrollAnchor(value);
            }
        };
        // Only one animator may drive the rows, so an unfinished one is cancelled before the new
        // one is built.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(duration);
        animator.addUpdateListener(updateListener);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The start value (0 or 200) is handed to all visible rows before the first frame.
                adapter.animateChildrenChecks(start);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Rows leave the animated state, then both listeners are removed from this
                // animator.
                adapter.resetChildrenChecks();
                animator.removeListener(this);
                ((ValueAnimator) animator).removeUpdateListener(updateListener);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // Cancellation only removes the listeners; rows are not reset here, and the
                // replacing animation's start sends them its own start value.
                animator.removeListener(this);
                ((ValueAnimator) animator).removeUpdateListener(updateListener);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }

    /**
     * With the all-selected flag, every current adapter id becomes selected, so rows added by a
     * data change are included. Otherwise only ids that still resolve to an entity are kept: for
     * example, with {1,2,3} selected and 2 deleted, the result is {1,3}.
     */
    void fillSelection(boolean allSelectedOverride) {
        final Set<Long> ids;
        if (allSelectedOverride) {
            ids = adapter.getIds();
        } else {
            ids = new HashSet<>();
            for (Long id : getSelectedIds()) {
                final MessageDetails entity = adapter.getEntityById(id);
                if (entity != null) {
                    ids.add(id);
                }
            }
        }
        setSelectedIds(ids);
    }

    /**
     * Ids with no current entity are skipped, so the result can be shorter than the selection
     * count.
     */
    Collection<MessageDetails> getSelectedMessages() {
        final Collection<MessageDetails> msgList = new LinkedList<>();
        for (Long id : getSelectedIds()) {
            final MessageDetails entity = adapter.getEntityById(id);
            if (entity != null) {
                msgList.add(entity);
            }
        }

        return msgList;
    }

    /**
     * A HashSet is used, so selected messages that map to equal Folder objects yield a single
     * entry.
     */
    Set<Folder> getSelectedItems() {
        final Set<Folder> items = new HashSet<>();
        for (Long id : getSelectedIds()) {
            final Folder item = adapter.getEntityFolder(id);
            if (item != null) {
                items.add(item);
            }
        }

        return items;
    }

    /**
     * True only if something is selected and no selected entity that still exists is unread. An
     * empty selection gives false. Ids with no entity are ignored, so if none of them resolve, the
     * result is true.
     */
    boolean isAllExcluded() {
        boolean allExcluded = true;
        if (hasSelection()) {
            for (Long id : getSelectedIds()) {
                final MessageDetails entity = adapter.getEntityById(id);
                if (entity != null && !adapter.isEntityRead(entity)) {
                    allExcluded = false;
                    break;
                }
            }
        } else {
            allExcluded = false;
        }

        return allExcluded;
    }
}
