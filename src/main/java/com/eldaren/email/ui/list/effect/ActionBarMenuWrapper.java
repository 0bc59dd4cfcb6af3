/*
 * Holds the action bar's root view, its icon and title views, its search, sort, compose, archive,
 * delete, move and star menu items, and expanded and locked flags. Nothing in this class reads the
 * stored values. The fields are package-private, so code in this package can set them without the
 * setters.
 */
package com.eldaren.email.ui.list.effect;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ActionBarMenuWrapper {
    View rootView;
    /**
     * Each view and menu item field is null until its setter runs, and the setters store the
     * reference as given, with no checks.
     */
    MenuItem searchItem;
    MenuItem sortItem;
    MenuItem composeItem;
    MenuItem archiveItem;
    MenuItem deleteItem;
    MenuItem moveItem;
    MenuItem starItem;
    ImageView iconView;
    TextView titleView;
    /**
     * Both flags start false and change only through their setters or direct package access; this
     * class attaches no behavior to them.
     */
    boolean expanded;
    boolean locked;

    public ActionBarMenuWrapper() {
        this.expanded = false;
        this.locked = false;
    }

    public View getRootView() {
        return this.rootView;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public MenuItem getSearchItem() {
        return this.searchItem;
    }

    public void setSearchItem(MenuItem searchItem) {
        this.searchItem = searchItem;
    }

    public MenuItem getSortItem() {
        return this.sortItem;
    }

    public void setSortItem(MenuItem sortItem) {
        this.sortItem = sortItem;
    }

    public MenuItem getComposeItem() {
        return this.composeItem;
    }

    public void setComposeItem(MenuItem composeItem) {
        this.composeItem = composeItem;
    }

    public MenuItem getArchiveItem() {
        return this.archiveItem;
    }

    public void setArchiveItem(MenuItem archiveItem) {
        this.archiveItem = archiveItem;
    }

    public MenuItem getDeleteItem() {
        return this.deleteItem;
    }

    public void setDeleteItem(MenuItem deleteItem) {
        this.deleteItem = deleteItem;
    }

    public MenuItem getMoveItem() {
        return this.moveItem;
    }

    public void setMoveItem(MenuItem moveItem) {
        this.moveItem = moveItem;
    }

    public ImageView getIconView() {
        return this.iconView;
    }

    public void setIconView(ImageView iconView) {
        this.iconView = iconView;
    }

    public TextView getTitleView() {
        return this.titleView;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setStarItem(MenuItem starItem) {
        this.starItem = starItem;
    }

    public MenuItem getStarItem() {
        return this.starItem;
    }
}
