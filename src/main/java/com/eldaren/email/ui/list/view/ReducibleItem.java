/*
 * Contract for list items that bind content and expose container views to callers.
 */
package com.eldaren.email.ui.list.view;

import android.view.View;

import java.util.List;

public interface ReducibleItem {
    void bindContent(boolean updateState, boolean animate);
    List<? extends View> getReducibleContainer();
}
