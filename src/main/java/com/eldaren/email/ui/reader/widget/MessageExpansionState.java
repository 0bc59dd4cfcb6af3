/*
 * Expansion states of a message in a conversation. isExpanded covers EXPANDED and HEADER_EXPANDED,
 * isCollapsed covers both collapsed kinds, and NONE satisfies neither.
 */
package com.eldaren.email.ui.reader.widget;

public enum MessageExpansionState {
	NONE,
	HEADER_EXPANDED,
	EXPANDED,
	COLLAPSED,
	SUPER_COLLAPSED;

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
