package com.eldaren.email.ui.list.effect.pulltorefresh;

import android.view.View;

import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

/**
 * Delegate whose isReadyForPull() answers true for every view and every touch position.
 */
public class EmptyViewDelegate implements ViewDelegate {

  @Override
  public boolean isReadyForPull(View rootView, float y, float x) {
    return true;
  }

}
