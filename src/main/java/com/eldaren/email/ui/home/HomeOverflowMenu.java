/*
 * Builds the home screen's overflow menu from a static table of items keyed by MenuAction ordinal,
 * choosing per call which items to show and in what order, then handing the list to setItems. The
 * table is filled once when the class loads, so every instance adds the same OverflowMenuItem
 * objects. Only five MenuAction values have entries, and LongSparseArray.get on any other key
 * returns null.
 */
package com.eldaren.email.ui.home;

import android.content.Context;
import android.util.LongSparseArray;

import cn.eldaren.himail.R;

import com.eldaren.email.flags.FeatureRegistry;
import com.eldaren.email.widget.CustomOverflowMenu;

import java.util.ArrayList;
import java.util.List;

public class HomeOverflowMenu extends CustomOverflowMenu{
    /**
     * Each entry's key and the last OverflowMenuItem constructor argument are the same ordinal, so
     * keys and items stay in step even if the constants are reordered.
     */
    private static final LongSparseArray<OverflowMenuItem> menuItems = new LongSparseArray<>();

    /**
     * Each constant's ordinal is its key in menuItems; constants with no static entry cannot be
     * shown by this class.
     */
    public enum MenuAction{
        HOME_MENU_ADD_ACCOUNT,
        HOME_MENU_DISPLAY_OPTIONS,
        HOME_MENU_SUBSCRIBE,
        HOME_MENU_CLEAR_TRASH,
        HOME_MENU_SETTING,
        HOME_MENU_FEEDBACK,
        IMAGE_SEND,
        IMAGE_SAVE,
        IMAGE_SAVE_ALL,
        IMAGE_DOWNLOAD_ALL,
        TEST_MENU_TEST,
    }

    static {
        menuItems.put(MenuAction.HOME_MENU_ADD_ACCOUNT.ordinal(), new OverflowMenuItem(R.string.general_preference_add_account_title, R.drawable.ic_add, MenuAction.HOME_MENU_ADD_ACCOUNT.ordinal()));
        menuItems.put(MenuAction.HOME_MENU_DISPLAY_OPTIONS.ordinal(), new OverflowMenuItem(R.string.action_customize_list, R.drawable.ic_sort, MenuAction.HOME_MENU_DISPLAY_OPTIONS.ordinal()));
        menuItems.put(MenuAction.HOME_MENU_SETTING.ordinal(), new OverflowMenuItem(R.string.setting_actionbar_title, R.drawable.ic_setting, MenuAction.HOME_MENU_SETTING.ordinal()));
        menuItems.put(MenuAction.HOME_MENU_CLEAR_TRASH.ordinal(), new OverflowMenuItem(R.string.action_clear_trash, R.drawable.ic_clear, MenuAction.HOME_MENU_CLEAR_TRASH.ordinal()));
        menuItems.put(MenuAction.HOME_MENU_FEEDBACK.ordinal(), new OverflowMenuItem(R.string.general_preference_feedback, R.drawable.ic_feedback, MenuAction.HOME_MENU_FEEDBACK.ordinal()));
    }

    public HomeOverflowMenu(Context context) {
        super(context);
    }

    /**
     * The order of adds is the display order: add account only when the feature set allows it,
     * then display options, clear trash only when showClearTrash is true, then settings and
     * feedback. For example, with add account off and showClearTrash true the list is display
     * options, clear trash, settings, feedback.
     */
    public void buildMenu(boolean showClearTrash){
        List<OverflowMenuItem> items = new ArrayList<>();
        if(FeatureRegistry.getFeatureSet().isAddAccountEnabled()) {
            items.add(menuItems.get(MenuAction.HOME_MENU_ADD_ACCOUNT.ordinal()));
        }
        items.add(menuItems.get(MenuAction.HOME_MENU_DISPLAY_OPTIONS.ordinal()));

        if(showClearTrash) {
            items.add(menuItems.get(MenuAction.HOME_MENU_CLEAR_TRASH.ordinal()));
        }

        items.add(menuItems.get(MenuAction.HOME_MENU_SETTING.ordinal()));
        items.add(menuItems.get(MenuAction.HOME_MENU_FEEDBACK.ordinal()));
        setItems(items);
    }

    /**
     * Reduced menu with no display options and no clear trash: add account if enabled, then
     * settings and feedback.
     */
    public void buildDefaultMenu(){
        List<OverflowMenuItem> items = new ArrayList<>();
        if(FeatureRegistry.getFeatureSet().isAddAccountEnabled()) {
            items.add(menuItems.get(MenuAction.HOME_MENU_ADD_ACCOUNT.ordinal()));
        }
        items.add(menuItems.get(MenuAction.HOME_MENU_SETTING.ordinal()));
        items.add(menuItems.get(MenuAction.HOME_MENU_FEEDBACK.ordinal()));
        setItems(items);
    }

}
