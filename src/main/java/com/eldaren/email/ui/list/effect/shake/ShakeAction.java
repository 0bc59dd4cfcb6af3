/*
 * Runs the shake-to-mark-read sequence. showConfirmDialog asks for confirmation. On the positive
 * answer, startShakeAnimation copies each visible unread dot into an overlay layout at the same
 * window position, makes the originals transparent and lets the copies fall. The fall listeners,
 * or the empty case, then restore the originals and call the delegate's onAnimationFinished.
 * Declining or cancelling the dialog calls onDialogCancel instead, so each path ends in a delegate
 * call.
 */
package com.eldaren.email.ui.list.effect.shake;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.eldaren.email.R;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.dialog.DialogBase$DialogCallback;
import com.eldaren.email.ui.dialog.ShakeConfirmDialog;
import com.eldaren.email.ui.list.item.EmailItemView;

import java.util.ArrayList;
import java.util.List;

public class ShakeAction {

  Context context;
  AbsoluteLayout layout;
  ShakeAction$ShakeActionDelegate delegate;

  public ShakeAction(Context context, AbsoluteLayout layout, ShakeAction$ShakeActionDelegate delegate) {
    super();
    this.context = context;
    this.layout = layout;
    this.delegate = delegate;
  }

  public void showConfirmDialog() {
    UmengStatistics.onEvent(context, "Shake_Confirm_Dialog_Show");
    DialogBase$DialogCallback callback = new DialogBase$DialogCallback() {
      @Override
      public void onPositive() {
        UmengStatistics.onEvent(context, "Shake_Show_Animation");
        startShakeAnimation();
      }

      @Override
      public void onNegative() {
        UmengStatistics.onEvent(context, "Shake_Dialog_Cancel");
        delegate.onDialogCancel();
      }

      @Override
      public void onCancel() {
        UmengStatistics.onEvent(context, "Shake_Dialog_Cancel");
        delegate.onDialogCancel();
      }
    };

    String title = context.getResources().getString(R.string.shake_dialog_mark_all_read);
    String message = context.getResources().getString(R.string.shake_dialog_content);
    ShakeConfirmDialog.newInstance(context, null, callback, null, title, message).showDialog();
  }

  final void startShakeAnimation() {
    // Drops copies left over from an earlier run before new ones are added.
    layout.removeAllViews();
    layout.setVisibility(View.VISIBLE);

    List<View> shakeViews = collectItemViews();
    // With nothing to animate, the same cleanup the last fall listener does runs at once.
    if (shakeViews.size() == 0) {
      layout.setVisibility(View.GONE);
      restoreUnreadItems();
      delegate.onAnimationFinished();
    } else {
      animateItems(shakeViews);
    }
  }

  private void animateItems(List<View> shakeViews) {
    // The first view starts last, so its listener ends the whole animation.
    for (final View itemView : shakeViews) {
      final Animation shakeAnim = AnimationUtils.loadAnimation(context, R.anim.shake_fall1);
      // With three views, index 0 waits 240 ms, index 1 waits 160 ms and index 2 waits 80 ms, so
      // they start in reverse order. indexOf needs each entry to be a distinct view, which holds
      // because each entry is a new ImageView.
      int delay = (shakeViews.size() - shakeViews.indexOf(itemView)) * 80;
      itemView.postDelayed(new Runnable() {

        @Override
        public void run() {
          itemView.startAnimation(shakeAnim);
        }
      }, delay);

      if (shakeViews.indexOf(itemView) == 0) {
        shakeAnim.setAnimationListener(new ShakeAction$ShakeFallAnimationListener(this, itemView, true));
      } else {
        shakeAnim.setAnimationListener(new ShakeAction$ShakeFallAnimationListener(this, itemView, false));
      }
    }
  }

  private List<View> collectItemViews() {
    List<View> shakeViews = new ArrayList<View>();
    // Loops up to the adapter count, but getChildAt returns null past the last attached child, so
    // only rows on screen are used.
    for (int i = 0; i < delegate.getListView().getCount(); i++) {
      View itemView = delegate.getListView().getChildAt(i);
      if (itemView != null && itemView.isShown() && itemView instanceof EmailItemView) {
        EmailItemView emailItemView = (EmailItemView) itemView;
        // Only incoming rows whose unread marker is showing take part.
        if (emailItemView.getReadView().isShown() && !emailItemView.isOutgoing()) {
          View unreadView = emailItemView.getReadView();
          // The original is hidden even when no copy is made below; restoreUnreadItems undoes this
          // for every shown row.
          emailItemView.setUnreadToTransparent(true);

          int[] location = new int[2];
          unreadView.getLocationInWindow(location);
          int x = location[0];
          int y = location[1];
          // Window coordinates are shifted by the top offset to match the overlay. A dot whose
          // bottom lies above that line is skipped, e.g. y 150, offset 200 and height 20 give -30.
          if (y - delegate.getTopOffset() + unreadView.getHeight() > 0) {
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                AbsoluteLayout.LayoutParams.WRAP_CONTENT, x, y - delegate.getTopOffset());
            ImageView shakeView = new ImageView(context);
            Drawable unReadDrawable = context.getResources().getDrawable(R.drawable.conversation_unread_dot);
            shakeView.setImageDrawable(unReadDrawable);
            layout.addView(shakeView, params);
            shakeViews.add(shakeView);
          }
        }
      }
    }

    return shakeViews;
  }

  /**
   * Undoes setUnreadToTransparent on every shown row, not only on rows that got a copy.
   */
  final void restoreUnreadItems() {
    for (int i = 0; i < delegate.getListView().getCount(); i++) {
      View itemView = delegate.getListView().getChildAt(i);
      if (itemView != null && itemView.isShown() && itemView instanceof EmailItemView) {
        EmailItemView emailItemView = (EmailItemView) itemView;
        emailItemView.setUnreadToTransparent(false);
      }
    }
  }

}
