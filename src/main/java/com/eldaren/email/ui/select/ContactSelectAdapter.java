/*
 * Backs a contact-picking list. Items come from accounts or from local contacts and groups through
 * ContactListBuilder, which drops duplicates in a HashSet and sorts. The adapter keeps the full
 * list in allContacts and a filtered copy in visibleContacts; every position it receives indexes
 * the visible copy. sectionIndex maps each section key to its first visible position for the
 * fast-scroll bar and is rebuilt whenever visibleContacts changes. Selection state lives on the
 * items themselves, and SingleSelectAdapter also tracks one selected index into allContacts.
 */
package com.eldaren.email.ui.select;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.eldaren.email.contact.ContactNames;
import com.eldaren.email.contact.ContactUtils;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.mailutil.AccountLookup;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.sync.model.Tag;
import com.eldaren.email.widget.FastScrollBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactSelectAdapter extends BaseAdapter implements FastScrollBar.FastScrollBarAdapter {

    /**
     * Replaced wholesale by updateContacts with the list it is given.
     */
    protected ArrayList<ContactItem> allContacts = new ArrayList<>();
    /**
     * Every position argument (getView, getContactAt, isEnabled, toggleContact) indexes this list,
     * not allContacts; applyFilter replaces it with a new list.
     */
    protected ArrayList<ContactItem> visibleContacts = new ArrayList<>();
    /**
     * "#" is always present and maps to 0.
     */
    Map<String, Integer> sectionIndex;
    Context context;
    /**
     * Starts empty, so the first query always passes the startsWith test and filters
     * visibleContacts.
     */
    private String currentFilter = "";

    @Override
    public Object getItem(int position) {
        return getContactAt(position);
    }

    public ContactSelectAdapter(Context context) {
        this.context = context;
    }

    /**
     * The flag picks the source: true reads account entries from AccountLookup, false reads cached
     * local contacts plus contact groups.
     */
    public void loadContacts(boolean includeFavorite) {
        if(includeFavorite) {
            updateContacts(loadSystemContacts());
        } else {
            updateContacts(loadCachedContacts());
        }
    }

    private ArrayList<ContactItem> loadSystemContacts() {
        ContactListBuilder contacts = new ContactListBuilder();

        for (Tag tag : AccountLookup.getAllAccounts()) {
            String email = tag.getKey();
            String profileName = ContactNames.resolveDisplayName(tag);
            // Account entries get -1 as their sort value.
            contacts.addContact(profileName, email, -1L);
        }

        return contacts.build();
    }

    private ArrayList<ContactItem> loadCachedContacts() {
        ContactListBuilder contacts = new ContactListBuilder();

        Map<String, ContactUtils.ContactEntry> localContacts = ContactUtils.loadEmailContacts();

        for (Map.Entry<String, ContactUtils.ContactEntry> entry : localContacts.entrySet()) {
            // ContactListBuilder skips entries whose display name or email is empty.
            contacts.addContact(entry.getValue().displayName, entry.getValue().email,
                    entry.getValue().rawContactId);
        }

        Map<String, List<ContactUtils.ContactEntry>> contactGroupList = ContactUtils.loadEmailContactsByGroup();
        for (Map.Entry<String, List<ContactUtils.ContactEntry>> nest : contactGroupList.entrySet()) {
            contacts.addGroup(nest.getKey(), nest.getValue());
        }

        return contacts.build();
    }

    /**
     * Copies into visibleContacts rather than aliasing, so later filtering never shrinks
     * allContacts. The section index is rebuilt before notifying, so getPositionForLetter matches
     * the rows being drawn.
     */
    protected void updateContacts(ArrayList<ContactItem> contacts) {
        this.allContacts = contacts;
        this.visibleContacts.clear();
        this.visibleContacts.addAll(allContacts);
        rebuildSectionIndex();
        this.notifyDataSetChanged();
    }

    /**
     * Records the first visible position of each key. For example, keys a, a, b give {"#":0,
     * "a":0, "b":2}; an item keyed "#" never overrides the preset 0.
     */
    private void rebuildSectionIndex() {
        sectionIndex = new HashMap<>();
        sectionIndex.put("#", 0);
        for (int i = 0; i < visibleContacts.size(); i++) {
            ContactItem item = visibleContacts.get(i);
            if (!sectionIndex.containsKey(item.getSectionKey())) {
                sectionIndex.put(item.getSectionKey(), i);
            }
        }
    }

    /**
     * Counts every loaded item regardless of filter, while getCheckedCount counts only selected
     * items among the visible ones.
     */
    int getTotalCount() {
        return allContacts.size();
    }

    int getCheckedCount() {
        int count = 0;
        for (ContactItem item : visibleContacts) {
            if (item.isSelected()) {
                count++;
            }
        }
        return count;
    }

    public boolean isMultiSelect() {
        return true;
    }

    @Override
    public int getCount() {
        return visibleContacts.size();
    }

    public ContactItem getContactAt(int position) {
        return visibleContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list consult isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // An item whose getMembers returns null or an empty list gives a disabled row.
        List<EmailAddress> members = getContactAt(position).getMembers();
        return members != null && members.size() > 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row and its ViewHolder are created only when no recycled view is offered; recycled
        // rows reuse the holder stored in their tag.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.share_to_contact_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.checkBox = (ImageView)ViewUtils.findChildView(view, R.id.share_to_contact_checkout);
            holder.infoContainer = ViewUtils.findChildView(view, R.id.contact_information_item);
            holder.nameView = (TextView)ViewUtils.findChildView(view, R.id.sender_name);
            holder.addressView = (TextView)ViewUtils.findChildView(view, R.id.sender_address);
            view.setTag(holder);
        }
        ViewHolder holder = (ViewHolder)view.getTag();
        ContactItem contact = visibleContacts.get(position);
        view.setEnabled(isEnabled(position));
        // Selection is shown through the checkbox's enabled state, not a checked state.
        holder.checkBox.setEnabled(contact.isSelected());
        holder.nameView.setText(contact.getTitle());
        holder.addressView.setText(contact.getSubtitle());
        return view;
    }

    class ViewHolder {
        ImageView checkBox;
        View infoContainer;
        TextView nameView;
        TextView addressView;
    }

    public void filterContacts(String query) {
        // A query that extends the previous one only needs to narrow the visible list.
        if(query.startsWith(currentFilter)) {
            applyFilter(visibleContacts, query);
        } else {
            // A shortened or edited query, such as going from "ann" to "an", does not start with
            // the previous one, so filtering restarts from allContacts.
            applyFilter(allContacts, query);
        }
        currentFilter = query;
        notifyDataSetChanged();
    }

    /**
     * Null items are skipped. Lists.newArrayList copies the filtered view into a new list, so
     * visibleContacts never aliases the source, and the section index is rebuilt to match.
     */
    private void applyFilter(List<ContactItem> sourceContacts, final String query) {
        visibleContacts = Lists.newArrayList(Collections2.filter(sourceContacts, new Predicate<ContactItem>() {
            @Override
            public boolean apply(ContactItem item) {
                return item != null && item.matches(query);
            }
        }));
        rebuildSectionIndex();
    }

    /**
     * Returns every loaded item in allContacts order, ignoring the current filter.
     */
    public ContactItem[] getContactArray() {
        ContactItem[] array = new ContactItem[allContacts.size()];
        return allContacts.toArray(array);
    }

    void toggleContact(int position) {
        // The position is a visible one, but the flag is stored on the item, so it survives later
        // filtering.
        visibleContacts.get(position).toggleSelected();
    }

    @Override
    public int getPositionForLetter(String letter) {
        // The letter is lowercased before lookup, so only lowercase section keys can be found; a
        // missing key gives -1, and "#" always gives 0.
        return sectionIndex.containsKey(letter.toLowerCase()) ? sectionIndex.get(letter.toLowerCase()) : -1;
    }

    static class SingleSelectAdapter extends ContactSelectAdapter {
        /**
         * Index into allContacts, not visibleContacts, of the one selected item, or -1 when none
         * is selected.
         */
        private int selectedPosition = -1;

        @Override
        public Object getItem(int position) {
            return super.getContactAt(position);
        }

        SingleSelectAdapter(Context context) {
            super(context);
        }

        @Override
        protected void updateContacts(ArrayList<ContactItem> contacts) {
            super.updateContacts(contacts);
            // Reset first because an old index would point into the previous list.
            selectedPosition = -1;
            // Only the last preselected contact stays selected.
            for (int i = 0; i < allContacts.size(); i++) {
                if (allContacts.get(i).isSelected()) {
                    if (selectedPosition != -1) {
                        allContacts.get(selectedPosition).setSelected(false);
                    }
                    selectedPosition = i;
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ViewHolder holder = (ViewHolder)view.getTag();
            // Runs on every call because super.getView may hand back a recycled row; the checkbox
            // is hidden and the info area padded left in its place.
            holder.checkBox.setVisibility(View.GONE);

            int padding = context.getResources().getDimensionPixelSize(R.dimen.contact_item_padding_left);
            ViewUtils.setPaddingLeft(holder.infoContainer, padding);
            return view;
        }

        @Override
        void toggleContact(int position) {
            ContactItem item = visibleContacts.get(position);
            item.toggleSelected();
            if (item.isSelected()) {
                if (selectedPosition != -1) {
                    allContacts.get(selectedPosition).setSelected(false);
                }
                // The row is found by visible position but stored by its index in allContacts via
                // indexOf, which matches on name and address. For example, visible row 0 may be
                // allContacts index 5: the item at the old index is cleared and 5 is stored.
                selectedPosition = allContacts.indexOf(item);
            } else {
                selectedPosition = -1;
            }
        }

        @Override
        public boolean isMultiSelect() {
            return false;
        }
    }

    public static class ContactListBuilder {
        /**
         * A HashSet drops items equal by name and address, so the same contact added from two
         * sources appears once; build restores a fixed order.
         */
        private Set<ContactItem> entries = new HashSet<>();

        ContactListBuilder addContact(String displayName, String email, long rawContactId) {
            if (!TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(email)) {
                ContactItem2 contact = new ContactItem2(displayName, email, rawContactId);
                entries.add(contact);
            }
            return this;
        }

        ContactListBuilder addGroup(String group, List<ContactUtils.ContactEntry> members) {
            // Groups with an empty name are skipped, while members are added without the
            // empty-field check that addContact applies. Members are sorted before the GroupItem
            // is built.
            if (!TextUtils.isEmpty(group)) {
                List<ContactItem2> memberCopy = new ArrayList<>(members.size());
                for (ContactUtils.ContactEntry member : members) {
                    memberCopy.add(new ContactItem2(member.displayName, member.email, member.rawContactId));
                }
                Collections.sort(memberCopy);
                GroupItem contactGroup = new GroupItem(group, memberCopy);
                entries.add(contactGroup);
            }
            return this;
        }

        /**
         * Only ContactItem2 and GroupItem instances are kept; any other element, including null,
         * fails both instanceof tests and is dropped.
         */
        ContactListBuilder addParcelables(Parcelable[] paracelables) {
            List<ContactItem> items = new ArrayList<>(paracelables.length);
            for (Parcelable paracelable : paracelables) {
                if (paracelable instanceof ContactItem2) {
                    items.add((ContactItem2)paracelable);
                } else if (paracelable instanceof GroupItem) {
                    items.add((GroupItem)paracelable);
                }
            }
            entries.addAll(items);
            return this;
        }

        /**
         * Sorts by ContactItem's natural order, so the result does not depend on HashSet iteration
         * order.
         */
        ArrayList<ContactItem> build() {
            ArrayList<ContactItem> contactList = new ArrayList<>(entries.size());
            contactList.addAll(entries);
            Collections.sort(contactList);
            return contactList;
        }
    }
}
