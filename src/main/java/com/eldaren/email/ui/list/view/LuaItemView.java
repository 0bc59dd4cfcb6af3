/*
 * Hands a list item's content binding and its reducible containers to the shared JadeLuaBridge,
 * which binds this view from the item's LuaInformation.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.view.View;

import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.information.LuaInformation;
import com.eldaren.email.filter.lua.JadeLuaBridge;

import java.util.List;

public class LuaItemView extends MessageListItemView implements ReducibleItem {

    public LuaItemView(Context context) {
        super(context);
    }

    @Override
    public void bindContent(boolean updateState, boolean animate) {
        final EmailInformation emailInformation = item.getEmailInformation();
        // Items whose information is not LuaInformation leave the view as it was, with nothing
        // bound.
        if(emailInformation instanceof LuaInformation) {
            JadeLuaBridge.getInstance().bindView(this, (LuaInformation)emailInformation, item.getItem());
        }
    }

    @Override
    public List<? extends View> getReducibleContainer() {
        // The containers are whatever the bridge reports for this view.
        return JadeLuaBridge.getInstance().getContainers(this);
    }
}
