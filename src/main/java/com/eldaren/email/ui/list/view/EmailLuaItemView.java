/*
 * Item view whose binding and reducible containers come from the Lua bridge. updateState hands
 * this view, its LuaInformation and the entity to JadeLuaBridge. Any other information type leaves
 * the view untouched.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.view.View;

import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.information.LuaInformation;
import com.eldaren.email.filter.lua.JadeLuaBridge;

import java.util.List;

public class EmailLuaItemView extends EmailItemView implements IReducibleView {

    public EmailLuaItemView(final Context context) {
        super(context);
    }

    @Override
    public void updateState(boolean force, boolean scrolling) {
        final EmailInformation information = displayItem.getEmailInformation();
        if(information instanceof LuaInformation) {
            JadeLuaBridge.getInstance().bindView(this, (LuaInformation) information, displayItem.getEntity());
        }
    }

    @Override
    public boolean showSubject() {
        return false;
    }

    @Override
    public List<? extends View> getReducibleContainer() {
        return JadeLuaBridge.getInstance().getContainers(this);
    }
}
