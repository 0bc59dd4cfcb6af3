/*
 * Wraps support-library fragment transactions. Four public entry points add or replace a fragment
 * in a container through one private commitFragment, optionally onto the back stack; only the
 * replace variants can animate. Two more methods show or hide an existing fragment. Every
 * transaction uses commitAllowingStateLoss, so it still goes through after the host has saved its
 * state, but that change may be lost on restore.
 */
package com.eldaren.email.utils.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.eldaren.email.R;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.ui.base.BaseFragment;

public class FragmentUtils {
    public static void addFragment(FragmentManager fragmentManager, int containerId, BaseFragment fragment, String logicTag) {
        commitFragment(fragmentManager, containerId, fragment, logicTag, false, true, false);
    }

    public static void addFragmentToBackStack(FragmentManager fragmentManager, int containerId, BaseFragment fragment, String logicTag) {
        commitFragment(fragmentManager, containerId, fragment, logicTag, true, true, false);
    }

    public static void replaceFragment(FragmentManager fragmentManager, int containerId, BaseFragment fragment, String logicTag, boolean animatedIn) {
        commitFragment(fragmentManager, containerId, fragment, logicTag, false, false, animatedIn);
    }

    public static void replaceFragmentToBackStack(FragmentManager fragmentManager, int containerId, BaseFragment fragment, String logicTag, boolean animatedIn) {
        commitFragment(fragmentManager, containerId, fragment, logicTag, true, false, animatedIn);
    }

    /**
     * A null fragment throws RuntimeException. An IllegalStateException from the transaction is
     * only logged at debug level, so the caller is not told that the show failed.
     */
    public static void showFragment(FragmentManager fragmentManager, Fragment fragment) {
        if (fragment == null) {
            throw new RuntimeException("show fragment is null.");
        } else {
            try {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.show(fragment);
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                LogUtils.d(LogCategory.APP, "show Fragment failed '%s'", e.getMessage());
            }
        }
    }

    /**
     * Same contract as showFragment: null throws, and an IllegalStateException is logged and
     * swallowed.
     */
    public static void hideFragment(FragmentManager fragmentManager, Fragment fragment) {
        if (fragment == null) {
            throw new RuntimeException("hide fragment is null.");
        } else {
            try {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.hide(fragment);
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                LogUtils.d(LogCategory.APP, "hide Fragment failed '%s'", e.getMessage());
            }
        }
    }

    /**
     * The transaction is begun before the null check, so a null fragment throws with that
     * transaction left uncommitted.
     */
    private static void commitFragment(FragmentManager fragmentManager, int containerId, BaseFragment fragment,
                                       String logicTag, boolean addToBackStack, boolean requireAdd, boolean withAnimation) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Custom animations apply only to operations added after them, so they must be set before
        // add or replace. The four resources are enter, exit, pop-enter and pop-exit.
        if (withAnimation) {
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        if (fragment == null) {
            throw new RuntimeException("commit fragment is null --> tag:" + logicTag);
        } else {
            if (requireAdd) {
                ft.add(containerId, fragment, logicTag);
            } else {
                ft.replace(containerId, fragment, logicTag);
            }
            ft.show(fragment);
            if (addToBackStack) {
                // A fragment pending hide gets a back stack entry named
                // ignoreWhilePopBackFragment, which tells it apart by name from the unnamed
                // entries.
                if (!fragment.isPendingHidden()) {
                    ft.addToBackStack(null);
                } else {
                    ft.addToBackStack("ignoreWhilePopBackFragment");
                }
            }
            ft.commitAllowingStateLoss();
        }
    }
}
