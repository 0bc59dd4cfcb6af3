/*
 * Pages a list of items, using each page's view as the object the pager tracks. It saves no state,
 * and reports a page selection to the listener once per change of primary page.
 */
package com.eldaren.email.widget.touchgallery;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ListPagerAdapter<T> extends PagerAdapter {
   final protected Context context;
   /**
    * Starts at -1 so the first primary page, even position 0, still counts as a change.
    */
   protected int currentPosition = -1;
   protected PageSelectedListener listener;
   protected List<T> items;

   public ListPagerAdapter(Context context, List<T> items) {
      this.items = items;
      this.context = context;
   }

   public int getCount() {
      return this.items.size();
   }

   /**
    * Holds only when the object stored for a page is the page's view itself.
    */
   public boolean isViewFromObject(View view, Object object) {
      return view.equals(object);
   }

   public void destroyItem(ViewGroup viewGroup, int position, Object object) {
      // The stored object must be a View, or this cast fails.
      viewGroup.removeView((View)object);
   }

   public void restoreState(Parcelable parcelable, ClassLoader classLoader) {

   }

   /**
    * Returning null means the pager keeps no adapter state across restarts.
    */
   public Parcelable saveState() {
      return null;
   }

   public void startUpdate(ViewGroup viewGroup) {
   }

   public void finishUpdate(ViewGroup viewGroup) {
   }

   // Notifies the listener only when the primary page actually changes.
   public void setPrimaryItem(ViewGroup viewGroup, int position, Object object) {
      super.setPrimaryItem(viewGroup, position, object);
      if(this.currentPosition != position) {
         this.currentPosition = position;
         if(this.listener != null) {
            this.listener.onPageSelected(this.currentPosition);
         }
      }
   }

   public interface PageSelectedListener {
      void onPageSelected(int position);
   }
}
