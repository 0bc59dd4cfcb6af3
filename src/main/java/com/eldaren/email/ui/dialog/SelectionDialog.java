/*
 * Presents a list of choices added in order through addItem, each with an id, a title from a
 * string resource or plain text, and an optional icon. A private adapter renders the items list
 * and marks a row activated when its id is selected, and the item click listener updates the
 * selection. In single-choice mode the selection is one id in selectedId; in multi-choice mode it
 * is the set selectedIds. setItemSelected and isItemSelected choose between the two using the
 * multiChoice flag. A single-choice tap also reports to the listener and closes the dialog.
 */
package com.eldaren.email.ui.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.eldaren.himail.R;
import com.eldaren.email.attachment.ViewUtils;

public class SelectionDialog extends BaseDialog {

    private List<SelectionItem> items;
    /**
     * Picks where the selection is stored, which selector icon rows get, and what a tap does.
     */
    private boolean multiChoice = false;

    // for single choice
    private int selectedId = -1;
    // for multi choice
    private Set<Integer> selectedIds;

    private DialogClickListener listener;

    public SelectionDialog() {
        items = new ArrayList<SelectionItem>();
        selectedIds = new HashSet<Integer>();
    }

    public SelectionDialog addItem(int id, int titleResId) {
        // -1 marks no icon, and getView hides the icon view for it.
        return addItem(id, titleResId, -1);
    }

    public SelectionDialog addItem(int id, int titleResId, int resId) {
        // With a null title and a real titleResId, getView uses the resource.
        items.add(new SelectionItem(id, titleResId, null, resId));
        return this;
    }

    public SelectionDialog addItem(int id, String title) {
        return addItem(id, title, -1);
    }

    public SelectionDialog addItem(int id, String title, int resId) {
        // A titleResId of -1 makes getView fall back to the given string.
        items.add(new SelectionItem(id, -1, title, resId));
        return this;
    }

    public SelectionDialog selectItem(int id) {
        // In single-choice mode this replaces any earlier selection; in multi-choice mode it adds
        // the id to the set. The id is not checked against the items.
        setItemSelected(id, true);
        return this;
    }

    public SelectionDialog setListener(DialogClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Returns -1 until an item is selected, either by selectItem or by a tap.
     */
    public int getSelectedId() {
        return selectedId;
    }

    @Override
    protected View createCustomView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_selection_list, container, false);
        ListView listView = ViewUtils.findChildView(view, R.id.selection_list);
        final SelectionAdapter adapter = new SelectionAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SelectionItem item = adapter.getItemAt(position);
                if (multiChoice) {
                    // Multi choice toggles the id and updates only the tapped row's activated
                    // state, without refreshing the rest of the list.
                    boolean checked = !isItemSelected(item.id);
                    setItemSelected(item.id, checked);
                    view.setActivated(checked);
                } else {
                    // Refreshing the adapter moves the activated state from the old row to the new
                    // one. Tapping the already selected item skips the refresh.
                    if (item.id != selectedId) {
                        selectedId = item.id;
                        adapter.notifyDataSetChanged();
                    }
                    // The listener gets -4 as its button argument, and the dialog then dismisses
                    // itself. With no listener, the dialog stays open after the tap.
                    if (listener != null) {
                        listener.onButtonClick(SelectionDialog.this, -4);
                        SelectionDialog.this.dismiss();
                    }
                }
            }
        });
        return view;
    }

    private void setItemSelected(int id, boolean selected) {
        if (multiChoice) {
            if (selected) {
                selectedIds.add(id);
            } else {
                // Adding an id that is already present, or removing one that is absent, leaves the
                // set unchanged.
                selectedIds.remove(id);
            }
        } else {
            this.selectedId = id;
        }
    }

    private boolean isItemSelected(int id) {
        // Because selection is stored by id, items that share an id are shown as selected
        // together.
        return multiChoice ? selectedIds.contains(id) : selectedId == id;
    }

    private class SelectionAdapter extends BaseAdapter {
        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public SelectionItem getItemAt(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            SelectionItem item = getItemAt(i);
            // Returns the caller's id rather than the position, so the id argument in onItemClick
            // is the item id.
            return item.id;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // The checkbox or radio selector is set only when a row is first inflated, and
            // recycled rows keep theirs. The icon, title and activated state are rebound for every
            // position.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_selection_item, viewGroup, false);
                ImageView btn = ViewUtils.findChildView(convertView, R.id.selection_checkbox);
                if (multiChoice) {
                    btn.setImageResource(R.drawable.dialog_checkbox_selector);
                } else {
                    btn.setImageResource(R.drawable.dialog_radiobtn_selector);
                }
            }

            SelectionItem item = getItemAt(i);

            ImageView icon = ViewUtils.findChildView(convertView, R.id.selection_icon);
            if (item.iconResId != -1) {
                icon.setImageResource(item.iconResId);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }

            TextView title = ViewUtils.findChildView(convertView, R.id.selection_title);
            if (item.titleResId != -1) {
                title.setText(item.titleResId);
            } else {
                title.setText(item.title);
            }

            // Activated state is set on every bind, so a recycled row never keeps another item's
            // selection.
            convertView.setActivated(isItemSelected(item.id));

            return convertView;
        }
    }

    public static class SelectionItem {
        int id;
        int titleResId;
        String title;
        int iconResId;

        SelectionItem(int id, int titleResId, String title, int iconResId) {
            this.id = id;
            this.titleResId = titleResId;
            this.title = title;
            this.iconResId = iconResId;
        }
    }
}
