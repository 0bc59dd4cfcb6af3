package com.eldaren.email.ui.new_reader;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.b.ac;
import android.support.v4.b.ah;
import android.support.v4.b.x;
import android.support.v4.view.aa;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Preconditions;
import com.eldaren.email.log.Logger2;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches one fragment per position in fragments, so a position already created returns the cached
 * instance without calling getItem again.
 */
public abstract class ReaderPagerAdapter extends aa {

    private final ac fragmentManager;
    private ah curTransaction = null;

    protected x currentPrimaryItem;

    private Map<Integer, x> fragments;

    public ReaderPagerAdapter(ac fm) {
        fragmentManager = Preconditions.checkNotNull(fm);
        fragments = new HashMap<>();
    }

    @Override
    public void a(ViewGroup container) {
        // Fragments are added under container.getId(), so a container without an id is rejected.
        if (container.getId() == View.NO_ID) { throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id"); }
    }

    @Override
    public Object a(ViewGroup container, int position) {
        x fragment = fragments.get(position);

        if (fragment == null) {
            // curTransaction is opened on first need and shared by all adds and removals until
            // b(ViewGroup) calls c() on it and clears it.
            if (curTransaction == null) {
                curTransaction = fragmentManager.a();
            }
            fragment = getItem(position);
            // If getItem returns null, nothing is cached or added and null is returned for this
            // position.
            if (null != fragment) {
                fragment.f(false);
                fragment.g(false);
                fragments.put(position, fragment);
                curTransaction.a(container.getId(), fragment);
            }
        }

        return fragment;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        x fragment = (x) object;
        if (curTransaction == null) {
            curTransaction = fragmentManager.a();
        }
        // Removing the cache entry makes the next request for this position call getItem for a new
        // fragment.
        fragments.remove(position);
        curTransaction.a(fragment);
    }

    @Override
    public void b(ViewGroup container, int position, Object object) {
        x fragment = (x) object;
        // Acts only when the primary item changes. The old one gets f(false)/g(false), the new one
        // f(true)/g(true); pages start with false/false when created.
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.f(false);
                currentPrimaryItem.g(false);
            }
            if (fragment != null) {
                fragment.f(true);
                fragment.g(true);
            }
            currentPrimaryItem = fragment;
        }

    }

    protected x getExistingFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public void b(ViewGroup container) {

        if (curTransaction != null) {
            curTransaction.c();
            curTransaction = null;
        }

    }

    @Override
    public boolean a(View view, Object object) {
        return ((x) object).y() == view;
    }

    @Override
    public Parcelable D_() {

        // Returns null when nothing is cached. Keys are "Fragment" + position, e.g. "Fragment3".
        // Only fragments whose Y_() is true are written, so the bundle may be empty.
        Bundle state = null;
        for (Integer position : fragments.keySet()) {
            if (state == null) {
                state = new Bundle();
            }
            x fragment = fragments.get(position);
            if (fragment != null && fragment.Y_()) {
                fragmentManager.a(state, "Fragment" + position, fragment);
            }
        }
        return state;
    }

    @Override
    public void a(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            // The cache is cleared first, so after this only restored entries remain.
            fragments.clear();
            for (String key : bundle.keySet()) {
                if (key.startsWith("Fragment")) {
                    // Parses the position back from the key: "Fragment3" gives 3. A non-numeric
                    // suffix throws NumberFormatException.
                    int index = Integer.parseInt(key.substring("Fragment".length()));
                    x f = fragmentManager.a(bundle, key);
                    if (f != null) {
                        f.f(false);
                        fragments.put(index, f);
                    } else {
                        Logger2.info("ReadPagerAdapter", "Bad fragment at key " + key);
                    }
                }
            }

        }

    }

    public abstract x getItem(int position);

}
