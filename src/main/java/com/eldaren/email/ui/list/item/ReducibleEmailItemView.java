/*
 * Base for item views that add an optional extra section below the standard row. bindEmailItem
 * runs the full base bind first, then either lets the subclass fill its container or hides the
 * container in SIMPLIFY zoom. A subclass returning a null container skips both steps.
 */
package com.eldaren.email.ui.list.item;

import android.content.Context;
import android.view.View;

import com.eldaren.email.utils.email.FontSizeObserver;

public abstract class ReducibleEmailItemView extends EmailItemView {

    public ReducibleEmailItemView(Context context) {
        super(context);
    }

    @Override
    public final void bindEmailItem(EmailItem item) {
        super.bindEmailItem(item);

        final View container = getContainerView();
        if(container != null) {
            if(!FontSizeObserver.getInstance().getZoomState().equals(FontSizeObserver.ZoomState.SIMPLIFY)) {
                bindReducedItem(item);
            } else {
                container.setVisibility(GONE);
            }
        }
    }

    protected abstract void bindReducedItem(EmailItem item);

    protected abstract View getContainerView();
}
