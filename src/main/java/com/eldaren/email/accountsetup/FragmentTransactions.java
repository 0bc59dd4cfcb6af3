/*
 * Wraps support-library FragmentTransaction calls behind static helpers. The four public add and
 * replace variants all call commitFragment with fixed flags that choose add versus replace,
 * back-stack use and the slide animations. The show, hide and remove helpers reject a null
 * fragment with a RuntimeException. They log, rather than propagate, the IllegalStateException
 * that commit throws after the host's state has been saved. commitFragment catches nothing, so a
 * late commit there reaches the caller.
 */
package com.eldaren.email.accountsetup;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.ui.base.BaseFragment;

public class FragmentTransactions {

    /**
     * Adds without a back-stack entry and without animations.
     */
    public static void addFragment(FragmentManager manager, int container, BaseFragment fragment, String tag) {
        commitFragment(manager, container, fragment, tag, false, true, false);
    }

    public static void addFragmentWithBackStack(FragmentManager manager, int container,
                                                BaseFragment fragment, String tag) {
        commitFragment(manager, container, fragment, tag, true, true, false);
    }

    /**
     * Replaces whatever is in the container; without a back-stack entry, Back will not restore the
     * previous fragment.
     */
    public static void replaceFragment(FragmentManager manager, int container, BaseFragment fragment,
                                       String tag, boolean withAnimation) {
        commitFragment(manager, container, fragment, tag, false, false, withAnimation);
    }

    public static void replaceFragmentWithBackStack(FragmentManager manager, int container,
                                                    BaseFragment fragment, String tag, boolean withAnimation) {
        commitFragment(manager, container, fragment, tag, true, false, withAnimation);
    }

    public static void showFragment(FragmentManager manager, Fragment fragment) {
        if (fragment == null) {
            throw new RuntimeException("show fragment is null.");
        }

        // The visibility hint is set before the transaction, so it changes even if the commit
        // below fails.
        fragment.setUserVisibleHint(true);
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.show(fragment);
            transaction.commit();
        } catch (IllegalStateException e) {
            Logger2.debug(Logger2.LogCategory.APP, "show Fragment failed '%s'", e.getMessage());
        }
    }

    public static void hideFragment(FragmentManager manager, Fragment fragment) {
        if (fragment == null) {
            throw new RuntimeException("hide fragment is null.");
        }

        fragment.setUserVisibleHint(false);
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.hide(fragment);
            transaction.commit();
        } catch (IllegalStateException e) {
            Logger2.debug(Logger2.LogCategory.APP, "hide Fragment failed '%s'", e.getMessage());
        }
    }

    public static void removeFragment(FragmentManager manager, Fragment fragment) {
        if (fragment == null) {
            throw new RuntimeException("remove fragment is null.");
        }

        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        } catch (IllegalStateException e) {
            Logger2.debug(Logger2.LogCategory.APP, "remove Fragment failed '%s'", e.getMessage());
        }
    }

    /**
     * Builds and commits one transaction. The add flag chooses add over replace, toBackStack
     * records it for Back, and withAnimation applies the four slide animations.
     */
    private static void commitFragment(FragmentManager manager, int container, BaseFragment fragment,
                                      String tag, boolean toBackStack, boolean add, boolean withAnimation) {
        FragmentTransaction transaction = manager.beginTransaction();
        if (withAnimation) {
            // Custom animations apply only to operations added after this call, so they must be
            // set before add or replace; the last two are used when the entry is popped.
            transaction.setCustomAnimations(R.anim.activity_slide_in_right, R.anim.activity_slide_out_left,
                    R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
        }
        // The check runs after beginTransaction; on throw, the open transaction is abandoned
        // uncommitted.
        if (fragment == null) {
            throw new RuntimeException("commit fragment is null --> tag:" + tag);
        }
        if (add) {
            transaction.add(container, fragment, tag);
        } else {
            transaction.replace(container, fragment, tag);
        }

        // Explicitly shows the fragment so that it is visible after the commit.
        transaction.show(fragment);

        if (toBackStack) {
            if (fragment.isPendingHidden()) {
                // The entry gets this name when the fragment reports isPendingHidden; otherwise it
                // is unnamed.
                transaction.addToBackStack("ignoreWhilePopBackFragment");
            } else {
                transaction.addToBackStack((String)null);
            }
        }

        // commit is asynchronous, so the fragment is attached on a later pass of the main thread,
        // not when this returns.
        transaction.commit();
    }
}
