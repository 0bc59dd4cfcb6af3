/*
 * Answers a header's questions about the user's own addresses.
 */
package com.eldaren.email.ui.reader.widget;

interface MessageHeaderAbsView$IHeaderDelegate {
    boolean isSelfAddress(String addr);

    boolean hasSelfOnly();
}
