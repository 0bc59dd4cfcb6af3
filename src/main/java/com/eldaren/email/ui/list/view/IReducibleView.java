/*
 * Item views that refresh state on request and expose their container views.
 */
package com.eldaren.email.ui.list.view;

import android.view.View;

import java.util.List;

public interface IReducibleView {

    void updateState(boolean force, boolean scrolling);

    List<? extends View> getReducibleContainer();
}
