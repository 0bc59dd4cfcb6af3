/*
 * Abstract dropdown adapter for recipient autocomplete. Its DefaultFilter, created once by
 * getFilter, builds RecipientEntry lists through addEntry and addTemporaryEntry and installs them
 * with setRecipientEntries, which notifies the view. getView then shows each entry as a title and
 * a text line. setContacts supplies extra contacts that the filter merges in, and it reruns the
 * last published constraint so suggestions pick them up. Subclasses supply the row layout through
 * getLayoutId and the title and text view ids through the two view-id hooks.
 */
package com.eldaren.email.ui.writer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.eldaren.email.api.model.IContact;
import com.eldaren.email.utils.model.ContactApiUtils;

import java.io.ByteArrayOutputStream;
import java.util.Comparator;
import java.util.List;

public abstract class BaseRecipientAdapter extends BaseAdapter implements Filterable {
    private final ContentResolver contentResolver;
    private List<RecipientEntry> recipientEntries;
    private List<RecipientEntry> filteredEntries;
    /**
     * Extra contacts set through setContacts and read directly by DefaultFilter; may be null.
     */
    List<IContact> contacts;
    protected Filter filter;
    final Context context;
    private final LayoutInflater inflater;
    private final int threshold;
    /**
     * Last constraint published by DefaultFilter, reused by setContacts to refilter.
     */
    CharSequence constraint;

    public BaseRecipientAdapter(Context context) {
        // Defaults to at most 30 results; the third argument is not used by the constructor.
        this(context, 30, 0);
    }

    public BaseRecipientAdapter(Context context, int preferredMaxResultCount, int preferredMaxAddressCountOfEachContact) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.inflater = LayoutInflater.from(context);
        this.threshold = preferredMaxResultCount;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new BaseRecipientAdapter$DefaultFilter(this);
        }
        return filter;
    }

    public void setContacts(List<IContact> list) {
        contacts = list;
        if (contacts != null && !contacts.isEmpty()) {
            // Refiltering happens only for a non-empty list, so clearing the contacts does not
            // refresh the current suggestions.
            getFilter().filter(constraint);
        }
    }

    private Bitmap loadPhoto(String addr) {
        return null;
    }

    private byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    final void addTemporaryEntry(BaseRecipientAdapter$TemporaryEntry entry, List<RecipientEntry> destination) {
        this.addEntry(entry.name, entry.address, destination);
    }

    /**
     * Appends to the caller's list rather than the adapter's, so nothing is shown until
     * setRecipientEntries installs that list.
     */
    final void addEntry(String columnName, String columnAddress, List<RecipientEntry> destination) {
        RecipientEntry newEntry = RecipientEntry.ofContact(columnName, columnAddress);
        Bitmap photo = loadPhoto(newEntry.getDisplayName());
        if(photo != null){
            byte[] bytes = toPngBytes(photo);
            newEntry.setPhoto(bytes);
        }
        destination.add(newEntry);
    }


    final void setRecipientEntries(List<RecipientEntry> entries) {
        recipientEntries = entries;
        notifyDataSetChanged();
    }

    final void clearFilteredEntries(){
        filteredEntries = null;
    }

    private List<RecipientEntry> getCurrentEntries() {
        // filteredEntries is private and only ever set to null here, so the list published by
        // setRecipientEntries is what the adapter shows.
        return filteredEntries != null ? filteredEntries : recipientEntries;
    }

    List<IContact> searchContacts(CharSequence constraint) {
        long start = System.currentTimeMillis();
        // The comparator calls rhs.compareTo(lhs), reversing IContact's natural order so results
        // come back in descending order.
        List<IContact> contacts = ContactApiUtils.searchContacts(constraint, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareContacts((IContact) lhs, (IContact) rhs);
            }

            public int compareContacts(IContact lhs, IContact rhs) {
                return rhs.compareTo(lhs);
            }
        });
        long end = System.currentTimeMillis();
        return contacts;
    }

    @Override
    public int getCount() {
        List<RecipientEntry> current = getCurrentEntries();
        // Reports 0 before any results are published, which keeps the position-based getters below
        // from being called on a null list.
        return current != null ? current.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getCurrentEntries().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return getCurrentEntries().get(position).getType();
    }

    @Override
    public boolean isEnabled(int position) {
        return getCurrentEntries().get(position).isValid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecipientEntry entry = getCurrentEntries().get(position);
        View view;
        String textPrimary = entry.getDisplayName();
        String textSecondary = entry.getAddress();
        // When the display name is empty or equals the address, the title shows the address, so
        // the same text appears on both lines.
        if(TextUtils.isEmpty(textPrimary) || TextUtils.equals(textPrimary, textSecondary)){
            textPrimary = textSecondary;
        }
        if (convertView != null) {
            view = convertView;
        } else {
            // The layout returned by getLayoutId must contain views with the ids from
            // getTitleViewId and getTextViewId, or the setText calls below fail.
            view = inflater.inflate(getLayoutId(), parent, false);
        }
        TextView primary = (TextView) view.findViewById(getTitleViewId());
        TextView secondary = (TextView) view.findViewById(getTextViewId());
        primary.setText(textPrimary);
        if(!TextUtils.isEmpty(textSecondary)){
            secondary.setText(textSecondary);
        } else {
            // Explicitly clears the text so a recycled row does not keep the previous entry's
            // address.
            secondary.setText(null);
        }
        primary.setVisibility(View.VISIBLE);
        secondary.setVisibility(View.VISIBLE);
        return view;
    }

    protected int getLayoutId() {
        return 2130968631;
    }

    protected int getTitleViewId() {
        return android.R.id.title;
    }

    protected int getTextViewId() {
        return android.R.id.text1;
    }
}
