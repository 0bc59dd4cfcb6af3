/*
 * Display states of one message in the reader, with helpers that group them.
 */
package com.eldaren.email.ui.reader.widget;

public enum ExpandState {
    NONE, HEADER_EXPANDED, EXPANDED, COLLAPSED, SUPER_COLLAPSED;

    /**
     * NONE counts as neither expanded nor collapsed in any of these helpers.
     */
    public boolean isExpanded() {
        return this == EXPANDED || this == HEADER_EXPANDED;
    }

    public boolean isSuperCollapsed() {
        return this == SUPER_COLLAPSED;
    }

    public boolean isCollapsed() {
        return this == COLLAPSED || this == SUPER_COLLAPSED;
    }
}
