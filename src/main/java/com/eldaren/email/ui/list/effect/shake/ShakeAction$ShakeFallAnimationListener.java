/*
 * Drives the two-stage fall of one unread-dot copy. When the first animation ends, it starts
 * shake_fall2 on the same view with a step-1 listener, and when that ends it hides the view. Only
 * the listener marked last then hides the overlay, restores the original dots and tells the
 * delegate the animation is over.
 */
package com.eldaren.email.ui.list.effect.shake;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.eldaren.email.R;

class ShakeAction$ShakeFallAnimationListener implements Animation.AnimationListener {
  final ShakeAction shakeAction;
  private View itemView;
  private boolean isLast;
  private int step;
  
  ShakeAction$ShakeFallAnimationListener(ShakeAction shakeAction, View itemView, boolean isLast) {
    this(shakeAction, 0, itemView, isLast);
  }

  /**
   * Step 0 is the first stage; the shorter constructor passes it.
   */
  ShakeAction$ShakeFallAnimationListener(ShakeAction shakeAction, int animationStep, View itemView, boolean isLast) {
    super();
    this.shakeAction = shakeAction;
    step = animationStep;
    this.isLast = isLast;
    this.itemView = itemView;
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    if (step == 0) {
      Animation animation2 = AnimationUtils.loadAnimation(shakeAction.context, R.anim.shake_fall2);
      itemView.startAnimation(animation2);
      animation2.setAnimationListener(new ShakeAction$ShakeFallAnimationListener(shakeAction, 1, itemView, isLast));
    } else if(step == 1){
      itemView.setVisibility(View.INVISIBLE);

      if (isLast) {
        shakeAction.layout.setVisibility(View.GONE);
        shakeAction.restoreUnreadItems();
        shakeAction.delegate.onAnimationFinished();
      }
    }
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }
}
