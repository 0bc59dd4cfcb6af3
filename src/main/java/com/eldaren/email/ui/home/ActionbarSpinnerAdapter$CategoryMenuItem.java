package com.eldaren.email.ui.home;

import com.eldaren.email.ui.list.ListCategory;

/**
 * Mutable state of one spinner entry; the adapter edits title, subtitle and count in place.
 */
public class ActionbarSpinnerAdapter$CategoryMenuItem {
  public ListCategory category;
  public int count;
  public int iconResId;
  public String subtitle;
  public String title;
  final ActionbarSpinnerAdapter owner;

  public ActionbarSpinnerAdapter$CategoryMenuItem(ActionbarSpinnerAdapter adapter,
                                                  ListCategory category,
                                                  String title,
                                                  int iconResId) {
    this.owner = adapter;
    this.category = category;
    this.title = title;
    this.iconResId = iconResId;
    // An empty subtitle hides the subtitle view, and a count of 0 hides the count view.
    this.subtitle = "";
    this.count = 0;
  }
}
