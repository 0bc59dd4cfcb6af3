/*
 * Lets the user mark all messages read by shaking the device. While the effect is active it runs a
 * ShakeDetector, whose listener opens the confirmation dialog and then the animation. On
 * completion, markAllItemsRead marks every message in the adapter read. shakeInProgress, listView
 * and layout are package-visible so the two helper classes can read and update them.
 */
package com.eldaren.email.ui.list.effect.shake;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ListView;

import com.eldaren.email.R;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.context.IEmailItemListDelegate;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.effect.AbstractEffect;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.ArrayList;
import java.util.List;

public class ShakeEffect extends AbstractEffect {
  /**
   * Set when a shake begins and cleared by either delegate outcome; while it is true, further
   * shakes are ignored.
   */
  protected boolean shakeInProgress = false;
  Activity activity;

  private final IEmailItemListDelegate itemListDelegate;
  private ShakeDetector shakeDetector;
  final ListView listView;
  AbsoluteLayout layout;

  public ShakeEffect(Activity activity, View rootView, IEmailItemListDelegate itemListDelegate, ListView listView) {
    this.activity = activity;
    this.itemListDelegate = itemListDelegate;
    shakeDetector = new ShakeDetector(this.activity, new ShakeEffect$ShakeDetectorListener(this));
    layout = (AbsoluteLayout) UiUtilities.findView(rootView, R.id.shake_layout);
    this.listView = listView;
    // Takes every touch on the overlay, so while it is visible the rows beneath cannot be tapped.
    layout.setOnTouchListener(new View.OnTouchListener() {
      
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
  }

  @Override
  public void init() {
    this.effectType = 1019;
  }

  @Override
  public int getConflictMask() {
    return 4;
  }

  @Override
  public void setActive(boolean active) {
    // The detector is started or stopped before the base active state changes.
    if(active) {
      shakeDetector.start();
    } else {
      shakeDetector.stop();
    }

    super.setActive(active);
  }

  @Override
  public void onReset() {
    super.onReset();
    setActive(false);
    if (isRunning()) {
      getCallback().onEffectCancelled(this);
    }
  }

  final void markAllItemsRead() {
    List<Long> allItems = new ArrayList<Long>();
    BaseEmailAdapter adapter = ContextUtils.getEmailAdapter(activity);
    if (adapter == null) {
      return;
    }
    // Collects the message id of every adapter position, not only of visible rows.
    for (int i = 0; i < adapter.getCount(); i++) {
      allItems.add(adapter.getMessageId(i));
    }
    itemListDelegate.setMessagesRead(allItems, true, false);
  }

}
