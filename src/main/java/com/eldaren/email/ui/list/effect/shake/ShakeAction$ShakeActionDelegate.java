package com.eldaren.email.ui.list.effect.shake;

import android.widget.ListView;

/**
 * Callbacks through which ShakeAction reads the list and the top offset, and reports the dialog or
 * animation outcome.
 */
public interface ShakeAction$ShakeActionDelegate {
  public int getTopOffset();
  public ListView getListView();
  public void onAnimationFinished();
  public void onDialogCancel();
}
