/*
 * Animates RecyclerView item removals, additions, moves and changes by recording each request as
 * an info object in a pending list and letting a pluggable strategy set the view's starting state.
 * The real animations start when runPendingAnimations() drains those lists in stages. Each later
 * stage is copied into a batch and either run at once or posted on an item view with a computed
 * delay. Running animators are tracked per kind in holder lists, and isRunning() reads the pending
 * lists, batches and holder lists together, so dispatchAnimationsFinished() fires only after the
 * last one empties. endAnimation() and endAnimations() pull work from every list, reset views and
 * report each holder finished.
 */
package com.eldaren.email.ui.reader.multiple;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class BaseItemAnimator extends SimpleItemAnimator {

    /**
     * Each strategy call reads this field at the moment of the call, and an info does not record
     * which strategy prepared it.
     */
    IAnimationStrategy<AddInfo> addStrategy = new AddStrategy();
    IAnimationStrategy<RemoveInfo> removeStrategy = new RemoveStrategy();
    IAnimationStrategy<MoveInfo> moveStrategy = new MoveStrategy();
    /**
     * newChangeStrategy serves changes where the item does not grow, which are queued in
     * pendingNewChanges and run right after removals. oldChangeStrategy serves growing changes,
     * which are queued in pendingOldChanges and run after moves.
     */
    private IChangeStrategy oldChangeStrategy = new ChangeStrategy();
    private IChangeStrategy newChangeStrategy = new ChangeStrategy();

    /**
     * Filled by the queuing overrides and drained by runPendingAnimations().
     */
    private ArrayList<RemoveInfo> pendingRemovals = new ArrayList<>();
    /**
     * Non-growing changes, paired with newChangeStrategy.
     */
    private ArrayList<ChangeInfo> pendingNewChanges = new ArrayList<>();
    private ArrayList<MoveInfo> pendingMoves = new ArrayList<>();
    /**
     * Growing changes, paired with oldChangeStrategy.
     */
    private ArrayList<ChangeInfo> pendingOldChanges = new ArrayList<>();
    private ArrayList<AddInfo> pendingAdds = new ArrayList<>();

    /**
     * Each entry is a copy of a pending list captured by a start method's runnable. It stays here
     * until that runnable runs or endAnimation() empties it, so work that is queued but still
     * delayed counts in isRunning().
     */
    ArrayList<ArrayList<AddInfo>> addBatches = new ArrayList<>();
    ArrayList<ArrayList<MoveInfo>> moveBatches = new ArrayList<>();
    ArrayList<ArrayList<ChangeInfo>> newChangeBatches = new ArrayList<>();
    ArrayList<ArrayList<ChangeInfo>> oldChangeBatches = new ArrayList<>();

    /**
     * A holder is added right before its animator starts and is removed only in that animator's
     * onAnimationEnd listener.
     */
    ArrayList<ViewHolder> addingHolders = new ArrayList<>();
    ArrayList<ViewHolder> movingHolders = new ArrayList<>();
    ArrayList<ViewHolder> removingHolders = new ArrayList<>();
    private ArrayList<ViewHolder> newChangingHolders = new ArrayList<>();
    private ArrayList<ViewHolder> oldChangingHolders = new ArrayList<>();

    /**
     * A negative value means unset. When set, changeDelay replaces the derived start of the
     * non-growing change stage outright. moveDelay, oldChangeDelay and addDelay are instead added
     * to the start of the stage before them rather than waiting for its end.
     */
    private long changeDelay = -1;
    private long moveDelay = -1;
    private long oldChangeDelay = -1;
    private long addDelay = -1;

    /**
     * Kept apart from the superclass change duration: runPendingAnimations() and
     * animateChangeImpl() read these two fields, and setChangeDuration() writes both.
     */
    private long newChangeDuration = 250;
    private long oldChangeDuration = 250;

    @Override
    public void runPendingAnimations() {
        // The flags are read before any stage runs, because each start method clears its pending
        // list and the later checks still need the original state.
        final boolean removalsPending = !pendingRemovals.isEmpty();
        final boolean movesPending = !pendingMoves.isEmpty();
        final boolean oldChangesPending = !pendingOldChanges.isEmpty();
        final boolean newChangesPending = !pendingNewChanges.isEmpty();
        final boolean additionsPending = !pendingAdds.isEmpty();

        // Stages start in a fixed order: removals, non-growing changes, moves, growing changes,
        // adds. remoudurationOffset tracks when the latest stage started so far will end. With getRemoveDuration()
        // = 120, no delays set, new-change and old-change durations of 250 and getMoveDuration() = 200, the
        // schedule is: new changes at 120 (end 370), moves at 370 (end 570), old changes at 570
        // (end 820), adds at 820.
        if(removalsPending || movesPending || additionsPending || oldChangesPending || newChangesPending){
            //all remove first.
            for (RemoveInfo removal : pendingRemovals) {
                // Removals start at once with no delay, since every other stage is timed from
                // them.
                animateRemoveImpl(removal);
            }
            pendingRemovals.clear();

            long remoudurationOffset = 0;
            if(removalsPending){
                remoudurationOffset = getRemoveDuration();
            }
            // changeDelay is absolute: with changeDelay = 0, non-growing changes start together
            // with removals instead of after them, because a delay of 0 runs the batch
            // immediately.
            long beforeChangeOffset = remoudurationOffset;
            if(changeDelay >= 0){
                beforeChangeOffset = changeDelay;
            }

            if(newChangesPending){
                startNewChangeAnimations(beforeChangeOffset);
                // Math.max keeps the running end time from shrinking when a stage is shorter than
                // an earlier one.
                remoudurationOffset = Math.max( beforeChangeOffset + getNewChangeDuration(), remoudurationOffset);
            }
            // With moveDelay set, moves count from the start of the change stage, not its end.
            // Example: removals of 120 and changes starting at 120 for 250, with moveDelay = 50,
            // put moves at 170, overlapping the changes; with moveDelay unset they wait until 370.
            long beforeMoveOffset = beforeChangeOffset;
            if(moveDelay >= 0){
                beforeMoveOffset += moveDelay;
            } else {
                beforeMoveOffset = remoudurationOffset;
            }
            if(movesPending){
                startMoveAnimations(beforeMoveOffset);
                remoudurationOffset = Math.max( beforeMoveOffset + getMoveDuration(), remoudurationOffset);
            }
            // Same rule one stage later: oldChangeDelay is added to the move start; otherwise
            // growing changes wait until everything started so far has ended.
            long beforeOldChangeOffset = beforeMoveOffset;
            if(oldChangeDelay >= 0){
                beforeOldChangeOffset += oldChangeDelay;
            } else {
                beforeOldChangeOffset = remoudurationOffset;
            }
            if(oldChangesPending){
                startOldChangeAnimations( beforeOldChangeOffset );
                remoudurationOffset = Math.max( beforeOldChangeOffset + getOldChangeDuration(), remoudurationOffset);
            }

            // Adds are the last stage, so their end time is never folded into remoudurationOffset.
            long beforeAddOffset = beforeOldChangeOffset;
            if(addDelay >= 0){
                beforeAddOffset += addDelay;
            } else {
                beforeAddOffset = remoudurationOffset;
            }
            if(additionsPending){
                startAddAnimations(beforeAddOffset);
            }
        }
    }

    /**
     * Moves the queued non-growing changes into a fresh batch and runs them now or after the
     * delay. The copy lets pendingNewChanges refill while this batch waits, and it gives
     * endAnimation() a list to remove holders from before the runnable fires.
     */
    protected void startNewChangeAnimations(long delay){
        final ArrayList<ChangeInfo> changes = new ArrayList<>();
        changes.addAll(pendingNewChanges);
        newChangeBatches.add(changes);
        pendingNewChanges.clear();

        final Runnable changeAnimationsRunnable = new Runnable() {
            @Override
            public void run() {
                for (ChangeInfo change : changes) {
                    animateNewChangeImpl(change);
                }
                // Clearing and dropping the batch marks it as started; from here each side is
                // tracked in newChangingHolders while its animator runs.
                changes.clear();
                newChangeBatches.remove(changes);
            }
        };

        // A delay of 0 or less runs the batch immediately. get(0) cannot fail here, because runPendingAnimations()
        // only calls this while pendingNewChanges is non-empty. The batch stays in
        // newChangeBatches until the runnable runs, so isRunning() keeps reporting work during the wait.
        if(delay > 0){
            // The runnable is posted on the first item's view and runs on an animation frame once
            // the delay has passed.
            ViewCompat.postOnAnimationDelayed(changes.get(0).oldHolder.itemView, changeAnimationsRunnable, delay);
        } else{
            changeAnimationsRunnable.run();
        }
    }

    /**
     * Same batching as the change stage, applied to moves. The batch copy is what endAnimation()
     * searches for a holder whose move is still waiting, and the runnable is posted on the first
     * queued move's item view.
     */
    protected void startMoveAnimations(long delay){
        final ArrayList<MoveInfo> moves = new ArrayList<>();
        moves.addAll(pendingMoves);
        moveBatches.add(moves);
        pendingMoves.clear();

        final Runnable runnable = new Runnable(){
            @Override
            public void run(){
                for (MoveInfo moveInfo : moves) {
                    animateMoveImpl(moveInfo);
                }
                moves.clear();
                moveBatches.remove(moves);
            }
        };
        if(delay > 0){
            ViewCompat.postOnAnimationDelayed(moves.get(0).holder.itemView, runnable, delay);
        } else {
            runnable.run();
        }
    }

    /**
     * Same batching for growing changes; this stage's start is computed from the move stage in
     * runPendingAnimations().
     */
    protected void startOldChangeAnimations(long delay){
        final ArrayList<ChangeInfo> changes = new ArrayList<>();
        changes.addAll(pendingOldChanges);
        oldChangeBatches.add(changes);
        pendingOldChanges.clear();

        final Runnable changeAnimationsRunnable = new Runnable() {
            @Override
            public void run() {
                for (ChangeInfo change : changes) {
                    animateOldChangeImpl(change);
                }
                changes.clear();
                oldChangeBatches.remove(changes);
            }
        };
        if(delay > 0){
            ViewCompat.postOnAnimationDelayed(changes.get(0).oldHolder.itemView, changeAnimationsRunnable, delay);
        } else {
            changeAnimationsRunnable.run();
        }
    }

    /**
     * Same batching for additions, the final stage. Views prepared by animateAdd() keep their
     * start state (alpha 0 with the default strategy) until this runnable runs.
     */
    protected void startAddAnimations(long delay){
        final ArrayList<AddInfo> additions = new ArrayList<>();
        additions.addAll(pendingAdds);
        addBatches.add(additions);
        pendingAdds.clear();

        final Runnable addAnimationsRunnable = new Runnable() {
            @Override
            public void run() {
                for(AddInfo addInfo : additions){
                    animateAddImpl(addInfo);
                }
                additions.clear();
                BaseItemAnimator.this.addBatches.remove(additions);
            }
        };

        if(delay > 0){
            ViewCompat.postOnAnimationDelayed(additions.get(0).holder.itemView, addAnimationsRunnable, delay);
        } else {
            addAnimationsRunnable.run();
        }
    }

    /**
     * Any earlier animation for the holder is ended first, so a holder has at most one queued
     * entry per kind. Returning true tells RecyclerView that runPendingAnimations() must be called
     * to start the queued work.
     */
    @Override
    public boolean animateRemove(ViewHolder holder) {
        endAnimation(holder);
        RemoveInfo removeInfo = new RemoveInfo(holder);
        pendingRemovals.add(removeInfo);
        removeStrategy.prepare(removeInfo);
        return true;
    }

    /**
     * Starts one removal with the remove duration. The holder is listed in removingHolders before
     * start(), so isRunning() stays true until onAnimationEnd runs.
     */
    private void animateRemoveImpl(final RemoveInfo info){
        final ViewPropertyAnimatorCompat removeAnimation = removeStrategy.animate(info);
        final ViewPropertyAnimatorCompat animatorCompat = removeAnimation;
        removingHolders.add(info.holder);
        removeAnimation.setDuration(getRemoveDuration()).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
                dispatchRemoveStarting(info.holder);
            }

            @Override
            public void onAnimationEnd(View view) {
                // ViewCompat.animate() hands out an animator tied to the view, so the listener is
                // detached here to keep it from firing for a later animation on the same view.
                animatorCompat.setListener(null);
                removeStrategy.endAnimation(info);
                dispatchRemoveFinished(info.holder);
                // The holder leaves removingHolders before the idle check. In the reverse order,
                // isRunning() would still see it and dispatchAnimationsFinished() would not fire.
                removingHolders.remove(info.holder);
                dispatchFinishedIfIdle();
            }

            @Override
            public void onAnimationCancel(View view) {
                // The cancel callback only resets the view; reporting and list cleanup happen in
                // onAnimationEnd.
                removeStrategy.endAnimation(info);
            }
        }).start();

    }

    /**
     * prepare runs at queue time, so with the default strategy the view is already transparent
     * while it waits for the add stage.
     */
    @Override
    public boolean animateAdd(ViewHolder holder) {
        endAnimation(holder);
        AddInfo addInfo = new AddInfo(holder);
        addStrategy.prepare(addInfo);
        pendingAdds.add(addInfo);
        return true;
    }

    /**
     * Mirrors animateRemoveImpl() for additions, tracking the holder in addingHolders and using
     * the add duration.
     */
    private void animateAddImpl(final AddInfo info){
        addingHolders.add(info.holder);
        final ViewPropertyAnimatorCompat addAnimator = addStrategy.animate(info);
        final ViewPropertyAnimatorCompat animatorCompat = addAnimator;
        addAnimator.setDuration(getAddDuration()).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
                dispatchAddStarting(info.holder);
            }

            @Override
            public void onAnimationEnd(View view) {
                animatorCompat.setListener(null);
                addStrategy.endAnimation(info);
                dispatchAddFinished(info.holder);
                addingHolders.remove(info.holder);
                dispatchFinishedIfIdle();
            }

            @Override
            public void onAnimationCancel(View view) {
                addStrategy.endAnimation(info);
            }
        }).start();
    }

    @Override
    public boolean animateMove(ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        // The current translation is added to the layout start, so a view caught mid-slide starts
        // from where it is drawn; the int cast truncates toward zero. Example: fromX = 0,
        // translationX = -30 and toX = 100 give deltaX = -30 and a distance of 130, which
        // MoveStrategy turns into translationX = -130.
        final float prevTranslationX = ViewCompat.getTranslationX(holder.itemView);
        final float prevTranslationY = ViewCompat.getTranslationY(holder.itemView);
        final int deltaX = (int) (fromX + prevTranslationX);
        final int deltaY = (int) (fromY + prevTranslationY);

        // The translation is read before endAnimation(holder), because it touches this holder's animator and
        // pending state.
        endAnimation(holder);

        final int deltaXValue = toX - deltaX;
        final int deltaYValue = toY - deltaY;

        // A zero distance queues nothing and returns false, after dispatchMoveFinished(holder) has run for the
        // holder.
        if(deltaXValue == 0
                && deltaYValue == 0){
            dispatchMoveFinished(holder);
            return false;
        } else {
            // MoveInfo stores the adjusted start, not the raw fromX and fromY passed in.
            final MoveInfo moveInfo = new MoveInfo(holder, deltaX, deltaY, toX, toY);
            moveStrategy.prepare(moveInfo);
            pendingMoves.add(moveInfo);
            return true;
        }
    }

    /**
     * Same pattern as removals, using the move duration and tracking the holder in movingHolders.
     */
    private void animateMoveImpl(final MoveInfo info){
        final ViewPropertyAnimatorCompat moveAnimation = moveStrategy.animate(info);
        movingHolders.add(info.holder);
        final ViewPropertyAnimatorCompat animatorCompat = moveAnimation;
        moveAnimation.setDuration(getMoveDuration()).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
                dispatchMoveStarting(info.holder);
            }

            @Override
            public void onAnimationEnd(View view) {
                animatorCompat.setListener(null);
                moveStrategy.endAnimation(info);
                dispatchMoveFinished(info.holder);
                movingHolders.remove(info.holder);
                dispatchFinishedIfIdle();
            }

            @Override
            public void onAnimationCancel(View view) {
                moveStrategy.endAnimation(info);
            }
        }).start();
    }

    @Override
    public boolean animateChange(ViewHolder holder, @Nullable ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
        // Both heights are read before endAnimation() runs on either holder. A null newHolder counts as
        // height 0, so it always lands in the earlier, non-growing group.
        int height = holder.itemView.getHeight();
        endAnimation(holder);
        int newHeight = 0;
        if(newHolder != null){
            newHeight = newHolder.itemView.getHeight();
            endAnimation(newHolder);
        }
        // items that do not grow change before the moves, growing ones after them
        if(height >= newHeight){
            // Example: an old height of 200 and a new height of 120 queue here and run right after
            // removals; heights of 200 and 300 take the else branch and run after the moves.
            final ChangeInfo changeInfo = new ChangeInfo(holder, newHolder, fromX, fromY, toX, toY);
            newChangeStrategy.prepare(changeInfo);
            pendingNewChanges.add(changeInfo);
        } else {
            final ChangeInfo changeInfo = new ChangeInfo(holder, newHolder, fromX, fromY, toX, toY);
            oldChangeStrategy.prepare(changeInfo);
            pendingOldChanges.add(changeInfo);
        }

        // Always true, even for a change with no new holder.
        return true;
    }

    /**
     * Non-growing changes use newChangeStrategy, the new-change duration and newChangingHolders.
     */
    private void animateNewChangeImpl(ChangeInfo info){
        animateChangeImpl(info, newChangeStrategy, true);
    }

    /**
     * Growing changes use oldChangeStrategy, the old-change duration and oldChangingHolders.
     */
    private void animateOldChangeImpl(ChangeInfo info){
        animateChangeImpl(info, oldChangeStrategy, false);
    }

    /**
     * Animates both sides of one change with the given strategy and duration, and tracks each side
     * in holders only while its animator runs. If endAnimation() set a side to null before the
     * batch ran, the default strategy returns no animator for that side and neither branch below
     * acts on it.
     */
    private void animateChangeImpl(ChangeInfo info, IChangeStrategy strategy, boolean newChange){
        ViewPropertyAnimatorCompat oldViewAnim;
        ViewPropertyAnimatorCompat newViewAnimation;
        ArrayList<ViewHolder> holders;
        long duration = 0;
        if(newChange){
            duration = getNewChangeDuration();
            holders = newChangingHolders;
        } else {
            duration = getOldChangeDuration();
            holders = oldChangingHolders;
        }
        oldViewAnim = strategy.animateOld(info);
        if (oldViewAnim != null) {
            holders.add(info.oldHolder);
            oldViewAnim.setDuration(duration).setListener(new ViewPropertyAnimatorListener() {
                public void onAnimationStart(View view) {
                }

                public void onAnimationEnd(View view) {
                    oldViewAnim.setListener(null);
                    strategy.endOldAnimation(info);
                    // The true flag marks the old holder in dispatchChangeFinished().
                    dispatchChangeFinished(info.oldHolder, true);
                    holders.remove(info.oldHolder);
                    dispatchFinishedIfIdle();
                }

                public void onAnimationCancel(View view) {
                    strategy.endOldAnimation(info);
                }
            }).start();
        } else if (info.oldHolder != null) {
            strategy.endOldAnimation(info);
            dispatchChangeFinished(info.oldHolder, true);
            dispatchFinishedIfIdle();
        }

        // The new side follows the same rules and is reported with false.
        newViewAnimation = strategy.animateNew(info);
        if (newViewAnimation != null) {
            holders.add(info.newHolder);
            newViewAnimation.setDuration(duration).setListener(new ViewPropertyAnimatorListener() {
                public void onAnimationStart(View view) {
                }

                public void onAnimationEnd(View view) {
                    newViewAnimation.setListener(null);
                    strategy.endNewAnimation(info);
                    dispatchChangeFinished(info.newHolder, false);
                    holders.remove(info.newHolder);
                    dispatchFinishedIfIdle();
                }

                public void onAnimationCancel(View view) {
                    strategy.endNewAnimation(info);
                }
            }).start();
        } else if (info.newHolder != null) {
            strategy.endNewAnimation(info);
            dispatchChangeFinished(info.newHolder, false);
            dispatchFinishedIfIdle();
        }
    }

    /**
     * Cancels the view's running animator first, then searches every pending list and batch for
     * the holder, resetting and reporting each entry it finds. The lists are walked from the end
     * so that removing by index does not skip entries. Animations that have already started are
     * stopped by the cancel call and its listeners, not by these loops.
     */
    @Override
    public void endAnimation(ViewHolder item) {
        ViewCompat.animate(item.itemView).cancel();
        int i;
        for (i = this.pendingMoves.size() - 1; i >= 0; i--) {
            MoveInfo moveInfo = this.pendingMoves.get(i);
            if (moveInfo.holder == item) {
                moveStrategy.endAnimation(moveInfo);
                dispatchMoveFinished(item);
                pendingMoves.remove(i);
            }
        }
        // A change entry is removed only once both of its sides are cleared; see
        // endChangeAnimationsFor().
        endChangeAnimationsFor(pendingNewChanges, item, newChangeStrategy);
        endChangeAnimationsFor(pendingOldChanges, item, oldChangeStrategy);
        // A fresh info finds the queued one because infos compare by holder.
        RemoveInfo removeInfo = new RemoveInfo(item);
        if(pendingRemovals.remove(removeInfo)){
            removeStrategy.endAnimation(removeInfo);
            dispatchRemoveFinished(item);
        }
        // addInfo is reused below to search the add batches with the same holder equality.
        AddInfo addInfo = new AddInfo(item);
        if(pendingAdds.remove(addInfo)){
            addStrategy.endAnimation(addInfo);
            dispatchAddFinished(item);
        }
        int listSize;
        for (i = this.newChangeBatches.size() - 1; i >= 0; i--) {
            ArrayList<ChangeInfo> changes = this.newChangeBatches.get(i);
            endChangeAnimationsFor(changes, item, newChangeStrategy);
            if (changes.isEmpty()) {
                this.newChangeBatches.remove(i);
            }
        }
        for (i = this.oldChangeBatches.size() - 1; i >= 0; i--) {
            ArrayList<ChangeInfo> changes = this.oldChangeBatches.get(i);
            endChangeAnimationsFor(changes, item, oldChangeStrategy);
            if (changes.isEmpty()) {
                this.oldChangeBatches.remove(i);
            }
        }
        for (i = moveBatches.size() - 1; i >= 0; i--) {
            ArrayList<MoveInfo> moves = moveBatches.get(i);
            listSize = moves.size() - 1;

            // A holder appears at most once per move batch, because queuing a move first runs endAnimation()
            // on the holder and clears its earlier pending move. That makes stopping at the first
            // match enough.
            for(int j = listSize; j >= 0; j--){
                MoveInfo currentMove = moves.get(j);
                if(currentMove.holder == item){
                    moveStrategy.endAnimation(currentMove);
                    dispatchMoveFinished(item);
                    moves.remove(j);
                    if(moves.isEmpty()){
                        moveBatches.remove(i);
                    }
                    break;
                }
            }
        }
        for(i = addBatches.size() - 1; i >= 0; i--){
            ArrayList<AddInfo> additions = addBatches.get(i);
            if(additions.remove(addInfo)){
                addStrategy.endAnimation(addInfo);
                dispatchAddFinished(item);
                if(additions.isEmpty()){
                    addBatches.remove(i);
                }
            }
        }
    }


    /**
     * Finishes everything in order: pending entries first, then batches still waiting for their
     * runnables, then running animators, and finally a single dispatchAnimationsFinished().
     */
    @Override
    public void endAnimations() {
        int i;
        for (i = this.pendingMoves.size() - 1; i >= 0; i--) {
            MoveInfo moveInfo = this.pendingMoves.get(i);
            moveStrategy.endAnimation(moveInfo);
            dispatchMoveFinished(moveInfo.holder);
            pendingMoves.remove(i);
        }
        for (i = pendingRemovals.size() - 1; i >= 0; i--) {
            RemoveInfo removeInfo = pendingRemovals.get(i);
            removeStrategy.endAnimation(removeInfo);
            dispatchRemoveFinished(removeInfo.holder);
            pendingRemovals.remove(i);
        }
        for(i = pendingAdds.size() - 1; i >= 0; i--){
            AddInfo addInfo = pendingAdds.get(i);
            //end animation and reset
            addStrategy.endAnimation(addInfo);
            dispatchAddFinished(addInfo.holder);
            pendingAdds.remove(i);
        }
        // Ending each change sets its holders to null; the list itself is cleared afterwards
        // instead of entry by entry.
        for (i = pendingNewChanges.size() - 1; i >= 0; i--) {
            endChangeAnimation(pendingNewChanges.get(i), newChangeStrategy);
        }
        pendingNewChanges.clear();
        // Returns as soon as isRunning() reports no remaining work.
        if (!isRunning()) {
            return;
        }
        for (i = pendingOldChanges.size() - 1; i >= 0; i--) {
            endChangeAnimation(pendingOldChanges.get(i), oldChangeStrategy);
        }
        pendingOldChanges.clear();

        if (!isRunning()) {
            return;
        }

        // Batched moves are reset by zeroing the translation directly rather than through
        // moveStrategy.
        for(i = moveBatches.size() - 1; i >= 0; i--){
            ArrayList<MoveInfo> moves = moveBatches.get(i);
            for(int j = moves.size() - 1; j >= 0; j--){
                MoveInfo moveInfo = moves.get(j);
                View view = moveInfo.holder.itemView;
                ViewCompat.setTranslationX(view, 0.0f);
                ViewCompat.setTranslationY(view, 0.0f);
                dispatchMoveFinished(moveInfo.holder);
                moves.remove(j);
                if(moves.isEmpty()){
                    moveBatches.remove(moves);
                }
            }
        }
        for(i = addBatches.size() - 1; i >= 0; i--){
            ArrayList<AddInfo> additions = addBatches.get(i);
            for(int j = additions.size() - 1; j >= 0; j--){
                AddInfo addInfo = additions.get(j);
                //end animation and reset
                addStrategy.endAnimation(addInfo);
                dispatchAddFinished(addInfo.holder);
                additions.remove(j);
                if(additions.isEmpty()){
                    addBatches.remove(additions);
                }
            }
        }


        endChangeAnimations(newChangeBatches, newChangeStrategy);
        endChangeAnimations(oldChangeBatches, oldChangeStrategy);

        // Cancelling stops animations that have already started; their onAnimationCancel listeners
        // reset the views.
        cancelViewAnimations(removingHolders);
        cancelViewAnimations(movingHolders);
        cancelViewAnimations(addingHolders);
        cancelViewAnimations(newChangingHolders);
        cancelViewAnimations(oldChangingHolders);

        dispatchAnimationsFinished();
    }

    /**
     * Empties every batch of one change kind, ending both sides of each info, and drops each batch
     * once it is empty.
     */
    private void endChangeAnimations(ArrayList<ArrayList<ChangeInfo>> batches, IChangeStrategy strategy){
        for(int i = batches.size() - 1; i >= 0; i--){
            ArrayList<ChangeInfo> changes = batches.get(i);
            for(int j = changes.size() - 1; j >= 0; j--){
                endChangeAnimation(changes.get(j), strategy);
                changes.remove(j);
                if(changes.isEmpty()){
                    batches.remove(changes);
                }
            }
        }
    }

    /**
     * Cancels the view animator of each tracked holder, walking from the end of the list.
     */
    void cancelViewAnimations(List<ViewHolder> holders){
        for(int i = holders.size() - 1; i >= 0; i--){
            ViewCompat.animate(holders.get(i).itemView).cancel();
        }
    }

    /**
     * Ends whichever sides still have a holder; each match sets that side to null.
     */
    private void endChangeAnimation(ChangeInfo changeInfo, IChangeStrategy strategy){
        if(changeInfo.oldHolder != null){
            endChangeAnimationIfMatch(changeInfo, changeInfo.oldHolder, strategy);
        }
        if(changeInfo.newHolder != null){
            endChangeAnimationIfMatch(changeInfo, changeInfo.newHolder, strategy);
        }
    }

    /**
     * An info with one side ended stays in the list for its other side. Example: ending the old
     * holder of a queued change leaves the info with only newHolder set, so the new side still
     * runs when its stage starts.
     */
    private void endChangeAnimationsFor(List<ChangeInfo> infos, ViewHolder holder, IChangeStrategy strategy){
        for(int i = infos.size() - 1; i >= 0; i--){
            ChangeInfo info = infos.get(i);
            if(endChangeAnimationIfMatch(info, holder, strategy)){
                if(info.oldHolder == null && info.newHolder == null){
                    infos.remove(info);
                }
            }
        }
    }

    /**
     * The new side is checked first. The return value says whether any side matched, and
     * dispatchChangeFinished() gets true only for the old side.
     */
    private boolean endChangeAnimationIfMatch(ChangeInfo changeInfo, ViewHolder holder, IChangeStrategy changeStyle) {
        boolean oldItem = false;
        if (changeInfo.newHolder == holder) {
            changeStyle.endNewAnimation(changeInfo);
            changeInfo.newHolder = null;
        } else if (changeInfo.oldHolder == holder) {
            changeStyle.endOldAnimation(changeInfo);
            changeInfo.oldHolder = null;
            oldItem = true;
        } else {
            return false;
        }
        dispatchChangeFinished(holder, oldItem);
        return true;
    }

    /**
     * Work counts as running while it is pending, waiting in a batch or has a started animator, so
     * all three groups of lists are checked.
     */
    @Override
    public boolean isRunning() {
        return !pendingRemovals.isEmpty() ||
                !pendingNewChanges.isEmpty() ||
                !pendingMoves.isEmpty() ||
                !pendingOldChanges.isEmpty() ||
                !pendingAdds.isEmpty()
                || !removingHolders.isEmpty()
                || !newChangingHolders.isEmpty()
                || !movingHolders.isEmpty()
                || !oldChangingHolders.isEmpty()
                || !addingHolders.isEmpty()
                || !newChangeBatches.isEmpty()
                || !moveBatches.isEmpty()
                || !oldChangeBatches.isEmpty()
                || !addBatches.isEmpty();
    }

    /**
     * Called after each finished animation, so dispatchAnimationsFinished() runs only when the last piece of work ends.
     */
    final void dispatchFinishedIfIdle(){
        if(!isRunning()){
            dispatchAnimationsFinished();
        }
    }

    /**
     * Counted from the start of the non-growing change stage; a negative value makes moves wait
     * until the earlier stages end.
     */
    public void setMoveDelay(long moveDelay) {
        this.moveDelay = moveDelay;
    }

    /**
     * Counted from the start of the move stage; a negative value waits for the earlier stages to
     * end.
     */
    public void setOldChangeDelay(long oldChangeDelay) {
        this.oldChangeDelay = oldChangeDelay;
    }

    /**
     * Counted from the start of the growing change stage; a negative value waits for the earlier
     * stages to end.
     */
    public void setAddDelay(long addDelay) {
        this.addDelay = addDelay;
    }

    @Override
    public void setChangeDuration(long duration) {
        super.setChangeDuration(duration);
        this.newChangeDuration = duration;
        oldChangeDuration = duration;
    }

    /**
     * Affects only the non-growing changes.
     */
    public void setNewChangeDuration(long newChangeDuration) {
        this.newChangeDuration = newChangeDuration;
    }

    public long getNewChangeDuration() {
        return newChangeDuration;
    }

    public long getOldChangeDuration(){
        return oldChangeDuration;
    }

    /**
     * Takes effect from the next strategy call, including calls that end work queued before the
     * swap.
     */
    public void setAddStrategy(@NonNull IAnimationStrategy<AddInfo> addStrategy) {
        this.addStrategy = addStrategy;
    }

    public void setMoveStrategy(@NonNull IAnimationStrategy<MoveInfo> moveStrategy) {
        this.moveStrategy = moveStrategy;
    }

    public void setOldChangeStrategy(@NonNull IChangeStrategy oldChangeStrategy) {
        this.oldChangeStrategy = oldChangeStrategy;
    }

    public void setNewChangeStrategy(@NonNull IChangeStrategy newChangeStrategy) {
        this.newChangeStrategy = newChangeStrategy;
    }

    /**
     * Prepares, animates and resets one kind of item animation. endAnimation runs when the
     * animation ends or is cancelled, and must leave the view in its final state.
     */
    public interface IAnimationStrategy<T> {
        /**
         * Runs when the animation is queued, before its stage starts, to set the view's starting
         * state.
         */
        void prepare(@NonNull T info);

        /**
         * Returns an animator that is not started yet; the caller sets the duration and listener
         * and then starts it.
         */
        @NonNull
        ViewPropertyAnimatorCompat animate(@NonNull T info);

        /**
         * Also runs when work is ended before its stage started.
         */
        void endAnimation(@NonNull T info);
    }

    /**
     * Change animations have an old and a new side. A side without a holder gets a null animator.
     */
    public interface IChangeStrategy {
        /**
         * Runs at queue time, once per change, for both sides.
         */
        void prepare(@NonNull ChangeInfo info);

        /**
         * Returning null means this side has no animation. The caller then ends and reports the
         * side at once if it has a holder.
         */
        @Nullable
        ViewPropertyAnimatorCompat animateOld(@NonNull ChangeInfo info);

        @Nullable
        ViewPropertyAnimatorCompat animateNew(@NonNull ChangeInfo info);

        void endOldAnimation(@NonNull ChangeInfo info);

        void endNewAnimation(@NonNull ChangeInfo info);
    }

    /**
     * Infos compare equal by holder, so a fresh info finds the queued one for the same holder.
     */
    public static class AddInfo {
        public ViewHolder holder;

        AddInfo(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AddInfo && ((AddInfo) o).holder == holder;
        }

        /**
         * The identity hash keeps hashCode consistent with equals, which compares holders by
         * reference.
         */
        @Override
        public int hashCode() {
            return System.identityHashCode(holder);
        }
    }

    /**
     * Uses the same holder-based equality as AddInfo, which endAnimation() relies on to remove a
     * queued removal with a fresh info.
     */
    public static class RemoveInfo {
        public ViewHolder holder;

        RemoveInfo(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof RemoveInfo && ((RemoveInfo) o).holder == holder;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(holder);
        }
    }

    /**
     * fromX and fromY include the view's translation at queue time, as computed in animateMove().
     */
    public static class MoveInfo {
        public ViewHolder holder;
        public int fromX;
        public int fromY;
        public int toX;
        public int toY;

        MoveInfo(ViewHolder holder, int fromX, int fromY, int toX, int toY) {
            this.holder = holder;
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }
    }

    /**
     * Positions are the ones passed to animateChange(). endChangeAnimationIfMatch() sets a holder
     * field to null once that side is ended, and the info is dropped from its list when both
     * fields are null. There is no equals override, so list removal matches by identity.
     */
    public static class ChangeInfo {
        public ViewHolder oldHolder;
        public ViewHolder newHolder;
        public int fromX;
        public int fromY;
        public int toX;
        public int toY;

        ChangeInfo(ViewHolder oldHolder, ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
            this.oldHolder = oldHolder;
            this.newHolder = newHolder;
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }
    }

    /**
     * Fades added views in from transparent.
     */
    public static class AddStrategy implements IAnimationStrategy<AddInfo> {
        /**
         * Public hooks behind the final interface methods; a subclass overrides these to change
         * the add effect.
         */
        public void prepareAdd(@NonNull AddInfo addInfo) {
            ViewCompat.setAlpha(addInfo.holder.itemView, 0.0F);
        }

        @NonNull
        public ViewPropertyAnimatorCompat animateAdd(@NonNull AddInfo addInfo) {
            return ViewCompat.animate(addInfo.holder.itemView).alpha(1.0F);
        }

        /**
         * Restores full opacity whether the fade finished or was cut short.
         */
        public void finishAdd(@NonNull AddInfo addInfo) {
            ViewCompat.setAlpha(addInfo.holder.itemView, 1.0F);
        }

        @Override
        public final void prepare(@NonNull AddInfo info) {
            prepareAdd(info);
        }

        @NonNull
        @Override
        public final ViewPropertyAnimatorCompat animate(@NonNull AddInfo info) {
            return animateAdd(info);
        }

        @Override
        public final void endAnimation(@NonNull AddInfo info) {
            finishAdd(info);
        }
    }

    /**
     * Fades removed views out from where they stand; the ended view gets its opacity back for
     * reuse.
     */
    public static class RemoveStrategy implements IAnimationStrategy<RemoveInfo> {
        @Override
        public void prepare(@NonNull RemoveInfo info) {
            // the fade starts from the view's current state
        }

        @NonNull
        @Override
        public ViewPropertyAnimatorCompat animate(@NonNull RemoveInfo info) {
            return ViewCompat.animate(info.holder.itemView).alpha(0.0F);
        }

        @Override
        public void endAnimation(@NonNull RemoveInfo info) {
            ViewCompat.setAlpha(info.holder.itemView, 1.0F);
        }
    }

    /**
     * Shifts a moved view back to where it was drawn and slides it to its new place.
     */
    public static class MoveStrategy implements IAnimationStrategy<MoveInfo> {
        /**
         * Places the view back at its start by offsetting it against the move. Example: fromX =
         * -30 and toX = 100 give translationX = -130. An axis with no movement keeps its current
         * translation.
         */
        public void prepareMove(@NonNull MoveInfo moveInfo) {
            View view = moveInfo.holder.itemView;
            int deltaX = moveInfo.toX - moveInfo.fromX;
            int deltaY = moveInfo.toY - moveInfo.fromY;
            if (deltaX != 0) {
                ViewCompat.setTranslationX(view, (float) (-deltaX));
            }
            if (deltaY != 0) {
                ViewCompat.setTranslationY(view, (float) (-deltaY));
            }
        }

        /**
         * Only the axes that moved are animated, each back to 0.
         */
        public ViewPropertyAnimatorCompat animateMove(@NonNull MoveInfo moveInfo) {
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(moveInfo.holder.itemView);
            if (moveInfo.toX != moveInfo.fromX) {
                animator = animator.translationX(0.0F);
            }
            if (moveInfo.toY != moveInfo.fromY) {
                animator = animator.translationY(0.0F);
            }
            return animator;
        }

        @Override
        public final void prepare(@NonNull MoveInfo info) {
            prepareMove(info);
        }

        @NonNull
        @Override
        public final ViewPropertyAnimatorCompat animate(@NonNull MoveInfo info) {
            return animateMove(info);
        }

        /**
         * Unlike the other interface methods here, this one is not final, so a subclass can change
         * how an ended move is reset.
         */
        @Override
        public void endAnimation(@NonNull MoveInfo info) {
            View view = info.holder.itemView;
            ViewCompat.setTranslationX(view, 0.0F);
            ViewCompat.setTranslationY(view, 0.0F);
        }
    }

    /**
     * Cross-fades a change: the old view slides to the new place and fades out, the new view
     * starts at the old place and fades in.
     */
    public static class ChangeStrategy implements IChangeStrategy {
        /**
         * Only the new view is prepared. Example: fromX = 0 and toX = 40 give translationX = -40,
         * so the new view appears transparent at the old place until animateNewChange() slides it
         * to 0.
         */
        public void prepareChange(@NonNull ChangeInfo changeInfo) {
            if (changeInfo.newHolder != null) {
                View view = changeInfo.newHolder.itemView;
                ViewCompat.setTranslationX(view, (float) (changeInfo.fromX - changeInfo.toX));
                ViewCompat.setTranslationY(view, (float) (changeInfo.fromY - changeInfo.toY));
                ViewCompat.setAlpha(view, 0.0F);
            }
        }

        @Nullable
        public ViewPropertyAnimatorCompat animateOldChange(@NonNull ChangeInfo changeInfo) {
            if (changeInfo.oldHolder == null) {
                return null;
            }
            return ViewCompat.animate(changeInfo.oldHolder.itemView)
                    .translationX((float) (changeInfo.toX - changeInfo.fromX))
                    .translationY((float) (changeInfo.toY - changeInfo.fromY))
                    .alpha(0.0F);
        }

        @Nullable
        public ViewPropertyAnimatorCompat animateNewChange(@NonNull ChangeInfo changeInfo) {
            if (changeInfo.newHolder == null) {
                return null;
            }
            return ViewCompat.animate(changeInfo.newHolder.itemView)
                    .translationX(0.0F)
                    .translationY(0.0F)
                    .alpha(1.0F);
        }

        /**
         * Resets the old view for reuse; does nothing once the old side has been set to null.
         */
        public void resetOldChange(@NonNull ChangeInfo changeInfo) {
            if (changeInfo.oldHolder != null) {
                View view = changeInfo.oldHolder.itemView;
                ViewCompat.setAlpha(view, 1.0F);
                ViewCompat.setTranslationX(view, 0.0F);
                ViewCompat.setTranslationY(view, 0.0F);
            }
        }

        @Override
        public final void prepare(@NonNull ChangeInfo info) {
            prepareChange(info);
        }

        @Nullable
        @Override
        public final ViewPropertyAnimatorCompat animateOld(@NonNull ChangeInfo info) {
            return animateOldChange(info);
        }

        @Nullable
        @Override
        public final ViewPropertyAnimatorCompat animateNew(@NonNull ChangeInfo info) {
            return animateNewChange(info);
        }

        @Override
        public final void endOldAnimation(@NonNull ChangeInfo info) {
            resetOldChange(info);
        }

        /**
         * Gives the new view the same reset; unlike endOldAnimation(), this method is not final.
         */
        @Override
        public void endNewAnimation(@NonNull ChangeInfo info) {
            if (info.newHolder != null) {
                View view = info.newHolder.itemView;
                ViewCompat.setAlpha(view, 1.0F);
                ViewCompat.setTranslationX(view, 0.0F);
                ViewCompat.setTranslationY(view, 0.0F);
            }
        }
    }
}
