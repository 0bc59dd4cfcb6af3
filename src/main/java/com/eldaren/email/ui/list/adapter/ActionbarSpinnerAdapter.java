/*
 * Feeds an action bar spinner with four list categories. getView draws the closed spinner and uses
 * a replaceable text at the first position. getDropDownView draws each open row from its fixed
 * string resource. Both methods reuse rows through a tag holder.
 */
package com.eldaren.email.ui.list.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.ui.list.ListCategory;

import java.util.ArrayList;
import java.util.List;

public class ActionbarSpinnerAdapter extends BaseAdapter {
    private List categoryItems;
    private LayoutInflater inflater;
    private String allLabel;

    public ActionbarSpinnerAdapter(Context context) {
        // The string is the layout inflater service name, the same value as
        // Context.LAYOUT_INFLATER_SERVICE.
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.initCategoryItems();
        // Starts as the same resource as the first item's label, so the closed view matches the
        // list until setAllLabel changes it.
        this.allLabel = context.getString(2131230844);
    }

    private void initCategoryItems() {
        this.categoryItems = new ArrayList();
        // Insertion order fixes the positions: 0 ALL_LIST, 1 UNREAD_LIST, 2 STAR_LIST, 3
        // ATTACHMENT_LIST. getItemId returns the position itself.
        this.categoryItems.add(new ActionbarSpinnerAdapter.CategoryMenuItem(ListCategory.ALL_LIST, 2131230844));
        this.categoryItems.add(new ActionbarSpinnerAdapter.CategoryMenuItem(ListCategory.UNREAD_LIST, 2131230847));
        this.categoryItems.add(new ActionbarSpinnerAdapter.CategoryMenuItem(ListCategory.STAR_LIST, 2131230846));
        this.categoryItems.add(new ActionbarSpinnerAdapter.CategoryMenuItem(ListCategory.ATTACHMENT_LIST, 2131230845));
    }

    @Override
    public int getCount() {
        return this.categoryItems.size();
    }

    @Override
    public Object getItem(int position) {
        return this.categoryItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ActionbarSpinnerAdapter.ViewHolder holder;
        if (convertView == null) {
            // Open rows use a different layout and text view id from the closed view.
            convertView = this.inflater.inflate(2130968607, parent, false);
            holder = new ActionbarSpinnerAdapter.ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.category_item_text);
            convertView.setTag(holder);
        } else {
            // A reused row already carries its holder, so the view lookup is not repeated.
            holder = (ActionbarSpinnerAdapter.ViewHolder) convertView.getTag();
        }

        ActionbarSpinnerAdapter.CategoryMenuItem item = (ActionbarSpinnerAdapter.CategoryMenuItem) this.getItem(position);
        holder.label.setText(item.labelResId);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ActionbarSpinnerAdapter.ViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(2130968608, parent, false);
            holder = new ActionbarSpinnerAdapter.ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.category_text);
            convertView.setTag(holder);
        } else {
            holder = (ActionbarSpinnerAdapter.ViewHolder) convertView.getTag();
        }

        ActionbarSpinnerAdapter.CategoryMenuItem item = (ActionbarSpinnerAdapter.CategoryMenuItem) this.getItem(position);
        // Only position 0 uses allLabel; the other positions, and every row in the open list, show
        // the resource text.
        if (position == 0) {
            holder.label.setText(this.allLabel);
        } else {
            holder.label.setText(item.labelResId);
        }

        return convertView;
    }

    public void setAllLabel(String label) {
        this.allLabel = label;
        // Redraws so the closed spinner shows the new text at once.
        this.notifyDataSetChanged();
    }

    public String getAllLabel() {
        return this.allLabel;
    }

    static class ViewHolder {
        TextView label;

        ViewHolder() {
        }
    }

    /**
     * A non-static inner class, so each instance is tied to an adapter instance.
     */
    public class CategoryMenuItem {
        public ListCategory category;
        public int labelResId;

        public CategoryMenuItem(ListCategory category, int labelResId) {
            this.category = category;
            this.labelResId = labelResId;
        }
    }
}
