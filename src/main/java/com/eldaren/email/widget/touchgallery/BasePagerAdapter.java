/*
 * Base ViewPager adapter over a list of items, where the page count is the list size. destroyItem
 * and isViewFromObject treat each page object as its own view. The listener hears the new index
 * whenever the pager reports a different primary page. State save and restore do nothing, so no
 * page state is kept across recreation.
 */
package com.eldaren.email.widget.touchgallery;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class BasePagerAdapter<T> extends PagerAdapter {
  protected List<T> items = null;
  protected final Context context;
  /**
   * Starts at -1, which is never a valid index, so the first setPrimaryItem call always notifies.
   */
  protected int currentPosition = -1;
  protected OnItemChangeListener listener;

  public BasePagerAdapter() {
    context = null;
  }
  public BasePagerAdapter(Context context, List<T> items) {
    this.items = items;
    this.context = context;
  }

  @Override
  public void startUpdate(ViewGroup container) {
  }

  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    super.setPrimaryItem(container, position, object);

    // The pager calls this repeatedly for the same page; the check makes the listener fire only
    // when the page actually changes.
    if (currentPosition != position) {
      currentPosition = position;
      if (listener != null) {
        listener.onItemChanged(currentPosition);
      }
    }
  }

  @Override
  public void finishUpdate(ViewGroup container) {
  }

  @Override
  public void restoreState(Parcelable p, ClassLoader cl) {
  }

  @Override
  public Parcelable saveState() {
    return null;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

  @Override
  public int getCount() {
    // Needs a non-null items list; the no-argument constructor leaves it null.
    return items.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view.equals(object);
  }

  public interface OnItemChangeListener {
    void onItemChanged(int currentPosition);
  }
}
