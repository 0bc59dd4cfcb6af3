/*
 * Maps list filters to integer codes; fromValue searches linearly and falls back to ALL_LIST, so
 * fromValue(7) yields ALL_LIST.
 */
package com.eldaren.email.ui.list;

public enum ListCategory {
  ALL_LIST(0),
  UNREAD_LIST(1),
  STAR_LIST(2),
  ATTACHMENT_LIST(3);

  private int value;

  private ListCategory(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static ListCategory fromValue(int value) {
    for (ListCategory category : values()) {
      if (category.getValue() == value) return category;
    }
    return ALL_LIST;
  }
}
