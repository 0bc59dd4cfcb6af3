package com.eldaren.email.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down menu shown from the action bar's overflow button. Each row shows an item's icon and
 * title; a click dismisses the menu and reports the item and its row to the listener.
 */
public class CustomOverflowMenu {

    /**
     * One menu row. index is the caller's own key (an enum ordinal), not the row.
     */
    public static class OverflowMenuItem {
        public final int titleRes;
        public final String title;
        public final int iconRes;
        public final int index;

        public OverflowMenuItem(int titleRes, int iconRes, int index) {
            this.titleRes = titleRes;
            this.title = null;
            this.iconRes = iconRes;
            this.index = index;
        }

        public OverflowMenuItem(String title, int iconRes, int index) {
            this.titleRes = 0;
            this.title = title;
            this.iconRes = iconRes;
            this.index = index;
        }

        CharSequence getTitle(Context context) {
            return title != null ? title : context.getText(titleRes);
        }
    }

    public interface OverflowItemListener {
        void onOverflowItemSelected(OverflowMenuItem item, int pos);
    }

    protected final Context context;
    private final PopupWindow popup;
    private final LinearLayout container;
    private List<OverflowMenuItem> items = new ArrayList<>();
    private OverflowItemListener listener;

    public CustomOverflowMenu(Context context) {
        this.context = context;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        popup = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
    }

    public void setItems(List<OverflowMenuItem> items) {
        this.items = items == null ? new ArrayList<OverflowMenuItem>() : new ArrayList<>(items);
    }

    public void setOverflowListener(OverflowItemListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the rows from the current items. Subclasses set their items first and then call this.
     */
    public void populateMenu(View anchor, boolean fromWindow) {
        container.removeAllViews();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        for (int i = 0; i < items.size(); i++) {
            final OverflowMenuItem item = items.get(i);
            final int position = i;
            TextView row = new TextView(context);
            row.setText(item.getTitle(context));
            if (item.iconRes != 0) {
                row.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
                row.setCompoundDrawablePadding(padding);
            }
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding * 2, padding, padding * 2, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onOverflowItemSelected(item, position);
                    }
                }
            });
            container.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Shows the menu below anchor; when fromWindow is set, anchor is the window's root view and
     * the menu opens at its top end corner instead.
     */
    public void show(View anchor, boolean fromWindow) {
        populateMenu(anchor, fromWindow);
        if (items.isEmpty()) {
            return;
        }
        if (fromWindow) {
            popup.showAtLocation(anchor, Gravity.TOP | Gravity.END, 0, 0);
        } else {
            popup.showAsDropDown(anchor);
        }
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }
}
