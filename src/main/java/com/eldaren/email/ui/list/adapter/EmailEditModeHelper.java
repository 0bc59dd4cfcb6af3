/*
 * Handles edit-mode selection for the message list on top of BaseEditModeHelper, backed by a
 * MessageAdapter. Entering and leaving edit mode run an integer animation between 0 and 200, and
 * two listener classes forward its frames and lifecycle to the adapter. Item views are told either
 * to join the running animation or to take a resting value. Selected ids are resolved through the
 * adapter into entities and accounts, ignoring ids that no longer resolve, and the same lookup
 * decides whether move or delete is allowed.
 */
package com.eldaren.email.ui.list.adapter;

import android.animation.ValueAnimator;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.ui.list.view.EmailItemView;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

class EmailEditModeHelper extends BaseEditModeHelper{
    private final int animationDuration;

    protected MessageAdapter adapter;
    ValueAnimator animator;

    private int animationValue;

    EmailEditModeHelper(MessageAdapter adapter, final int animationDuration) {
        this.adapter = adapter;
        this.animationDuration = animationDuration;
    }

    @Override
    public void onEnterEditMode() {
        startCheckAnimation(0, 200);
        animationValue = 0;
    }

    @Override
    public void onExitEditMode() {
        startCheckAnimation(200, 0);
    }

    public int getAnimationValue() {
        return animationValue;
    }

    public void setAnimationValue(int animationValue) {
        this.animationValue = animationValue;
    }

    @Override
    public String getSelectionLabel() {
        // Selected count over total data count, so 3 of 20 gives "3/20".
        return getSelectedCount() + "/" + adapter.getDataCount();
    }

    @Override
    public boolean isAllSelected() {
        // Compares counts only, so it relies on the selection holding ids that exist in the
        // adapter.
        return getSelectedCount() == adapter.getDataCount();
    }

    void applyCheckAnimation(EmailItemView itemView) {
        // A view bound mid-animation starts from the animator's current value so it stays in step
        // with visible rows; otherwise it takes a fixed 200 when the adapter can load more, and 0
        // when it cannot.
        if(animator != null && animator.isRunning()){
            itemView.beginCheckAnimation((Integer)(animator.getAnimatedValue()));
        } else if(adapter.canLoadMore()) {
            itemView.setCheckAnimationValue(200);
        } else{
            itemView.setCheckAnimationValue(0);
        }
    }

    void finishItemAnimation(EmailItemView itemView) {
        itemView.flushDeferredBind();
    }

    private void startCheckAnimation(int from, int to){
        ValueAnimator.AnimatorUpdateListener updateListener = new EmailEditModeHelper$1(this);

        // Cancel runs before the field is replaced, so the old animator's lifecycle listener still
        // finds it in helper.animator and removes its listeners from it.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(animationDuration);
        animator.addUpdateListener(updateListener);
        animator.addListener(new EmailEditModeHelper$2(this, from, updateListener));
        animator.start();
    }

    void selectAll(boolean checked) {
        Set<Long> allSelectedIds;
        // Checked takes every id the adapter holds; unchecked builds a set from the current
        // selection, keeping only ids the adapter still resolves to an entity, and setSelectedIds
        // then adopts that set and reports any count change.
        if(checked){
            allSelectedIds = adapter.getAllIds();
        } else{
            allSelectedIds = new HashSet<>();
            Set<Long> selectedIds = getSelectedIds();
            for(Long id : selectedIds){
                IEntityBase entity = adapter.getEntityById(id);
                if(entity != null){
                    allSelectedIds.add(id);
                }
            }
        }
        setSelectedIds(allSelectedIds);
    }

    // true only if there is a selection and every existing selected entity is starred
    boolean canMoveSelected() {
        if (hasSelection()) {
            for (Long id : getSelectedIds()) {
                IEntityBase entity = adapter.getEntityById(id);
                if (entity != null && !adapter.isStarred(entity)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    Collection<IEntityBase> getSelectedEntities() {
        Collection<IEntityBase> selectedEntities = new LinkedList<>();
        for (Long id : getSelectedIds()) {
            IEntityBase entity = adapter.getEntityById(id);
            if (entity != null) {
                selectedEntities.add(entity);
            }
        }

        return selectedEntities;
    }

    Set<IAccount> getSelectedAccounts() {
        Set<IAccount> accounts = new HashSet<IAccount>();
        for (Long id: getSelectedIds()) {
            IAccount account = adapter.getAccountById(id);
            if (account != null) {
                accounts.add(account);
            }
        }

        return accounts;
    }

    // true only if there is a selection and every existing selected entity is unread
    boolean canDeleteSelected() {
        if (hasSelection()) {
            for (Long id : getSelectedIds()) {
                // Ids whose entity is gone are skipped, so a selection made only of such ids still
                // yields true.
                IEntityBase entity = adapter.getEntityById(id);
                if (entity != null && !adapter.isUnread(entity)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
