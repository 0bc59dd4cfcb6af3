/*
 * Supplies Folder objects to a spinner-style widget: setSuggestions copies each folder's getId2
 * value, name and remote id into Suggestion entries, and the adapter methods index that list by
 * position. The closed view shows the display name of the account whose id equals the entry's id,
 * looked up in MailStore, while each drop-down row shows the stored name over the remote id.
 */
package com.eldaren.email.ui.writer.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SuggestionAdapter extends BaseAdapter {
    /**
     * Replaced wholesale by setSuggestions; empty until then, so getCount returns 0.
     */
    private List<Suggestion> suggestions = new ArrayList<Suggestion>();
    private LayoutInflater inflater;

    /**
     * address holds the folder's remote id; it is the drop-down subtitle and the fallback label in
     * getView.
     */
    private class Suggestion {
        public long id;
        public String name;
        public String address;

        public Suggestion(long id, String name, String address) {
            this.id = id;
            this.name = name;
            this.address = address;

        }
    }

    public SuggestionAdapter(Context context) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSuggestions(Collection<? extends Folder> folders) {
        // A new list on each call, so entries never accumulate; order follows the collection's
        // iteration order.
        suggestions = new ArrayList<Suggestion>();
        for (Folder folder : folders) {
            Suggestion suggestion = new Suggestion(folder.getId2(),
                    folder.getName(), folder.getRemoteId());
            suggestions.add(suggestion);
        }
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The getId2 value, which getView also uses as an account id.
        return suggestions.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Reuses a recycled row when one is passed in and inflates the platform's simple
            // spinner item only otherwise.
            convertView = inflater.inflate(
                    android.R.layout.simple_spinner_item, parent, false);
        }

        Suggestion suggestion = suggestions.get(position);
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        String name = null;
        try {
            // Looks the entry's id up as an account id; if MailStore throws EntityException the
            // label falls back to the stored address.
            name = MailStore.getInstance().getAccountById(suggestion.id).getDisplayName();
        } catch (EntityException ex) {
            name = "" + suggestion.address;
        }
        text.setText(name);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Drop-down rows use the app's own layout with title and text1 views and skip the
            // account lookup.
            convertView = inflater.inflate(
                    R.layout.chips_recipient_dropdown_item, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(android.R.id.title);
        TextView subtitle = (TextView) convertView
                .findViewById(android.R.id.text1);

        Suggestion suggestion = suggestions.get(position);
        title.setText(suggestion.name);
        subtitle.setText(suggestion.address);

        return convertView;
    }
}
