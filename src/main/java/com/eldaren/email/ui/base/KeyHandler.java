package com.eldaren.email.ui.base;

import android.view.KeyEvent;

/**
 * A fragment or dialog attached to a BaseActivity. While it is resumed, BaseActivity.onKeyUp
 * offers it the key events; the first handler that returns true consumes the key.
 */
public interface KeyHandler {
    boolean onKeyEvent(int keyCode, KeyEvent event);

    boolean isResumed();
}
