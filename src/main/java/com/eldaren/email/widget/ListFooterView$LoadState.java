package com.eldaren.email.widget;

/**
 * WAITING and NOMORE are rendered the same way by updateState.
 */
public enum ListFooterView$LoadState {
    WAITING, SYNCING, NOMORE, ERROR;
}
