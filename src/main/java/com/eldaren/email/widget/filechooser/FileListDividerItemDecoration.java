/*
 * Draws a one-pixel divider under every visible row of a RecyclerView. The line is inset from both
 * sides by the email_middle_padding dimension and painted in divider_color. getItemOffsets
 * reserves that pixel below each item so onDraw's line falls in the gap.
 */
package com.eldaren.email.widget.filechooser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.eldaren.email.R;

public class FileListDividerItemDecoration extends RecyclerView.ItemDecoration {
  private int horizontalInset;

  private Drawable divider;
  private int dividerHeight;

  public FileListDividerItemDecoration(Context context) {
    horizontalInset = context.getResources().getDimensionPixelOffset(R.dimen.email_middle_padding);
    divider = new ColorDrawable(ContextCompat.getColor(context, R.color.divider_color));
    // Kept in step with the offset reserved in getItemOffsets.
    dividerHeight = 1;
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    int left = horizontalInset;
    // With a 1080 px wide list and a 32 px inset, the line runs from x = 32 to x = 1048.
    int right = parent.getWidth() - horizontalInset;

    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      RecyclerView.LayoutParams params =
        (RecyclerView.LayoutParams) child.getLayoutParams();

      // The line starts just below the child's bottom margin, inside the space reserved by
      // getItemOffsets.
      int top = child.getBottom() + params.bottomMargin;
      int bottom = top + dividerHeight;
      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                             RecyclerView.State state) {
    // Each item, including the last, gets dividerHeight of space below it.
    outRect.set(0, 0, 0, dividerHeight);
  }
}
