/*
 * Shows a toast-like popup with a message and a close button at the bottom centre, which dismisses
 * itself after 3.5 seconds unless closed first. show sets showing and schedules the timer; every
 * dismissal runs the dismiss listener, which clears showing and cancels the timer. Subclasses swap
 * in their own listeners to act on how the popup closed.
 */
package com.eldaren.email.ui.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.widget.PopupWindowCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.eldaren.email.utils.email.UiUtilities;

public class FakeToast extends PopupWindow {
  Context context;
  protected boolean showing = false;
  protected boolean dismissedByUser = false;
  /**
   * Bound to the Looper of the constructing thread, so the timer runs there; the popup must be
   * built on a thread that has a Looper.
   */
  protected Handler handler = new Handler();
  protected Runnable dismissTask = new FakeToastDismissTask(this);
  private View contentView;
  protected ImageView closeButton;

  @SuppressLint("InflateParams")
  public FakeToast(Context context, int message) {
    this.context = context;
    setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    PopupWindowCompat.setWindowLayoutType(this, 2);
    contentView = LayoutInflater.from(this.context).inflate(2130968657, null);
    setContentView(contentView);
    ((TextView) UiUtilities.findView(getContentView(), 2131755384)).setText(message);
    closeButton = (ImageView) UiUtilities.findView(getContentView(), 2131755385);
    closeButton.setOnClickListener(new FakeToastCloseListener(this));

    setOnDismissListener(new FakeToastDismissListener(this));
    setFocusable(false);
    setTouchable(true);
    setOutsideTouchable(false);
    setBackgroundDrawable(new BitmapDrawable(this.context.getResources(), (Bitmap) null));
  }

  public void show() {
    showing = true;
    // The y offset of 200 is in pixels above the bottom edge.
    showAtLocation(getContentView(), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 200);
    handler.postDelayed(dismissTask, 3500);
  }

  public boolean isHintShowing() {
    return showing;
  }
}
