/*
 * Reacts to a detected shake by reporting the effect started, setting shakeInProgress, vibrating
 * and opening the confirmation dialog through a new ShakeAction. A shake is ignored when the
 * adapter reports every message read, but a null adapter does not stop it. isEnabled makes the
 * detector skip samples while a shake is in progress or the effect is inactive.
 */
package com.eldaren.email.ui.list.effect.shake;

import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.utils.email.UiUtilities;

class ShakeEffect$ShakeDetectorListener implements ShakeDetector.ShakeDetectorListener {
  
  final ShakeEffect effect;
  
  ShakeEffect$ShakeDetectorListener(ShakeEffect shakeEffect) {
    effect = shakeEffect;
  }

  public void onShake() {
    BaseEmailAdapter adapter = ContextUtils.getEmailAdapter(effect.activity);
    if (adapter != null && adapter.isAllRead()) {
      UmengStatistics.onEvent(effect.activity, "Shake_All_is_Read");
      return;
    }
    
    effect.getCallback().onEffectStarted(effect);
    effect.shakeInProgress = true;
    UiUtilities.vibrate(effect.activity, UiUtilities.VIBRATE_PATTERN);

    new ShakeAction(effect.activity, effect.layout, new ShakeEffect$ShakeActionDelegate(effect)).showConfirmDialog();
  }

  @Override
  public boolean isEnabled() {
    return !effect.shakeInProgress && effect.isActive();
  }
}
