/*
 * Feeds a Spinner with every SearchField constant, showing each label in a compact title view when
 * closed and in a dropdown row when open. Dropdown rows compare their position with the spinner's
 * current selection to pick the accent or primary text color. Positions double as item IDs.
 */
package com.eldaren.email.ui.search.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.search.SearchField;
import com.eldaren.email.attachment.ThemeColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchFieldAdapter extends BaseAdapter {
    private List<SearchField> items = new ArrayList<>();
    private Context context;
    private Spinner spinner;
    private LayoutInflater inflater;

    public SearchFieldAdapter(Context context, Spinner spinner) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.spinner = spinner;
        // values() keeps declaration order, so position n is the nth constant.
        Collections.addAll(items, SearchField.values());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public SearchField getSearchItem(int position) {
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getSearchItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The list is filled once in the constructor and never changed here, so positions stay
        // valid as IDs.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // Recycled views are reused as they are and must be TextViews from this layout.
            view = inflater.inflate(R.layout.search_field_dropdown_item, parent, false);
        } else {
            view = convertView;
        }

        TextView textView = (TextView) view;
        textView.setText(getSearchItem(position).getLabel());
        // The selected field is drawn in the accent color.
        textView.setTextColor(spinner.getSelectedItemPosition() == position ? ThemeColors.getAccentTextColor() : ThemeColors.getPrimaryTextColor());
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // The closed spinner uses a separate title layout, so it can look different from the
            // dropdown rows.
            view = inflater.inflate(R.layout.search_field_dropdown_title, parent, false);
        } else {
            view = convertView;
        }
        ((TextView) view).setText(getSearchItem(position).getLabel());
        return view;
    }
}
