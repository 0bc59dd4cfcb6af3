/*
 * Names the message list filters and maps each to a stored integer; fromValue returns ALL_LIST for
 * any unmatched value, for example 7.
 */
package com.eldaren.email.ui.list;

public enum ListType {
    ALL_LIST(0), UNREAD_LIST(1), STAR_LIST(2), ATTACHMENT_LIST(3), TASK_LIST(4);

    private int value;

    ListType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ListType fromValue(int value) {
        for (ListType type : ListType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }

        return ALL_LIST;
    }
}
