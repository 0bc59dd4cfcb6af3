/*
 * Feeds a ViewPager with fragments, caching each created fragment under the id from getItemId and
 * batching adds and removes into one FragmentTransaction that finishUpdate commits. setPrimaryItem
 * turns the menu and user-visible hint on for the current page and off for the page it replaces.
 * saveState and restoreState move the added fragments through a Bundle using the fragment manager,
 * so the cache is rebuilt after recreation.
 */
package com.eldaren.email.ui.reader.widget;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.log.LogUtils;

public abstract class FragmentStatePagerAdapter2 extends PagerAdapter {
	private static final String TAG = FragmentStatePagerAdapter2.class.getSimpleName();

	private FragmentTransaction curTransaction = null;
	private final FragmentManager fragmentManager;
	/**
	 * Live fragments by item id. instantiateItem reuses an entry and destroyItem removes one, so
	 * both must derive the same id for one item.
	 */
	private LongSparseArray<Fragment> fragments = new LongSparseArray<>();
	private Fragment currentPrimaryItem = null;
	private int primaryPosition;

	public FragmentStatePagerAdapter2(FragmentManager fm) {
		fragmentManager = fm;
	}

	/**
	 * Return a unique identifier for the item at the given position.
	 * <p/>
	 * The default implementation returns the given position. Subclasses should override this method if the positions
	 * of items can change.
	 *
	 * @param position Position within this adapter
	 * @return Unique identifier for the item at position
	 */
	public long getItemId(int position, @Nullable Fragment fragment) {
		return position;
	}

	@SuppressLint("CommitTransaction")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// No fragment exists yet here, so getItemId gets null; an override must still yield the id
		// that destroyItem will compute when it passes the fragment.
		long fragmentId = getItemId(position, null);

		if (fragments.indexOfKey(fragmentId) >= 0) {
			Fragment fragment = fragments.get(fragmentId);
			if (fragment != null) {
				return fragment;
			}
		}

		if (curTransaction == null) {
			curTransaction = fragmentManager.beginTransaction();
		}

		Fragment fragment = getItem(position);
		if (LogUtils.DEBUG) {
			LogUtils.debug(TAG, "Adding item #" + position + ": f=" + fragment);
		}

		if (fragment != currentPrimaryItem) {
			// New pages start inactive so only the primary page contributes menu items;
			// setPrimaryItem activates a page later.
			setFragmentActive(fragment, false);
		}

		fragments.put(fragmentId, fragment);
		curTransaction.add(container.getId(), fragment);

		return fragment;
	}

	@SuppressLint("CommitTransaction")
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		final Fragment fragment = (Fragment) object;
		final long fragmentId = getItemId(position, fragment);

		if (curTransaction == null) {
			curTransaction = fragmentManager.beginTransaction();
		}

		if (LogUtils.DEBUG) {
			LogUtils.debug(TAG, "Removing item #" + position + ": f=" + object + " v=" + ((Fragment) object).getView());
		}

		fragments.remove(fragmentId);
		curTransaction.remove(fragment);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != currentPrimaryItem) {
			if (currentPrimaryItem != null) {
				setFragmentActive(currentPrimaryItem, false);
			}

			if (fragment != null) {
				setFragmentActive(fragment, true);
			}
			currentPrimaryItem = fragment;
			// The position is updated only when the fragment object changes, and it stays 0 until
			// the first primary item is set.
			primaryPosition = position;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (curTransaction != null) {
			// Executing pending transactions right away makes the adds and removes happen now
			// instead of on a later main-thread pass. Allowing state loss lets the commit go
			// through even after the host's state was saved.
			curTransaction.commitAllowingStateLoss();
			curTransaction = null;

			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	public void setFragmentActive(Fragment fragment, boolean active) {
		fragment.setMenuVisibility(active);
		fragment.setUserVisibleHint(active);
	}

	public int getCurrentPosition() {
		return primaryPosition;
	}

	public Fragment getCurrentPrimaryItem() {
		return currentPrimaryItem;
	}

	@NonNull
	public abstract Fragment getItem(int position);

	@Override
	public Parcelable saveState() {
		// Stays null, so nothing is saved, when no cached fragment is added.
		Bundle state = null;
		for (int i = 0; i < fragments.size(); i++) {
			long fragmentId = fragments.keyAt(i);
			Fragment fragment = fragments.get(fragmentId);
			if (fragment != null && fragment.isAdded()) {
				if (state == null) {
					state = new Bundle();
				}
				String key = "C_F_" + fragmentId;
				fragmentManager.putFragment(state, key, fragment);
			}
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state != null) {
			Bundle bundle = (Bundle) state;
			bundle.setClassLoader(loader);
			fragments.clear();
			Iterable<String> keys = bundle.keySet();
			for (String key : keys) {
				if (key.startsWith("C_F_")) {
					// A key of "C_F_42", for example, restores fragment id 42. Restored fragments
					// keep their menu hidden until setPrimaryItem picks one.
					long fragmentId = Long.parseLong(key.substring("C_F_".length()));
					Fragment f = fragmentManager.getFragment(bundle, key);
					if (f != null) {
						f.setMenuVisibility(false);
						fragments.put(fragmentId, f);
					} else {
						Log.w(TAG, "Bad fragment at key " + key);
					}
				}
			}
		}
	}
}
