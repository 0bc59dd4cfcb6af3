/*
 * Builds the reader's overflow dropdown from a fixed table of entries keyed by the ordinal of
 * ReaderMenuItem. Each entry's index is that same ordinal, so a click can be mapped back to the
 * enum. setVisibleItems picks entries from the table per message and hands them to the base menu
 * in a fixed order.
 */
package com.eldaren.email.ui.new_reader;

import android.content.Context;
import android.util.LongSparseArray;

import cn.eldaren.himail.R;

import com.eldaren.email.widget.CustomOverflowMenu;

import java.util.ArrayList;
import java.util.List;

class ReaderOverflowMenu extends CustomOverflowMenu {
    enum ReaderMenuItem {
        CONV_MENU_MARK_UNREAD,
        CONV_MENU_UNSUBSCRIBE,
        CONV_MENU_UPLOAD,
        CONV_MENU_JUNK,
        CONV_MENU_FEEDBACK,
        CONV_MENU_SYNC
    }

    /**
     * The table is static and shared by every instance, and it is filled once in the static block.
     * CONV_MENU_SYNC is never put into it.
     */
    private static final LongSparseArray<OverflowMenuItem> menuItems = new LongSparseArray<>();

    static {
        menuItems.put(ReaderMenuItem.CONV_MENU_MARK_UNREAD.ordinal(),
                new OverflowMenuItem(R.string.mark_as_unread_action,
                        R.drawable.ic_action_reader_set_unread,
                        ReaderMenuItem.CONV_MENU_MARK_UNREAD.ordinal()));
        menuItems.put(ReaderMenuItem.CONV_MENU_UNSUBSCRIBE.ordinal(),
                new OverflowMenuItem(R.string.mark_as_unsubscribe_action,
                        R.drawable.ic_action_subscribe,
                        ReaderMenuItem.CONV_MENU_UNSUBSCRIBE.ordinal()));
        menuItems.put(ReaderMenuItem.CONV_MENU_UPLOAD.ordinal(),
                new OverflowMenuItem(R.string.upload_eml_action,
                        R.drawable.ic_action_reader_upload_eml,
                        ReaderMenuItem.CONV_MENU_UPLOAD.ordinal()));
        menuItems.put(ReaderMenuItem.CONV_MENU_JUNK.ordinal(),
                new OverflowMenuItem(R.string.mark_as_junk,
                        R.drawable.ic_action_reader_mark_junk,
                        ReaderMenuItem.CONV_MENU_JUNK.ordinal()));
        menuItems.put(ReaderMenuItem.CONV_MENU_FEEDBACK.ordinal(),
                new OverflowMenuItem(R.string.general_preference_feedback,
                        R.drawable.ic_feedback,
                        ReaderMenuItem.CONV_MENU_FEEDBACK.ordinal()));
    }

    ReaderOverflowMenu(Context context) {
        super(context);
    }

    /**
     * The order is fixed: mark unread, unsubscribe, upload, junk, feedback. Upload and feedback
     * are always added. For example, (false, true, false) yields unsubscribe, upload, feedback.
     */
    void setVisibleItems(boolean markUnread, boolean mustUnsubscribeVisible, boolean mustJunkVisible) {
        final List<OverflowMenuItem> visibleItems = new ArrayList<>();
        if (markUnread) visibleItems.add(menuItems.get(ReaderMenuItem.CONV_MENU_MARK_UNREAD
                .ordinal()));
        if (mustUnsubscribeVisible) {
            visibleItems.add(menuItems.get(ReaderMenuItem.CONV_MENU_UNSUBSCRIBE.ordinal()));
        }
        visibleItems.add(menuItems.get(ReaderMenuItem.CONV_MENU_UPLOAD.ordinal()));
        if (mustJunkVisible) {
            visibleItems.add(menuItems.get(ReaderMenuItem.CONV_MENU_JUNK.ordinal()));
        }
        visibleItems.add(menuItems.get(ReaderMenuItem.CONV_MENU_FEEDBACK.ordinal()));
        setItems(visibleItems);
    }
}
