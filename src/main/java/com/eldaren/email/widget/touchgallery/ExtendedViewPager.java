/*
 * Lets pages implementing Scrollable claim horizontal drags before the pager treats them as page
 * swipes.
 */
package com.eldaren.email.widget.touchgallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ExtendedViewPager extends ViewPager {
   public ExtendedViewPager(Context context) {
      super(context);
   }

   public ExtendedViewPager(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   // Lets scrollable pages consume horizontal drags before the pager switches pages.
   protected boolean canScroll(View view, boolean checkView, int dx, int x, int y) {
      // Scrollable pages answer through scrollBy with the delta negated; any other view gets
      // ViewPager's default nested-scroll check.
      return view instanceof Scrollable?((Scrollable)view).scrollBy(-dx):super.canScroll(view, checkView, dx, x, y);
   }
}
