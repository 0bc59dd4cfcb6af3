/*
 * A FrameLayout that caps its measured width and height. onMeasure rewrites the parent's measure
 * specs before the normal frame measuring, and the setters trigger a new layout and a redraw.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SizeBoundingFrameLayout extends FrameLayout {
  private int maxWidth;
  private int maxHeight;

  public void setMaxWidth(int maxWidth) {
    this.maxWidth = maxWidth;
    requestLayout();
    invalidate();
  }

  public int getMaxWidth() {
    return maxWidth;
  }

  public void setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
    requestLayout();
    invalidate();
  }

  public int getMaxHeight() {
    return maxHeight;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    int specWidth = MeasureSpec.getSize(widthMeasureSpec);
    int specHeight = MeasureSpec.getSize(heightMeasureSpec);
    // A negative bound turns the cap off, while the field default of 0 counts as a bound. AT_MOST
    // takes the smaller limit (500 with a max of 300 gives AT_MOST 300), UNSPECIFIED becomes
    // AT_MOST the max, and EXACTLY is left as the parent set it.
    if (maxWidth >= 0) {
      switch (widthSpecMode) {
        case MeasureSpec.AT_MOST:
          specWidth = Math.min(specWidth, maxWidth);
          break;
        case MeasureSpec.UNSPECIFIED:
          specWidth = maxWidth;
          widthSpecMode = MeasureSpec.AT_MOST;
          break;
      }
    }
    // Height follows the same rules as width.
    if (maxHeight >= 0) {
      switch (heightSpecMode) {
        case MeasureSpec.AT_MOST:
          specHeight = Math.min(specHeight, maxHeight);
          break;
        case MeasureSpec.UNSPECIFIED:
          specHeight = maxHeight;
          heightSpecMode = MeasureSpec.AT_MOST;
          break;
      }
    }
    widthMeasureSpec = MeasureSpec.makeMeasureSpec(specWidth, widthSpecMode);
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(specHeight, heightSpecMode);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  protected SizeBoundingFrameLayout() {
    super(null);
  }

  public SizeBoundingFrameLayout(Context context) {
    super(context);
  }

  public SizeBoundingFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
