/*
 * Supplies ViewPager pages as fragments. It caches each created fragment by position and batches
 * adds and removals into one fragment transaction, which finishUpdate commits. setPrimaryItem
 * moves menu visibility and the user-visible hint to the current page. saveState and restoreState
 * carry the cached fragments across recreation through the fragment manager, and subclasses supply
 * new pages through getItem.
 */
package com.eldaren.email.ui.new_reader;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Preconditions;
import com.eldaren.email.log.Logger2;

import java.util.HashMap;
import java.util.Map;

public abstract class ReaderPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction curTransaction = null;

    protected Fragment currentPrimaryItem;

    /**
     * Maps position to fragment for pages that were instantiated or restored; getExistingFragment
     * reads it without creating anything.
     */
    private Map<Integer, Fragment> fragments;

    public ReaderPagerAdapter(FragmentManager fm) {
        fragmentManager = Preconditions.checkNotNull(fm);
        fragments = new HashMap<>();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // The container needs an id because fragments are added into it by that id.
        if (container.getId() == View.NO_ID) { throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id"); }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A cached fragment, such as one put back by restoreState, is returned as it is, with no
        // new add.
        Fragment fragment = fragments.get(position);

        if (fragment == null) {
            // curTransaction is opened on first need and shared by all adds and removals until
            // finishUpdate commits it and clears it.
            if (curTransaction == null) {
                curTransaction = fragmentManager.beginTransaction();
            }
            fragment = getItem(position);
            // getItem may return null. In that case nothing is cached or added, and null goes back
            // to the pager.
            if (null != fragment) {
                fragment.setMenuVisibility(false);
                fragment.setUserVisibleHint(false);
                fragments.put(position, fragment);
                curTransaction.add(container.getId(), fragment);
            }
        }

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        // Dropping the cache entry means a later instantiateItem at this position calls getItem
        // again.
        fragments.remove(position);
        curTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Acts only when the primary item changes. The old one loses menu visibility and user-visible hint,
        // the new one gains both; pages start with both false when created.
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryItem = fragment;
        }

    }

    protected Fragment getExistingFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public void finishUpdate(ViewGroup container) {

        if (curTransaction != null) {
            // Allowing state loss keeps a commit made after the host saved its state from
            // throwing; those fragment changes may then be missing on restore.
            curTransaction.commitAllowingStateLoss();
            curTransaction = null;
        }

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches a view only when that view is its fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {

        // Returns null when nothing is cached. Keys are "Fragment" + position, e.g. "Fragment3".
        // Only fragments that are added are written, so the bundle may be empty.
        Bundle state = null;
        for (Integer position : fragments.keySet()) {
            if (state == null) {
                state = new Bundle();
            }
            Fragment fragment = fragments.get(position);
            // Fragments that are not added yet, such as ones still in an uncommitted transaction,
            // are skipped because putFragment needs a fragment the manager holds.
            if (fragment != null && fragment.isAdded()) {
                fragmentManager.putFragment(state, "Fragment" + position, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            // The cache is replaced as a whole. Keys without the "Fragment" prefix are ignored,
            // and the text after the prefix is parsed as the position.
            fragments.clear();
            for (String key : bundle.keySet()) {
                if (key.startsWith("Fragment")) {
                    int index = Integer.parseInt(key.substring("Fragment".length()));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        // Only menu visibility is reset here; setPrimaryItem later turns it back
                        // on for the current page.
                        f.setMenuVisibility(false);
                        fragments.put(index, f);
                    } else {
                        // A key whose fragment the manager cannot find is logged and left out of
                        // the cache, so that position is rebuilt through getItem.
                        Logger2.info("ReadPagerAdapter", "Bad fragment at key " + key);
                    }
                }
            }

        }

    }

    public abstract Fragment getItem(int position);

}
