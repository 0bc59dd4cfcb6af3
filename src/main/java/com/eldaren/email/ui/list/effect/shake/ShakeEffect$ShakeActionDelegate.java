/*
 * Connects ShakeEffect to ShakeAction by supplying the list and the overlay's top offset. Either
 * outcome reports the effect finished and clears shakeInProgress, which lets the detector listener
 * accept shakes again.
 */
package com.eldaren.email.ui.list.effect.shake;

import android.graphics.Rect;
import android.widget.ListView;

import com.eldaren.email.context.EnvironmentUtils;

class ShakeEffect$ShakeActionDelegate implements ShakeAction$ShakeActionDelegate {
  
  final ShakeEffect effect;
  
  ShakeEffect$ShakeActionDelegate(ShakeEffect shakeEffect) {
    effect = shakeEffect;
  }

  @Override
  public int getTopOffset() {
    Rect visibleFrame = new Rect();
    effect.layout.getWindowVisibleDisplayFrame(visibleFrame);
    // Top of the visible window frame plus the action bar height; ShakeAction subtracts it from
    // window coordinates to place dot copies in the overlay.
    return visibleFrame.top + EnvironmentUtils.getActionBarHeight();
  }

  @Override
  public ListView getListView() {
    return effect.listView;
  }

  @Override
  public void onAnimationFinished() {
    effect.markAllItemsRead();
    effect.getCallback().onEffectFinished(effect);
    effect.shakeInProgress = false;
  }

  @Override
  public void onDialogCancel() {
    effect.getCallback().onEffectFinished(effect);
    effect.shakeInProgress = false;
  }
}
