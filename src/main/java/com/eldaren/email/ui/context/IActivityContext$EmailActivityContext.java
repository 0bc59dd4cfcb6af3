package com.eldaren.email.ui.context;

import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.drawer.EmailDrawer;
import com.eldaren.email.widget.CustomOverflowMenu;

/**
 * Host contract for email screens: adapter, drawer, overflow menu, and drawer, edit and reader
 * state.
 */
public interface IActivityContext$EmailActivityContext extends IActivityContext$EffectContext {
    BaseEmailAdapter getAdapter();

    boolean isDrawerBusy();

    EmailDrawer getDrawer();

    void updateDrawerState();

    CustomOverflowMenu getOverflowMenu();

    boolean isEditMode();

    boolean isReaderActive();
}
