/*
 * Backs a ListView of contacts that the user can filter by text, jump through by section letter,
 * and select one or many at a time. The Builder removes duplicate contacts, sorts them and picks
 * either this multi-select adapter or the nested SingleContactAdapter. allContacts keeps that
 * sorted list, and filteredContacts holds the rows currently shown. Each filter change rebuilds
 * letterIndex from the filtered rows, so fast-scroll positions match what is visible. Selection
 * lives on the ContactData objects themselves, and toggleSelection keeps checkedCount in step with
 * it.
 */
package com.eldaren.email.ui.select;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.eldaren.email.R;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.FastScrollBar.FastScrollBarAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter for the contact list. Supports a fast scroll bar, filtering and
 * selecting contacts.
 */
public class ContactAdapter extends BaseAdapter implements FastScrollBarAdapter {
    /**
     * The last filter applied; it starts empty, so the first setFilter narrows the full list.
     */
    private String filterText = "";
    protected int checkedCount = 0;
    Context context;
    protected ArrayList<ContactData> allContacts;
    protected ArrayList<ContactData> filteredContacts;
    /**
     * Maps each section key to the first filtered position that has it.
     */
    Map<String, Integer> letterIndex;

    private void buildLetterIndex() {
        // "#" always maps to 0, and every other key maps to its first row, so filtered keys a, a,
        // b give {#:0, a:0, b:2}.
        letterIndex = new HashMap<String, Integer>();
        letterIndex.put("#", 0);
        for (int i = 0; i < filteredContacts.size(); ++i) {
            ContactData contact = filteredContacts.get(i);
            if (!letterIndex.containsKey(contact.getSectionKey())) {
                letterIndex.put(contact.getSectionKey(), i);
            }
        }
    }

    /**
     * The list passed in becomes allContacts itself, not a copy, while filteredContacts starts as
     * a copy of it; checkedCount counts the contacts that arrive already selected.
     */
    ContactAdapter(Context context, ArrayList<ContactData> contacts) {
        this.context = context;
        allContacts = contacts;
        filteredContacts = new ArrayList<ContactData>(allContacts.size());
        filteredContacts.addAll(allContacts);
        for (ContactData contact : filteredContacts) {
            if (contact.isSelected()) {
                checkedCount++;
            }
        }
        buildLetterIndex();
    }

    public int getTotalCount() {
        return allContacts.size();
    }

    public int getCheckedCount() {
        return checkedCount;
    }

    public boolean isMultiSelect() {
        return true;
    }

    @Override
    public int getCount() {
        return filteredContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // New rows are inflated once and their subviews are cached in a ViewHolder tag, which
        // recycled rows reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_contact_item, parent, false);
            ViewHolder holder = new ViewHolder(this);
            holder.avatar = (ImageView) UiUtilities.getView(convertView, R.id.avatar);
            holder.container = UiUtilities.getView(convertView, R.id.content_container);
            holder.nameView = (TextView) UiUtilities.getView(convertView, R.id.name);
            holder.emailView = (TextView) UiUtilities.getView(convertView, R.id.label);
            convertView.setTag(holder);
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        ContactData data = filteredContacts.get(position);
        // The avatar's enabled state shows whether the contact is selected.
        viewHolder.avatar.setEnabled(data.isSelected());
        viewHolder.nameView.setText(data.getDisplayName());
        viewHolder.emailView.setText(data.getEmail());
        return convertView;
    }

    public void setFilter(@NonNull String filterText) {
        // When the new text extends the old one, only the rows already shown are filtered again;
        // otherwise filtering starts over from all contacts. For example, "zh" then "zha" narrows
        // the current rows, while "zha" then "z" searches everything. filterText must not be null.
        if (filterText.startsWith(this.filterText)) {
            applyFilter(filteredContacts, filterText);
        } else {
            applyFilter(allContacts, filterText);
        }
        this.filterText = filterText;
        notifyDataSetChanged();
    }

    private void applyFilter(@NonNull List<ContactData> sourceData, @NonNull final String query) {
        Predicate<ContactData> predicate = new Predicate<ContactData>() {
            @Override
            public boolean apply(ContactData input) {
                return matches(input);
            }

            public boolean matches(ContactData input) {
                return input != null && input.matchesQuery(query);
            }
        };
        // Collections2.filter returns a live view, so its contents are copied into a new list.
        // Null entries are dropped, and the letter index is rebuilt for the new rows.
        filteredContacts = Lists.newArrayList(Collections2.filter(sourceData, predicate));
        buildLetterIndex();
    }

    /**
     * Provide access for building lists
     *
     * @return An array of all contacts being used
     */
    public ContactData[] getContactsArray() {
        // Built from allContacts, not the filtered rows, so saving keeps every contact and its
        // selection whatever filter is active.
        ContactData[] contacts = new ContactData[allContacts.size()];
        allContacts.toArray(contacts);
        return contacts;
    }

    static class ViewHolder {
        final ContactAdapter owner;
        TextView nameView;
        TextView emailView;
        ImageView avatar;
        View container;

        ViewHolder(ContactAdapter adapter) {
            owner = adapter;
        }
    }

    /*
     * Toggles the selection of the contact at the given position of the filtered list
     */
    void toggleSelection(int index) {
        filteredContacts.get(index).toggleSelected();
        // checkedCount rises or falls with the contact's new selection state.
        if (filteredContacts.get(index).isSelected()) {
            checkedCount++;
        } else {
            checkedCount--;
        }
    }

    @Override
    public int getPositionForLetter(String section) {
        // The section is lowercased before lookup, and -1 is returned when no row has that key.
        return letterIndex.containsKey(section.toLowerCase())
                ? letterIndex.get(section.toLowerCase()) : -1;
    }

    public static class Builder {
        Context context;
        /**
         * A HashSet, so contacts that are equal by display name and email are kept only once.
         */
        private Set<ContactData> contacts = new HashSet<ContactData>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Add a contact based on it's name and email address
         * 
         * @param name The display name of the contact
         * @param email The email of the contact
         * @return The {@link Builder} instance allowing for call chaining
         */
        public Builder addContact(String name, String email) {
            // A contact with an empty name or email is skipped without error.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email)) {
                return this;
            }
            contacts.add(new ContactData(name, email));
            return this;
        }

        /**
         * Add a contact array the the rest.
         * 
         * @param init Contact array to add to the rest
         * @return The {@link Builder} instance allowing for call chaining
         */
        public Builder addContacts(ContactData[] init) {
            Collections.addAll(contacts, init);
            return this;
        }

        /**
         * Collects the contacts into a sorted list
         * 
         * @return The contacts sorted by their sort key
         */
        private ArrayList<ContactData> buildSortedList() {
            ArrayList<ContactData> data = new ArrayList<ContactData>(contacts.size());
            data.addAll(contacts);
            // Sorted by ContactData's natural order, which compares the pinyin sort keys of the
            // display names.
            Collections.sort(data);
            return data;
        }

        public ContactAdapter build(boolean multiSelect) {
            // true gives a ContactAdapter that allows many selections, and false gives a
            // SingleContactAdapter that allows one.
            if (multiSelect) {
                return new ContactAdapter(context, buildSortedList());
            } else {
                return new SingleContactAdapter(context, buildSortedList());
            }
        }
    }

    /**
     * An adapter for single contact selection; at most one contact stays selected.
     */
    static class SingleContactAdapter extends ContactAdapter {
        /**
         * Index into allContacts of the selected contact, or -1 when none is selected.
         */
        private int selectedPosition = -1;

        SingleContactAdapter(Context context, ArrayList<ContactData> contacts) {
            super(context, contacts);
            // contacts is the same list as allContacts. When several contacts arrive selected,
            // each earlier one is deselected as a later one is found, so only the last stays
            // selected: contacts selected at positions 2 and 5 leave only 5 selected, with
            // selectedPosition 5.
            for (int i = 0; i < contacts.size(); ++i) {
                if (contacts.get(i).isSelected()) {
                    if (selectedPosition != -1) {
                        contacts.get(selectedPosition).setSelected(false);
                    }
                    selectedPosition = i;
                }
            }
        }

        @Override
        public boolean isMultiSelect() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View convertView2 = super.getView(position, convertView, parent);
            ViewHolder holder = (ViewHolder) convertView2.getTag();
            // Single selection hides the avatar and pads the content container instead.
            holder.avatar.setVisibility(View.GONE);
            int leftPadding = context.getResources().getDimensionPixelSize(R.dimen.contact_list_horizontal_spacing);
            UiUtilities.setLeftPadding(holder.container, leftPadding);
            return convertView2;
        }

        @Override
        void toggleSelection(int index) {
            // Selecting clears the previously selected contact in allContacts and records the new
            // contact's position in allContacts, found by equality, so the index stays valid when
            // the filter changes. Deselecting resets to none, and checkedCount is set to 1 or 0
            // rather than counted.
            filteredContacts.get(index).toggleSelected();
            if (filteredContacts.get(index).isSelected()) {
                if (selectedPosition != -1) {
                    allContacts.get(selectedPosition).setSelected(false);
                }
                selectedPosition = allContacts.indexOf(filteredContacts.get(index));
                checkedCount = 1;
            } else {
                checkedCount = 0;
                selectedPosition = -1;
            }
        }
    }
}
