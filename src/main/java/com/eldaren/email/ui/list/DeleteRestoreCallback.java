package com.eldaren.email.ui.list;

/**
 * Receives events from DeleteRestoreHint. Each dismissal fires exactly one of the two dismissal
 * callbacks.
 */
public interface DeleteRestoreCallback {
  /**
   * Called when the user clicks the hint's button.
   */
  void onRestoreClicked();

  /**
   * Called when the hint is dismissed after the user clicked its button.
   */
  void onDismissedByUser();

  /**
   * Called when the hint is dismissed without the user clicking its button.
   */
  void onDismissedAuto();
}
